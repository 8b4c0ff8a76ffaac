/*
 * Binds fortune entries to card views, with the thumbnail loaded by Glide, the name plus rate
 * text, the topic, an online/offline icon and a favorite icon. Tapping the thumbnail opens
 * CallPrepareActivity with the Fortune as an extra. Tapping the favorite icon flips the entry's
 * flag in memory, swaps the icon and sends an add or delete request through one shared
 * MemberServiceClient. A member id of "-1" hides the favorite icon.
 */
package com.dormero.horotalk.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.CallPrepareActivity;
import com.dormero.horotalk.activity.LoginActivity;
import com.dormero.horotalk.common.service.MemberServiceClient;
import com.dormero.horotalk.ui.pojo.Fortune;

import java.util.List;

public class FortuneAdapter extends RecyclerView.Adapter<FortuneAdapter.MyViewHolder> {

    private List<Fortune> fortuneList;
    private Context mContext;
    private float width;
    /**
     * The value "-1" is checked against this to hide the favorite icon and to show the login
     * prompt.
     */
    private String memberid;
    private String callFortuneId;
    private MemberServiceClient memberServiceClient;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count, desc, fortuneName, fortuneTopic;
        public ImageView thumbnail, statusIcon, favoriteIcon;
        public FrameLayout relativeLayout;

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
        }
    }


    /**
     * The list is kept by reference; one MemberServiceClient is created here and used for every
     * favorite toggle.
     */
    public FortuneAdapter(Context mContext, List<Fortune> fortuneList, float width,String memberid,String callFortuneId) {
        this.mContext = mContext;
        this.fortuneList = fortuneList;
        this.width = width;
        this.memberid = memberid;
        this.callFortuneId = callFortuneId;

        memberServiceClient = new MemberServiceClient();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fortune_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // The resource text's "{{rate}}" placeholder is replaced by fortuneRate; e.g. a template
        // "rate {{rate}}" with rate "25" gives "rate 25". A null fortuneRate makes replace throw
        // NullPointerException.
        String rateStr = mContext.getResources().getString(R.string.fortune_rate_text);

        final Fortune fortune = fortuneList.get(position);


        rateStr = rateStr.replace("{{rate}}", fortune.fortuneRate);
        Glide.with(mContext).load(fortune.getFortuneThumbnail())
                .into(holder.thumbnail);

        holder.fortuneName.setText(fortune.fortuneName + " "+rateStr);
        holder.fortuneTopic.setText(fortune.fortuneTopic);

        // Raising the thumbnail over overlapping siblings lets it take the taps that open the call
        // preparation screen.
        holder.thumbnail.bringToFront();

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CallPrepareActivity.class);
                // CLEAR_TOP removes activities above an existing CallPrepareActivity in the task;
                // putting the Fortune as an extra requires it to be Serializable or Parcelable.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fortune", fortune);
                mContext.startActivity(intent);
            }
        });

        // Status "a" (any case) shows online; anything else, null included, shows offline.
        if ("a".equalsIgnoreCase(fortune.fortuneStatus)) {

            holder.statusIcon.setImageResource(R.drawable.online_icn);
        } else {
            holder.statusIcon.setImageResource(R.drawable.offline_icn);
        }

        // The icon is set from the flag on every bind so a recycled holder never keeps another
        // row's icon.
        if ("Y".equalsIgnoreCase(fortune.fortuneFavorite)) {
            holder.favoriteIcon.setImageResource(R.drawable.favorite_enabled);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.favorite_disabled);

        }

        // With "-1" the icon is hidden and no listener is attached here; a listener left from a
        // recycled bind stays but cannot be tapped on a GONE view.
        if ("-1".equalsIgnoreCase(memberid)) {
            holder.favoriteIcon.setVisibility(View.GONE);
        } else {

            holder.favoriteIcon.setVisibility(View.VISIBLE);

            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if ("-1".equalsIgnoreCase(memberid)) {

                        // The dialog cannot be dismissed by back or outside taps; the positive
                        // button opens LoginActivity, and the negative one only closes it.
                        new AlertDialog.Builder(mContext)
                                .setCancelable(false)
                                .setTitle("Warning")
                                .setMessage(R.string.call_login_require_title)
                                .setIcon(android.R.drawable.ic_menu_call)
                                .setPositiveButton(R.string.call_login_require_go, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        Intent intent = new Intent(mContext, LoginActivity.class);

                                        mContext.startActivity(intent);

                                    }

                                }).setNegativeButton(R.string.call_login_require_dismiss, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

                    } else {
                        // The flag and icon change locally right away, and the request's result is
                        // not read here; e.g. "Y" becomes "N" and sends "delete".
                        if ("Y".equalsIgnoreCase(fortune.fortuneFavorite)) {
                            fortune.fortuneFavorite = "N";
                            holder.favoriteIcon.setImageResource(R.drawable.favorite_disabled);
                            memberServiceClient.requestMemberFavorite(memberid, fortune.getFortuneId(), "delete");
                        } else {
                            fortune.fortuneFavorite = "Y";
                            holder.favoriteIcon.setImageResource(R.drawable.favorite_enabled);
                            memberServiceClient.requestMemberFavorite(memberid, fortune.getFortuneId(), "add");
                        }

                    }
                }
            });

            // This runs after the thumbnail was raised earlier in the bind, so the icon ends up on
            // top and its taps are not taken by the thumbnail.
            holder.favoriteIcon.bringToFront();
        }

    }

    @Override
    public int getItemCount() {
        return fortuneList.size();
    }
}
