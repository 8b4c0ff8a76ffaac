/*
 * Binds PurchaseData records into a purchase history list where each row can show a date header, a
 * detail body, or both. The visibility of header and body comes from flags on each record, so
 * grouping rows under dates is decided by whoever builds the list, not here. Each row shows the
 * product name, display time, payment reason and date. A second title line gives the credit amount
 * for "promo" records and the price for all others.
 */
package com.dormero.horotalk.ui.adapter;

import android.annotation.SuppressLint;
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
import com.dormero.horotalk.ui.pojo.PurchaseData;

import java.util.List;

public class PurchaseHistAdapter extends RecyclerView.Adapter<PurchaseHistAdapter.MyViewHolder> {
    private static final String TAG = PurchaseHistAdapter.class.getName();

    private Context mContext;
    private List<PurchaseData> purchaseList;
    private CallbackListSelected listSelectedCallback;



    public class MyViewHolder extends RecyclerView.ViewHolder {
        int index;
        TextView txtPurchaseTitle, txtPurchaseTime, txtPurchaseUnit, txtDateTitle, txtPurchaseStatus, purchase_title2;
        ViewGroup itemHeaderLayout, itemDetailLayout, productLayout;
        ImageView itemSeparator;
        View itemHeaderView, itemDetailView;

        public MyViewHolder(View view) {
            super(view);
            txtDateTitle = (TextView) view.findViewById(R.id.date_title);
            txtPurchaseTitle = (TextView) view.findViewById(R.id.purchase_title);
            txtPurchaseTime = (TextView) view.findViewById(R.id.purchase_time);
            txtPurchaseUnit = (TextView) view.findViewById(R.id.purchase_unit);
            txtPurchaseStatus = (TextView) view.findViewById(R.id.purchase_status);
            purchase_title2 = (TextView) view.findViewById(R.id.purchase_title2);
            productLayout = (ViewGroup) view.findViewById(R.id.product_layout);

            itemHeaderView = view.findViewById(R.id.item_header);
            itemDetailView = view.findViewById(R.id.item_detail);
        }
    }

    public PurchaseHistAdapter(Context mContext, List<PurchaseData> purchaseList, CallbackListSelected listSelectedCallback) {
        this.mContext = mContext;
        this.purchaseList = purchaseList;
        this.listSelectedCallback = listSelectedCallback;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_purchase_hist, parent, false);
        Log.d(TAG, "onCreateViewHolder");
        return new MyViewHolder(itemView);
    }

    /**
     * SetTextI18n is suppressed because the second title line is built by concatenating literal
     * text with numbers.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder [" + position + "]");
        final PurchaseData purchaseData = purchaseList.get(position);
        holder.txtPurchaseTitle.setText(purchaseData.getProductName());
        holder.txtPurchaseTime.setText(purchaseData.getPurchaseDisplayTime());
        holder.txtPurchaseStatus.setText(purchaseData.getReasonPayment());

        // Set on every row even when its header is hidden, so the date is already correct if a
        // later bind shows the header.
        holder.txtDateTitle.setText(purchaseData.getPurchaseDisplayDate());


        // Both flags are applied in both directions because a recycled holder keeps the previous
        // row's visibility. A record with both flags false shows neither the header view nor the
        // detail view.
        if(purchaseData.isShowHeader()) {
            holder.itemHeaderView.setVisibility(View.VISIBLE);
        } else {
            holder.itemHeaderView.setVisibility(View.GONE);
        }

        if(purchaseData.isShowBody()) {
            holder.itemDetailView.setVisibility(View.VISIBLE);
        } else {
            holder.itemDetailView.setVisibility(View.GONE);
        }



        // The match ignores case, so "PROMO" also counts, while a null type falls to the price
        // branch. credit and price are concatenated as they are, so a null value appears as the
        // text null.
        if("promo".equalsIgnoreCase(purchaseData.type)) {
            holder.purchase_title2.setText("ฟรี " + purchaseData.credit + " เครดิต");
        } else {
            holder.purchase_title2.setText("ราคา " + purchaseData.price + " บาท");
        }
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Purchase item count :: " + purchaseList.size());
        return purchaseList.size();
    }
}
