/*
 * Backs a list of Wi-Fi networks given as strings of the form name:level, drawing for each row the
 * name, a four-step signal icon and a check mark. The selection is a single index set from outside
 * through setPosition_item; getView compares each row against it, and getItem returns only the
 * name part.
 */
package com.drarelix.aipm.adapter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarelix.aipm.R;
import com.drarelix.aipm.util.Logging;

public class WifiListAdapter  extends BaseAdapter {

    private Context context;
    private String[] wifies;
    private SparseBooleanArray mSparseBooleanArray;
    /**
     * -1 means no row is selected, since no row index equals it.
     */
    private int position_item = -1;

    public WifiListAdapter(Context context, String[] wifies) {
        this.context = context;
        this.wifies = wifies;
        mSparseBooleanArray = new SparseBooleanArray();
    }

    public void setPosition_item(int position_item) {
        this.position_item = position_item;
    }

    @Override
    public int getCount() {
        return wifies.length;
    }

    public int getPosition_item() {
        return position_item;
    }

    @Override
    public Object getItem(int i) {
        Logging.i(wifies[i]);
        // Returns the text before the first colon, so "Cafe:-70" gives "Cafe"; an entry with no
        // colon comes back whole.
        return wifies[i].split(":")[0];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder tag,
        // while a reused row takes its holder from that tag.
        if ( view == null ) {
            view = LayoutInflater.from(context).inflate(R.layout.wifi_list_item_layout, viewGroup, false);

            holder = new ViewHolder();

            holder.selected = view.findViewById(R.id.wifi_checkbox);
            holder.wifi_power = view.findViewById(R.id.wifi_level);
            holder.wifi_name = view.findViewById(R.id.wifi_name);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        try {
            String[] tempWiFi = wifies[i].split(":");
            holder.wifi_name.setText(tempWiFi[0]);

            // The part after the colon is parsed as a signal strength and WifiManager maps it into
            // 4 buckets, 0 to 3; level 3 falls to the default icon.
            int wifiLevel = WifiManager.calculateSignalLevel(Integer.parseInt(tempWiFi[1]), 4);

            switch (wifiLevel) {
                case 0:
                    holder.wifi_power.setImageResource(R.drawable.ic_wifi_00);
                    break;

                case 1:
                    holder.wifi_power.setImageResource(R.drawable.ic_wifi_01);
                    break;

                case 2:
                    holder.wifi_power.setImageResource(R.drawable.ic_wifi_02);
                    break;

                default:
                    holder.wifi_power.setImageResource(R.drawable.ic_wifi_03);
                    break;
            }

        } catch (Exception e) {
            // An entry with no level part or a non-numeric one lands here with the weakest icon;
            // the name has already been set by this point.
            holder.wifi_power.setImageResource(R.drawable.ic_wifi_00);
            e.printStackTrace();
        }

        // Visibility is set both ways on every bind because a recycled row may still show the
        // previous row's mark.
        if(position_item == i)
            holder.selected.setVisibility(View.VISIBLE);
        else
            holder.selected.setVisibility(View.INVISIBLE);


        return view;
    }

    /**
     * Holder to decrease the number of view lookups by using the ViewHolder pattern.
     */
    private static class ViewHolder {

        View selected;
        ImageView wifi_power;
        TextView wifi_name;

    }
}
