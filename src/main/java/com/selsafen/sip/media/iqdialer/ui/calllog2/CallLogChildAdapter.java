/*
 * Renders one row per CallLogChildItem by inflating a new child row for every position. Each row
 * fills two text views: the plain number, and the duration followed by the styled date.
 */
package com.selsafen.sip.media.iqdialer.ui.calllog2;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.iqdialer.R;

import java.util.ArrayList;

/**
 * Shows one row per CallLogChildItem: the number in callNumber, and the call duration followed by
 * the date in callTime.
 */
public final class CallLogChildAdapter extends ArrayAdapter<String> {
    /**
     * Indexed by getView. It is the list given to the superclass, which supplies the row count.
     */
    ArrayList<CallLogChildItem> items;
    private final Context context;

    public CallLogChildAdapter(Context context, ArrayList items) {
        super(context, R.layout.activity_child_callloglist, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every row is inflated from scratch.
        View rowView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_child_callloglist, parent, false);
        TextView time = rowView.findViewById(R.id.callTime);
        TextView number = rowView.findViewById(R.id.callNumber);
        CallLogChildItem entry = this.items.get(position);
        number.setText(entry.number);
        String dateText = entry.date;
        SpannableString dateSpannable = new SpannableString(dateText);
        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        // The date is drawn at 70% size, aligned opposite, after a tab following the duration.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.DKGRAY);
        dateSpannable.setSpan(align, 0, dateSpannable.length(), 33);
        dateSpannable.setSpan(sizeSpan, 0, dateSpannable.length(), 33);
        dateSpannable.setSpan(colorSpan, 0, dateSpannable.length(), 33);
        // For example, duration "2:05" gives "2:05", a tab, then the date text at 70% size, dark
        // gray and aligned opposite. The duration itself stays at full size.
        time.setText(TextUtils.concat(entry.duration, "\t", dateSpannable));
        return rowView;
    }
}
