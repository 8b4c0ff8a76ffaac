/*
 * Binds Product entries into purchase rows that show a title, a description and a price button;
 * unavailable products get a half-transparent, disabled button. Each bind stores the position and
 * the product on the holder and puts the holder in the button's tag. The button's click listener
 * reads the holder back from the tag and passes its productObj to the CallbackListSelected. A
 * disabled button receives no clicks, so only available products reach the callback, and a null
 * callback makes taps do nothing.
 */
package com.dormero.horotalk.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.common.callback.CallbackListSelected;
import com.dormero.horotalk.ui.pojo.Product;

import java.util.List;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.MyViewHolder> {
    private static final String TAG = PurchaseAdapter.class.getName();

    private Context mContext;
    private List<Product> productsList;
    private CallbackListSelected listSelectedCallback;



    public class MyViewHolder extends RecyclerView.ViewHolder {
        int index;
        TextView txtProductTitle, desc;
        Button btnPrice;
        ViewGroup viewGroup;
        Product productObj;

        public MyViewHolder(View view) {
            super(view);
            txtProductTitle = (TextView) view.findViewById(R.id.product_title);
            btnPrice = (Button) view.findViewById(R.id.purchase_status);
            desc = (TextView) view.findViewById(R.id.product_desc);
            viewGroup = (ViewGroup) view.findViewById(R.id.product_layout);
        }
    }

    /**
     * The callback may be null; clicks are then ignored.
     */
    public PurchaseAdapter(Context mContext, List<Product> productsList, CallbackListSelected listSelectedCallback) {

        this.mContext = mContext;
        this.productsList = productsList;
        this.listSelectedCallback = listSelectedCallback;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_product, parent, false);
        Log.d(TAG, "onCreateViewHolder");
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder [" + position + "]");
        final Product product = productsList.get(position);
        holder.txtProductTitle.setText(product.getTitle());
        holder.desc.setText(product.getDesc());
        holder.btnPrice.setText(product.getPriceTxt());
        // Overwritten on every bind so the tag read by the click listener always leads to the
        // product this row currently shows.
        holder.index = position;
        holder.productObj = product;

        // Both branches set alpha and enabled state so a recycled button never keeps a previous
        // product's state.
        if(product.isAvailable()) {
            holder.btnPrice.setAlpha(1.0f);
            holder.btnPrice.setEnabled(true);
        } else {
            holder.btnPrice.setAlpha(0.5f);
            holder.btnPrice.setEnabled(false);
        }


        // Bind info
        holder.btnPrice.setTag(holder);
        // A fresh listener is attached on every bind, replacing the one from any earlier bind of
        // this holder.
        holder.btnPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {

                // The tag was set to this holder just before the listener was attached, so the
                // cast holds. productObj is the product from the latest bind.
                MyViewHolder selected = (MyViewHolder) buttonView.getTag();

                if (listSelectedCallback != null) {
                    listSelectedCallback.onItemSelected(selected.productObj);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Product Count :: " + productsList.size());
        return productsList.size();
    }
}
