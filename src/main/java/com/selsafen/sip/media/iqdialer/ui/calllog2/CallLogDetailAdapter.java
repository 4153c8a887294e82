/*
 * Renders CallLogEntry objects in the child row layout. One line shows the number, the other shows
 * the entry's time followed by a smaller, dark gray, opposite-aligned date. Each getView inflates
 * a new row and reads the entry at that position from the list shared with the superclass.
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

public final class CallLogDetailAdapter extends ArrayAdapter<String> {
    ArrayList<CallLogEntry> items;
    private final Context context;

    public CallLogDetailAdapter(Context context, ArrayList items) {
        // The superclass receives the parent list layout, but getView inflates the child row
        // layout itself. Only the list and the count it yields matter here.
        super(context, R.layout.activity_callloglist, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every row is inflated anew.
        View rowView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_child_callloglist, parent, false);
        TextView time = rowView.findViewById(R.id.callTime);
        TextView number = rowView.findViewById(R.id.callNumber);
        CallLogEntry entry = this.items.get(position);
        number.setText(entry.number);
        String dateText = entry.date;
        SpannableString dateSpannable = new SpannableString(dateText);
        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.DKGRAY);
        dateSpannable.setSpan(align, 0, dateSpannable.length(), 33);
        dateSpannable.setSpan(sizeSpan, 0, dateSpannable.length(), 33);
        dateSpannable.setSpan(colorSpan, 0, dateSpannable.length(), 33);
        // Only the date after the tab is shrunk to 70%. The time before it stays at full size.
        time.setText(TextUtils.concat(entry.time, "\t", dateSpannable));
        return rowView;
    }
}
