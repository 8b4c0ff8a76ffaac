/*
 * Binds a list of HoroDaily items into RecyclerView rows that show two text fields and a thumbnail
 * loaded with Glide. Rows whose content type is "vdo" also show a play icon. Tapping it on a video
 * with a non-empty file path logs a "screen_horodaily_content" analytics event carrying the
 * subject and detail, then starts VideoPlayerActivity with the path as the "path" extra. The
 * Context passed to the constructor serves Glide, the analytics instance and the activity launch
 * alike.
 */
package com.dormero.horotalk.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.VideoPlayerActivity;
import com.dormero.horotalk.ui.component.VideoViewKeepSize;
import com.dormero.horotalk.ui.pojo.HoroDaily;

import java.util.List;

public class HoroDailyAdapter extends RecyclerView.Adapter<HoroDailyAdapter.MyViewHolder> {
    public static final String TAG = HoroDailyAdapter.class.getName();

    /**
     * Obtained once in the constructor from mContext and shared by every click handler this
     * adapter creates.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context mContext;
    /**
     * Held by reference, not copied, so getItemCount and onBindViewHolder read whatever the list
     * holds now. Changes to it need a notify call on this adapter before the RecyclerView shows
     * them.
     */
    private List<HoroDaily> horoDailyList;

    /**
     * Looks up the row's child views once per inflated row, so each rebind of a recycled row
     * reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count, desc;
        public ImageView thumbnail, statusIcon, playIcon;
        public RelativeLayout relativeLayout;
        public VideoViewKeepSize videoView;
        

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            // desc is taken from the view with id count. onBindViewHolder writes the subject into
            // desc and the detail into title.
            desc = (TextView) view.findViewById(R.id.count);
            thumbnail = (ImageView) view.findViewById(R.id.dailyThumbnail);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
            statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
            videoView = (VideoViewKeepSize) view.findViewById(R.id.videoView);
            playIcon = (ImageView) view.findViewById(R.id.playIcon);
        }
    }


    public HoroDailyAdapter(Context mContext, List<HoroDaily> horoDailyList) {
        this.mContext = mContext;
        this.horoDailyList = horoDailyList;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_horo_daily, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // position comes from the RecyclerView and must lie within horoDailyList. The item is
        // final so the click handlers below capture this row's item, not the one the holder is
        // rebound to later.
        final HoroDaily horoDaily = horoDailyList.get(position);
        holder.title.setText(horoDaily.getDailyDetail());
        holder.desc.setText(horoDaily.getDailySubject());
        // loading thumbnail using Glide library
        Glide.with(mContext).load(horoDaily.getDailyThumbnail()).into(holder.thumbnail);


        // user clicked on video. Play video
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard sits inside the handler because this listener is attached to every
                // row, including non-video rows and video rows with a null or empty path. For
                // those rows a tap does nothing.
                if("vdo".equals(horoDaily.getContentType()) && horoDaily.getDailyFilePath() != null && !"".equalsIgnoreCase(horoDaily.getDailyFilePath())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("subject", horoDaily.getDailySubject());
                    bundle.putString("detail", horoDaily.getDailyDetail());
                    mFirebaseAnalytics.logEvent("screen_horodaily_content", bundle);

                    Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                    intent.putExtra("path", horoDaily.getDailyFilePath()); //passing the url here
                    mContext.startActivity(intent);
                }
            }
        });


        // For a video with a usable path, the listener set below replaces the one set above. Only
        // one handler runs per tap.
        if("vdo".equals(horoDaily.getContentType())) {
            // a recycled holder may have hidden the icon for a non-video item
            holder.playIcon.setVisibility(View.VISIBLE);

        //Implementing on click
            if(horoDaily.getDailyFilePath() != null && !"".equalsIgnoreCase(horoDaily.getDailyFilePath())) {
                holder.playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("subject", horoDaily.getDailySubject());
                        bundle.putString("detail", horoDaily.getDailyDetail());
                        mFirebaseAnalytics.logEvent("screen_horodaily_content", bundle);

                        Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                        intent.putExtra("path", horoDaily.getDailyFilePath()); //passing the url here
                        mContext.startActivity(intent);
                    }
                });
                // Raises the play icon above its siblings in the same parent, so it is drawn on
                // top of the other row views.
                holder.playIcon.bringToFront();
            }
        } else {
            // GONE also removes the icon from layout. The VISIBLE branch above restores it when
            // this holder is later bound to a video.
            holder.playIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return horoDailyList.size();
    }
}
