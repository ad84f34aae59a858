/*
 * ListView adapter that renders each SmokeLog as a timestamp line and a detail line. The detail
 * line holds an output-mode label, the atomizer resistance, then power for common mode or
 * temperature in the stored unit for other modes, then the duration in seconds. The temperature
 * unit is read once at construction, so a later unit change shows only in a new adapter. Rows are
 * recycled through a ViewHolder stored in the view tag.
 */
package com.eltaria.vapor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.bean.SmokeLog;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.TimeUtils;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class RecordAdapter extends BaseAdapter {
    /**
     * Uses the default locale, so the decimal separator may differ; capped at two fraction digits,
     * so 1.234 shows as 1.23 and 0.5 as 0.5.
     */
    NumberFormat nf = NumberFormat.getInstance();
    private List<SmokeLog> mList;
    Context ctx;
    int mode;

    /**
     * getmKV shows a toast and uses a fallback store when App's KV is unset, so the unit then
     * comes from that store or the default.
     */
    public RecordAdapter(List<SmokeLog> l, Context ctx) {
        this.mList = l;
        this.ctx = ctx;
        // The unit is read once. The default, MIN_TEMP_CENTIGRADE (100), is not 1, so an unset
        // unit takes the Fahrenheit branch.
        mode = App.getmKV(ctx).getInt(Constants.SP_TEMP_UNIT,
                Constants.MIN_TEMP_CENTIGRADE);
        nf.setMaximumFractionDigits(2);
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        SmokeLog log = mList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_history_item, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.time.setText(TimeUtils.toYYYY_MM_DD_HHMMSS(new Date(log.time)));
        // For a TI log at atomizer 0.5, temp 200 and 3 seconds in Celsius mode, this builds the TI
        // label, "   ", the resit label, ":0.5Ω      ", the centigrade label, "200      " and
        // "3S".
        String detail = "";

        // Any other value adds no mode label.
        switch (log.outputMode) {
            case Constants.MODEL_TYPE_TI:
                detail += ctx.getString(R.string.vapor_ti);
                break;
            case Constants.MODEL_TYPE_NI_200:
                detail += ctx.getString(R.string.vapor_ni);
                break;
            case Constants.MODEL_TYPE_COMMON:
                detail += ctx.getString(R.string.vapor_normal);
                break;
            case Constants.MODEL_TYPE_SS:
                detail += ctx.getString(R.string.vapor_steel);
                break;
        }

        detail += "   " + ctx.getString(R.string.resit) + ":";
        detail += nf.format(log.atomizer) + "Ω      ";

        // Only common mode shows power; every other value, including unrecognised modes, shows
        // temperature.
        if (log.outputMode == Constants.MODEL_TYPE_COMMON) {
            detail += ctx.getString(R.string.tab_power) + log.power + "      ";
        } else {
            // log.temp is treated as Celsius and converted for any other unit.
            if (mode == Constants.RECORD_TYPE_CENTIGRADE) {
                detail += ctx.getString(R.string.centigrade) + log.temp + "      ";
            } else {
                // For example, a temp of 200 is shown as 392.
                detail += ctx.getString(R.string.fahrenheit) + App.cent2F(log.temp) + "      ";
            }
        }

        detail += log.seconds + "S";
        holder.detail.setText(detail);

        return convertView;
    }


    /**
     * Holds the two text views of a row so that findViewById runs only when a row is first
     * inflated.
     */
    static final class ViewHolder {

        TextView detail, time;

        ViewHolder(View view) {
            detail = (TextView) view.findViewById(R.id.detail);
            time = (TextView) view.findViewById(R.id.time);
            view.setTag(this);
        }
    }

}
