/*
 * Binds Product entries into rows that show a title, a description and a price button. When a
 * product is not available, the button is dimmed to half opacity and disabled. Each bind stores
 * the position and the product on the holder and puts the holder itself in the button's tag. Code
 * holding only the button can therefore reach the bound product. No click listener is set on the
 * button here.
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

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.MyViewHolder> {
    private static final String TAG = ProductsAdapter.class.getName();

    private Context mContext;
    private List<Product> productsList;
    private CallbackListSelected listSelectedCallback;



    public class MyViewHolder extends RecyclerView.ViewHolder {
        int index;
        TextView txtProductTitle, desc;
        Button btnPrice;
        ViewGroup viewGroup;
        /**
         * The product from the latest bind, reachable through the button's tag.
         */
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
     * Leaves listSelectedCallback null.
     */
    public ProductsAdapter(Context mContext, List<Product> productsList) {
        this.mContext = mContext;
        this.productsList = productsList;
    }

    public ProductsAdapter(Context mContext, List<Product> productsList, CallbackListSelected listSelectedCallback) {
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
        // index and productObj are overwritten on every bind, so a recycled holder describes the
        // row it shows now. index is the adapter position at bind time and does not follow items
        // that move without a rebind.
        holder.index = position;
        holder.productObj = product;

        // Alpha and enabled state are both set in each branch because holders are recycled. If one
        // branch skipped a setting, a previous row's button state would remain.
        if(product.isAvailable()) {
            holder.btnPrice.setAlpha(1.0f);
            holder.btnPrice.setEnabled(true);
        } else {
            holder.btnPrice.setAlpha(0.5f);
            holder.btnPrice.setEnabled(false);
        }


        // Bind info
        holder.btnPrice.setTag(holder);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Product Count :: " + productsList.size());
        return productsList.size();
    }
}
