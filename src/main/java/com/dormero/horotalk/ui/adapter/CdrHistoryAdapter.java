/*
 * Binds a list of call records to rows of the purchase-history item layout. Each row shows the
 * record's name, time, date and a formatted usage text. The header and detail sections are shown
 * or hidden from per-record flags, and the icon is chosen by call type. The list is read directly
 * on every bind and count.
 */
package com.dormero.horotalk.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.common.callback.CallbackListSelected;
import com.dormero.horotalk.ui.pojo.Cdr;

import java.util.List;

public class CdrHistoryAdapter extends RecyclerView.Adapter<CdrHistoryAdapter.MyViewHolder> {
    private static final String TAG = CdrHistoryAdapter.class.getName();

    /**
     * The caller's list instance is kept, not copied; after changing it the caller has to notify
     * the adapter so rows match.
     */
    private List<Cdr> cdrList;
    private Context mContext;
    private CallbackListSelected listSelectedCallback;

    /**
     * Views are looked up once per inflated row and reused on every later bind of that holder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        int index;
        TextView txtDateTitle;
        TextView txtPurchaseTitle;
        TextView txtPurchaseTime;
        TextView txtPurchaseUnit;
        TextView txtPurchaseStatus;
        TextView purchaseTitle2;
        ViewGroup productLayout;
        View itemHeaderView;
        View itemDetailView;
        ViewGroup itemHeaderLayout;
        ImageView itemSeparator;
        ViewGroup itemDetailLayout;
        ImageView callTypeIcon;

        public MyViewHolder(View view) {
            super(view);
            txtDateTitle = (TextView) view.findViewById(R.id.date_title);
            txtPurchaseTitle = (TextView) view.findViewById(R.id.purchase_title);
            txtPurchaseTime = (TextView) view.findViewById(R.id.purchase_time);
            txtPurchaseUnit = (TextView) view.findViewById(R.id.purchase_unit);
            txtPurchaseStatus = (TextView) view.findViewById(R.id.purchase_status);
            purchaseTitle2 = (TextView) view.findViewById(R.id.purchase_title2);
            productLayout = (ViewGroup) view.findViewById(R.id.product_layout);
            itemHeaderView = view.findViewById(R.id.item_header);
            itemDetailView = view.findViewById(R.id.item_detail);
            callTypeIcon = (ImageView) view.findViewById(R.id.imageView4);
        }
    }

    public CdrHistoryAdapter(Context mContext, List<Cdr> cdrList, CallbackListSelected listSelectedCallback) {
        this.mContext = mContext;
        this.cdrList = cdrList;
        this.listSelectedCallback = listSelectedCallback;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_purchase_hist, parent, false);
        Log.d(TAG, "onCreateViewHolder");
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder [" + position + "]");

        Cdr cdr = cdrList.get(position);
        holder.txtPurchaseTitle.setText(cdr.getName());
        holder.txtPurchaseTime.setText(cdr.getPurchaseDisplayTime());
        // The duration resource is used as a String.format pattern filled with getUsage(); the
        // same text is placed in both the status and the second title view.
        String text = String.format(mContext.getString(R.string.call_history_duration_text), cdr.getUsage());
        holder.txtPurchaseStatus.setText(text);
        holder.purchaseTitle2.setText(text);
        holder.txtDateTitle.setText(cdr.getPurchaseDisplayDate());

        // Both visibilities are set on every bind because recycled holders keep the previous row's
        // state; GONE also frees the section's space.
        if (cdr.isShowHeader()) {
            holder.itemHeaderView.setVisibility(View.VISIBLE);
        } else {
            holder.itemHeaderView.setVisibility(View.GONE);
        }
        if (cdr.isShowBody()) {
            holder.itemDetailView.setVisibility(View.VISIBLE);
        } else {
            holder.itemDetailView.setVisibility(View.GONE);
        }

        // Only "audio" (any case) gets the voice icon; any other value, null included, gets the
        // video icon.
        if ("audio".equalsIgnoreCase(cdr.getCallType())) {
            holder.callTypeIcon.setImageResource(R.drawable.item_voicecall);
        } else {
            holder.callTypeIcon.setImageResource(R.drawable.item_vdocall);
        }


    }

    @Override
    public int getItemCount() {

        // RecyclerView calls this often, so the log line appears many times per layout pass.
        Log.d(TAG, "Purchase item count :: " + cdrList.size());
        return cdrList.size();
    }
}
