/*
 * Shows each NotifyConfigItem as a labelled switch that is checked when notifyStatus is "Y", and
 * reports toggles through an optional CallbackListSelected. Each switch carries its item as a tag,
 * so the change listener reads the item from the view rather than from a position. When a callback
 * is present, the item's notifyStatus is rewritten to "Y" or "N" before the callback receives it.
 * Without one, only a toast is shown and the item is left unchanged.
 */
package com.dormero.horotalk.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.callback.CallbackListSelected;
import com.dormero.horotalk.common.domain.NotifyConfig;

import java.util.List;

public class NotifyConfigListAdapter extends RecyclerView.Adapter<NotifyConfigListAdapter.MyViewHolder> {
    private static final String TAG = NotifyConfigListAdapter.class.getName();

    private Context mContext;
    private List<NotifyConfig.NotifyConfigItem> notifyConfigList;
    private CallbackListSelected listSelectedCallback;



    public class MyViewHolder extends RecyclerView.ViewHolder {
        int index;
        Switch toggleSwitch;

        public MyViewHolder(View view) {
            super(view);
            toggleSwitch = (Switch) view.findViewById(R.id.item_switch);
        }
    }


    /**
     * listSelectedCallback may be null; onBindViewHolder's listener then falls back to a toast.
     */
    public NotifyConfigListAdapter(Context mContext, List<NotifyConfig.NotifyConfigItem> notifyConfigList, CallbackListSelected listSelectedCallback) {

        this.mContext = mContext;
        this.notifyConfigList = notifyConfigList;
        this.listSelectedCallback = listSelectedCallback;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_notify_config, parent, false);
        Log.d(TAG, "onCreateViewHolder");
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder [" + position + "]");
        final NotifyConfig.NotifyConfigItem configItem = notifyConfigList.get(position);
        holder.toggleSwitch.setText(configItem.notifyValue);

        // detach the listener of a recycled holder so binding does not toggle the previous item
        holder.toggleSwitch.setOnCheckedChangeListener(null);
        // The comparison is case-sensitive, so anything but exactly "Y" shows the switch off, null
        // included. For example, "N" or "y" gives isOn false.
        final boolean isOn = "Y".equals(configItem.notifyStatus);
        holder.toggleSwitch.setChecked(isOn);

        // The tag is replaced on every bind, so a recycled switch always reports the item it
        // currently shows.
        holder.toggleSwitch.setTag(configItem);
        holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                NotifyConfig.NotifyConfigItem switchAnswer = (NotifyConfig.NotifyConfigItem)v.getTag();
                // notifyStatus still holds the old value at this point, so the log reads as a
                // change from old to new, for example from Y to N.
                Log.v(TAG, "Toggle " + switchAnswer.notifyValue + " from " + switchAnswer.notifyStatus + " to " + (isChecked?"Y":"N"));
                if(listSelectedCallback != null) {
                    // Callback
                    switchAnswer.notifyStatus = isChecked?"Y":"N";
                    listSelectedCallback.onItemSelected(switchAnswer);

                } else {
                    CommonUtility.toast(mContext, "Switch " + switchAnswer.notifyValue + " to " + isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Purchase item count :: " + notifyConfigList.size());
        return notifyConfigList.size();
    }
}
