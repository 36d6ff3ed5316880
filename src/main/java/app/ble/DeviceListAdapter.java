/*
 * Backs the device list view with its own list of scan results, one per device address, kept apart
 * from the scanner's list. BleScanner's callback feeds it through addOrUpdateResult and then calls
 * notifyDataSetChanged. Rows show the device name with its fixed prefix removed.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private List<ScanResult> scanResults = new ArrayList();
    private LayoutInflater inflater;

    /**
     * The context is ignored; rows are inflated with the inflater.
     */
    DeviceListAdapter(Context context, LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void addOrUpdateResult(ScanResult result) {
        // Replaces the entry for a known address and otherwise appends, so rows stay in the order
        // devices were first seen.
        int index = this.findDeviceIndex(result.getDevice().getAddress());
        if(index >= 0) {
            this.scanResults.set(index, result);
        } else {
            this.scanResults.add(result);
        }

    }

    private int findDeviceIndex(String address) {
        for(int index = 0; index < this.scanResults.size(); index++) {
            if(this.scanResults.get(index).getDevice().getAddress().equals(address)) {
                return index;
            }
        }

        return -1;
    }

    private String getDeviceName(BluetoothDevice device) {
        return device != null && device.getName() != null ? device.getName().replace("QTECG-", "") : null;
    }

    public int getCount() {
        return this.scanResults.size();
    }

    public Object getItem(int position) {
        return this.scanResults.get(position);
    }

    public long getItemId(int position) {
        // The id is the hash of the address string, so it stays the same when a device's result is
        // replaced.
        return this.scanResults.get(position).getDevice().getAddress().hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceListAdapter.ViewHolder holder;
        // Reuses the holder stored in the row view's tag instead of building a new one for a
        // recycled row.
        if(convertView == null) {
            convertView = this.inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new DeviceListAdapter.ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (DeviceListAdapter.ViewHolder)convertView.getTag();
        }

        BluetoothDevice device = this.scanResults.get(position).getDevice();
        holder.nameView.setText(this.getDeviceName(device));
        return convertView;
    }

    class ViewHolder {
        TextView nameView;

        ViewHolder() {
        }
    }
}
