/*
 * Binds reviews to a card layout that holds two sections. Position 0 shows a summary header with
 * image, name, score and rater count, and every other position shows one review with its name,
 * date, comment and star rating. Each bind shows one section and hides the other. The first list
 * element carries the summary values in the same fields that later elements use for review data.
 */
package com.dormero.horotalk.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.service.MemberServiceClient;
import com.dormero.horotalk.ui.pojo.FortuneReview;

import java.util.List;

public class FortuneReviewAdapter extends RecyclerView.Adapter<FortuneReviewAdapter.MyViewHolder> {

    private List<FortuneReview> reviewList;
    private Context mContext;
    private float width;
    private String memberid,fortuneNameRoot;
    private String callFortuneId;
    private MemberServiceClient memberServiceClient;

    /**
     * Views of both sections are found once per inflated card, so any holder can show either the
     * header or a review.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count, desc, fortuneName, fortuneTopic;
        public ImageView thumbnail, statusIcon, favoriteIcon;
        public FrameLayout relativeLayout;
        private LinearLayout firstNode,secondNode;
        private RatingBar ratingBar;
        private TextView comment,name,dateTime;
        private TextView fortuneNameTitle,sumScore,totalReview;
        private ImageView roundedImageView;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            desc = (TextView) view.findViewById(R.id.count);
            thumbnail = (ImageView) view.findViewById(R.id.dailyThumbnail);
            relativeLayout = (FrameLayout) view.findViewById(R.id.clickArea);
            statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
            favoriteIcon = (ImageView) view.findViewById(R.id.favoriteIcon);
            fortuneName = (TextView) view.findViewById(R.id.fortuneName);
            fortuneTopic = (TextView) view.findViewById(R.id.fortuneTopic);

            firstNode = (LinearLayout) view.findViewById(R.id.firstNode);
            secondNode = (LinearLayout) view.findViewById(R.id.secondNode);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

            name = (TextView) view.findViewById(R.id.name);
            dateTime = (TextView) view.findViewById(R.id.dateTime);
            comment = (TextView) view.findViewById(R.id.comment);

            fortuneNameTitle = (TextView) view.findViewById(R.id.fortuneNameTitle);
            sumScore = (TextView) view.findViewById(R.id.sumScore);
            totalReview = (TextView) view.findViewById(R.id.totalReview);
            roundedImageView = (ImageView) view.findViewById(R.id.roundedImageView);

        }
    }


    /**
     * The list is kept by reference, and its first element must be the summary entry, since
     * position 0 is always drawn as the header.
     */
    public FortuneReviewAdapter(Context mContext, List<FortuneReview> reviewList, float width, String memberid, String callFortuneId,String fortuneNameRoot) {
        this.mContext = mContext;
        this.reviewList = reviewList;
        this.width = width;
        this.memberid = memberid;
        this.callFortuneId = callFortuneId;
        this.fortuneNameRoot = fortuneNameRoot;

        memberServiceClient = new MemberServiceClient();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fortune_review_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final FortuneReview fortuneReview = reviewList.get(position);

        // the first row is the summary header, the rest are single reviews
        if (position == 0) {
            // Both visibilities are set in each branch because a recycled holder may last have
            // shown the other section.
            holder.firstNode.setVisibility(View.VISIBLE);
            holder.secondNode.setVisibility(View.GONE);


            Glide.with(mContext).load(fortuneReview.image)
                    .into(holder.roundedImageView);

            holder.fortuneNameTitle.setText(fortuneReview.firstName);
            // In the header entry, reviewDate holds the score and detail holds the rater count;
            // e.g. reviewDate "4.5" and detail "12" give "คะแนน 4.5 ใน 5" and "ผู้ให้คะแนน 12 คน".
            holder.sumScore.setText("คะแนน " + fortuneReview.reviewDate +" ใน 5");
            holder.totalReview.setText("ผู้ให้คะแนน " + fortuneReview.detail+" คน");
        } else {
            holder.secondNode.setVisibility(View.VISIBLE);
            holder.firstNode.setVisibility(View.GONE);

            holder.name.setText(fortuneReview.firstName);
            holder.dateTime.setText(fortuneReview.reviewDate);
            holder.comment.setText(fortuneReview.detail);

            // intValue drops the fraction, so a rating of 4.7 shows as 4 stars; a null rating
            // throws NullPointerException.
            holder.ratingBar.setRating(fortuneReview.rating.intValue());
        }


    }

    @Override
    public int getItemCount() {
        // The count includes the summary header at position 0, so n reviews need n + 1 entries.
        return reviewList.size();
    }
}
