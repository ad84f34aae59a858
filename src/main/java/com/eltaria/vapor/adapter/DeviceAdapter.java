/*
 * Backs a list view with Bluetooth devices held in the caller's own list, which addDevice and
 * clear change in place before asking the view to redraw. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag, and fills in the name and address of the device at that
 * position.
 */
package com.eltaria.vapor.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltaria.vapor.R;

import java.util.List;

/**
 * Lists found devices by name and address over the caller's list, each device once.
 */
public class DeviceAdapter extends BaseAdapter {
    private List<BluetoothDevice> mList;
    Context ctx;

    public DeviceAdapter(List<BluetoothDevice> l, Context ctx) {
        this.mList = l;
        this.ctx = ctx;
    }

    /**
     * A device the list already holds, judged by BluetoothDevice.equals, is skipped. Repeated scan
     * hits for one device therefore leave a single row and cause no redraw.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mList.contains(device)) {
            mList.add(device);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id, so ids shift whenever clear empties the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        BluetoothDevice device = mList.get(position);
        // A row is inflated only when no recycled view is offered. The holder constructor stores
        // itself in the new row's tag, which the else branch reads back.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_device_item, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        return convertView;
    }

    static final class ViewHolder {
        TextView name, address;

        ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.deviceName);
            address = (TextView) view.findViewById(R.id.deviceAddress);
            // Keeping the holder in the tag lets getView skip findViewById on reused rows.
            view.setTag(this);
        }
    }
}
