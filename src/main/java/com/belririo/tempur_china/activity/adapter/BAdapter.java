/*
 * Fills a list with Bluetooth devices from the caller's ArrayList, one row per device showing its
 * name and hardware address. The list is held by reference, so the rows show whatever the caller
 * has put in it by the time the list view asks for them. getCount and getView both read it
 * directly.
 */
package com.belririo.tempur_china.activity.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belririo.tempur_china.R;

import java.util.ArrayList;

public final class BAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater factory;
    ArrayList<BluetoothDevice> arraySource;

    public BAdapter(Context c, ArrayList<BluetoothDevice> data) {
        this.context = c;
        this.arraySource = data;
        this.factory = LayoutInflater.from(c);
    }

    /**
     * View holder kept as the row's tag, so a recycled row skips the findViewById lookups.
     */
    private class DeviceItem {
        TextView deviceName;
        TextView deviceAddress;
    }

    @Override
    public int getCount() {
        return this.arraySource.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        DeviceItem item;
        // A null convertView means no row is available for reuse, so one is inflated and given a
        // holder. Otherwise the holder comes back from the row's tag.
        if (convertView == null) {
            convertView = factory.inflate(R.layout.listitem_device,
                    null);
            item = new DeviceItem();
            item.deviceName = (TextView) convertView
                    .findViewById(R.id.device_name);
            item.deviceAddress = (TextView) convertView
                    .findViewById(R.id.device_address);
            convertView.setTag(item);
        } else
            item = (DeviceItem) convertView.getTag();
        BluetoothDevice device = arraySource.get(position);
        String name = device.getName();
        // Devices whose name is null or empty show the nodata2 string resource instead.
        if (name != null && !name.equals(""))
            item.deviceName.setText(name);
        else
            item.deviceName.setText(R.string.nodata2);
        item.deviceAddress.setText(device.getAddress());
        return convertView;
    }
}
