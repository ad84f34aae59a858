/*
 * ListView adapter that shows each Day as a row with its weekday label, day of month and an
 * editable puff count. The puff field is enabled only when the day's timestamp is not earlier than
 * a cutoff that the constructor computes once. Rows are recycled through a ViewHolder kept in the
 * row view's tag.
 */
package com.eltaria.vapor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.eltaria.vapor.R;
import com.eltaria.vapor.bean.Day;
import com.eltaria.vapor.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayAdapter extends BaseAdapter {

    Calendar cal;
    Context ctx;
    List<Day> mList;

    /**
     * The cutoff is yesterday at 01:01:01 local time, with milliseconds left from now. A Day
     * stamped yesterday at 00:30 is therefore read-only, while yesterday at 02:00, today and later
     * days stay editable.
     */
    public DayAdapter(Context ctx, List<Day> l) {
        cal = Calendar.getInstance();
        this.ctx = ctx;
        this.mList = l;
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.add(Calendar.DATE, -1);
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
        Day day = mList.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_scheduler_item, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Date dt = new Date(day.time);
        holder.dayOfWeek.setText(TimeUtils.toDayOfWeek(dt, ctx));
        holder.date.setText("" + TimeUtils.toDayOfMonth(dt));
        // The row's Date is kept on the date view, so it is available from that view after the row
        // is built.
        holder.date.setTag(dt);
        holder.puff.setText("" + day.puffs);
        holder.puff.setEnabled(dt.getTime() >= cal.getTime().getTime());

        return convertView;
    }

    static class ViewHolder {
        TextView date, dayOfWeek;
        EditText puff;

        ViewHolder(View view) {
            dayOfWeek = (TextView) view.findViewById(R.id.dayOfWeek);
            date = (TextView) view.findViewById(R.id.date);
            puff = (EditText) view.findViewById(R.id.puff);
            // Tagging the row view is what lets a recycled convertView return its holder in
            // getView.
            view.setTag(this);
        }
    }
}
