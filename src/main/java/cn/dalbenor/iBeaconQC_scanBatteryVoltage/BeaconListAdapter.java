/*
 * Feeds the beacon table shown by the main activity's list. Row 0 is a fixed header, and each
 * later row renders one entry of the activity's _beaconInfos. That list is read fresh on every
 * call, so a replaced list is picked up at the next refresh. Rows are recycled through a Holder
 * stored in each view's tag, so every branch resets the text, colours and visibility a previous
 * row may have left. Readings are coloured by fixed bands, and while the activity's static hide
 * flag is set, rows passing both the voltage and max RSSI checks are collapsed.
 */
package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BeaconListAdapter extends BaseAdapter {
    /**
     * Source of the beacon list and the context for inflating rows; every method reads the list
     * through this field instead of keeping its own copy.
     */
    MainActivity _mainActivity;

    public BeaconListAdapter(MainActivity aMainActivity) {
        _mainActivity = aMainActivity;
    }

    @Override
    public int getCount() {
        // One extra row for the header at position 0, so beacon i sits at position i + 1; an empty
        // list still gives a count of 1.
        return _mainActivity._beaconInfos.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header row has no beacon.
        return position == 0 ? null : _mainActivity._beaconInfos.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The minor serves as the row id; the header and positions outside the beacon list give -1.
        if (position < 1 || position > _mainActivity._beaconInfos.size())
            return -1;
        else
            return _mainActivity._beaconInfos.get(position - 1)._minor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;

        // Inflates only when the list offers no view to recycle; a recycled view reuses the Holder
        // kept in its tag instead of looking its children up again.
        if (convertView == null) {
            convertView = View.inflate(_mainActivity, R.layout.beacon_list_item, null);

            holder = new Holder();
            holder.beaconItemView = (LinearLayout) convertView.findViewById(R.id.beacon_list_item);
            holder.tvMinor = (TextView) convertView.findViewById(R.id.tv_minor);
            holder.tvVoltage = (TextView) convertView.findViewById(R.id.tv_battery_voltage);
            holder.tvRssi = (TextView) convertView.findViewById(R.id.tv_rssi);
            holder.tvMaxRssi = (TextView) convertView.findViewById(R.id.tv_max_rssi);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        /* 表头 */
        if (position == 0) {
            // Background and titles are set on every bind because this view may last have shown a
            // beacon.
            holder.beaconItemView.setBackgroundColor(Color.rgb(240, 240, 255));
            holder.tvMinor.setText("Minor");
            holder.tvVoltage.setText("Vol(mV)");
            holder.tvRssi.setText("Rssi(dbm)");
            holder.tvMaxRssi.setText("Max Rssi(dbm)");

            // Clears beacon colours a recycled row may still carry.
            holder.tvVoltage.setBackgroundColor(Color.TRANSPARENT);
            holder.tvRssi.setBackgroundColor(Color.TRANSPARENT);
            holder.tvMaxRssi.setBackgroundColor(Color.TRANSPARENT);
            // A recycled row may have been hidden.
            convertView.setVisibility(View.VISIBLE);
        }
        /* 绘制 beacon item */
        if (position >= 1 && position < getCount()) {
            BeaconInfo aBeaconInfo = _mainActivity._beaconInfos.get(position - 1);

            holder.beaconItemView.setBackgroundColor(Color.WHITE); // 将 BG 设为白色

            holder.tvMinor.setText("" + aBeaconInfo._minor);
            // A zero reading means nothing was received yet, so the cell stays blank rather than
            // showing 0.
            if (aBeaconInfo._voltage != 0)
                holder.tvVoltage.setText("" + aBeaconInfo._voltage);
            else
                holder.tvVoltage.setText("");

            if (aBeaconInfo._rssi != 0)
                holder.tvRssi.setText("" + aBeaconInfo._rssi);
            else
                holder.tvRssi.setText("");
            if (aBeaconInfo._maxRssi != 0)
                holder.tvMaxRssi.setText("" + aBeaconInfo._maxRssi);
            else
                holder.tvMaxRssi.setText("");

            // Each reading cell is repainted on every bind, so no colour survives from a recycled
            // row; unscanned minors have zero voltage and RSSI and therefore get the red-tinted
            // colour.
            int colorTooBad = Color.rgb(255, 200, 200);
            // Voltage bands: 3000 mV and up uses colorGood, 2700 to 2999 this colour, 2200 to 2699
            // colorOk, and anything lower colorTooBad; e.g. 2850 falls in the second band.
            int colorBad = Color.rgb(200, 255, 200);
            // RSSI and max RSSI bands: 0 is colorTooBad, -60 and up colorGood, -61 to -70
            // colorBad, -71 to -90 colorOk, below -90 colorTooBad; e.g. -75 gets colorOk.
            int colorGood = Color.rgb(150, 255, 150);
            // The hide rule collapses a row only when voltage is at least 3000 and max RSSI is at
            // least -60, the same limits that give both cells colorGood; every other row is made
            // visible again.
            int colorOk = Color.rgb(255, 255, 200);

            // voltage 上色
            if (aBeaconInfo._voltage >= 3000)
                holder.tvVoltage.setBackgroundColor(colorGood);
            else if (aBeaconInfo._voltage >= 2700)
                holder.tvVoltage.setBackgroundColor(colorBad);
            else if (aBeaconInfo._voltage >= 2200)
                holder.tvVoltage.setBackgroundColor(colorOk);
            else
                holder.tvVoltage.setBackgroundColor(colorTooBad);

            // rssi 上色
            if (aBeaconInfo._rssi == 0)
                holder.tvRssi.setBackgroundColor(colorTooBad);
            else if (aBeaconInfo._rssi >= -60)
                holder.tvRssi.setBackgroundColor(colorGood);
            else if (aBeaconInfo._rssi >= -70)
                holder.tvRssi.setBackgroundColor(colorBad);
            else if (aBeaconInfo._rssi >= -90)
                holder.tvRssi.setBackgroundColor(colorOk);
            else
                holder.tvRssi.setBackgroundColor(colorTooBad);

            // max rssi 上色
            if (aBeaconInfo._maxRssi == 0)
                holder.tvMaxRssi.setBackgroundColor(colorTooBad);
            else if (aBeaconInfo._maxRssi >= -60)
                holder.tvMaxRssi.setBackgroundColor(colorGood);
            else if (aBeaconInfo._maxRssi >= -70)
                holder.tvMaxRssi.setBackgroundColor(colorBad);
            else if (aBeaconInfo._maxRssi >= -90)
                holder.tvMaxRssi.setBackgroundColor(colorOk);
            else
                holder.tvMaxRssi.setBackgroundColor(colorTooBad);

            // 是否显示
            if (MainActivity._bHideQCPassItems && aBeaconInfo._voltage >= 3000 && aBeaconInfo._maxRssi >= -60)
                convertView.setVisibility(View.GONE);
            else
                convertView.setVisibility(View.VISIBLE);

        }

        // Header and beacon rows return the same view whether inflated or recycled; a passing row
        // is still returned, just collapsed.
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Ignores the header row, so the list counts as empty while only the header would show,
        // although getCount is then 1.
        return _mainActivity._beaconInfos.size() == 0;
    }


    /**
     * Caches one row's child views so that rebinding a recycled row needs no findViewById lookups.
     */
    class Holder {
        LinearLayout beaconItemView;
        TextView tvMinor;
        TextView tvVoltage;
        TextView tvRssi;
        TextView tvMaxRssi;
    }
}
