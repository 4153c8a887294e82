/*
 * Renders call-log rows from a list of CallLogEntry objects and ties two actions to each row.
 * getView inflates a new row for every position. It builds the name line from name, callCount and
 * time and the number line from number and date. For a named entry it looks up the contact photo
 * through the contacts provider by phone number. Tapping the inner call image passes the entry's
 * number to the OnDigitListener given at construction. Tapping the caller image toggles the number
 * in CallHistoryFragment.selectedNumbers, a collection shared with that fragment that getView also
 * reads to restore the highlight.
 */
package com.selsafen.sip.media.iqdialer.ui.calllog2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.ui.callback.OnDigitListener;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallHistoryFragment;

import java.util.ArrayList;

/**
 * Shows one row per CallLogEntry: name, call count, time, number, date and contact photo. The list
 * kept here is the same one passed to the superclass.
 */
public final class CallLogAdapter extends ArrayAdapter<String> {
    /**
     * Indexed by getView with the positions the superclass hands out, so its size must match the
     * superclass count.
     */
    ArrayList<CallLogEntry> entries;
    private final Context context;
    /**
     * Receives the row's number when its call image is tapped, so it must be non-null by the time
     * a row is clicked.
     */
    private OnDigitListener listener;

    public CallLogAdapter(Context context, ArrayList entries, OnDigitListener listener) {
        super(context, R.layout.activity_callloglist, entries);
        this.listener = listener;
        this.context = context;
        this.entries = entries;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row and no highlight or image from
        // a recycled row carries over. attachToRoot is false, which leaves adding the row to the
        // list view.
        final View rowView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_callloglist, parent, false);
        TextView name = rowView.findViewById(R.id.name);
        TextView txtNumber = rowView.findViewById(R.id.number);
        final ImageView imageView = rowView.findViewById(R.id.caller_image);
        final ImageView insideImageView = rowView.findViewById(R.id.calling_image);
        // entry is final so that each row's click listeners capture their own entry rather than
        // the last one bound.
        final CallLogEntry entry = this.entries.get(position);
        // A row whose number is selected is drawn highlighted, as the tap below leaves it.
        if (CallHistoryFragment.selectedNumbers.contains(entry.number)) {
            rowView.setBackgroundColor(Color.GRAY);
        }
        String displayName = entry.name;
        // A callCount of "1" shows the plain name. Any other count is appended, so "Ann" called
        // twice shows "Ann(2)". Both callCount and name must be non-null.
        if (!entry.callCount.equals("1")) {
            displayName = entry.name + "(" + entry.callCount + ")";
        }
        String timeText = entry.time == null ? "0:0" : entry.time;
        SpannableString timeSpannable = new SpannableString(timeText);
        // The time is drawn at 60% size in dark gray and aligned opposite, after a tab that
        // follows the display name.
        AlignmentSpan.Standard align = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.DKGRAY);
        timeSpannable.setSpan(align, 0, timeSpannable.length(), 33);
        timeSpannable.setSpan(sizeSpan, 0, timeSpannable.length(), 33);
        timeSpannable.setSpan(colorSpan, 0, timeSpannable.length(), 33);
        // For example, name "Ann", callCount "2" and time "3:15" give "Ann(2)", a tab, then "3:15"
        // in the smaller gray style.
        name.setText(TextUtils.concat(displayName, "\t", timeSpannable));
        String dateText = entry.date;
        SpannableString dateSpannable = new SpannableString(dateText);
        align = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        // The date uses 50% size, smaller than the 60% time above, with the same color and
        // alignment.
        sizeSpan = new RelativeSizeSpan(0.5f);
        colorSpan = new ForegroundColorSpan(Color.DKGRAY);
        dateSpannable.setSpan(align, 0, dateSpannable.length(), 33);
        dateSpannable.setSpan(sizeSpan, 0, dateSpannable.length(), 33);
        dateSpannable.setSpan(colorSpan, 0, dateSpannable.length(), 33);
        txtNumber.setText(TextUtils.concat(entry.number, "\t", dateSpannable));
        // Entries named exactly "Unknown" skip the lookup and keep whatever image the layout
        // provides.
        if (!entry.name.equals("Unknown")) {
            String callNumber = entry.number;
            ContentResolver cr = this.context.getContentResolver();
            // PhoneLookup matches the number against stored contact phone numbers. Uri.encode
            // keeps characters such as '+' or '#' from breaking the URI path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callNumber));
            Cursor cursor = cr.query(uri, new String[]{"photo_uri"}, null, null, null);
            // Only the first lookup match is read. A null or empty photo_uri, or a failed bitmap
            // decode, leaves the default icon.
            boolean photoShown = false;
            if (cursor.moveToFirst()) {
                String photoString = cursor.getString(cursor.getColumnIndex("photo_uri"));
                if (photoString != null) {
                    try {
                        if (!photoString.equals("")) {
                            imageView.setImageBitmap(MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoString)));
                            photoShown = true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // The cursor is closed only after the photo has been read from it and before the
            // fallback icon is chosen.
            cursor.close();
            try {
                // This test ignores case, while the branch above excludes only the exact
                // "Unknown". A name such as "UNKNOWN" therefore reaches the lookup but gets no
                // default icon when no photo is found.
                if (!photoShown && !entry.name.equalsIgnoreCase("UnKnown")) {
                    imageView.setImageResource(R.drawable.contact_icon);
                }
            } catch (Exception e) {
                imageView.setImageResource(R.drawable.contact_icon);
            }
        }
        // The inner image starts a dial flow by handing this row's number to the listener.
        insideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CallLogAdapter.this.listener.onNumberEntered(entry.number);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Toggles the number's selection and highlights the row accordingly
                ViewGroup layout = (ViewGroup) v.getParent();
                int selectedColor = Color.GRAY;
                // 0 is fully transparent, so clearing a selection removes the gray rather than
                // painting another color.
                int defaultColor = 0;
                // For example, a number already selected is removed and its row turns transparent.
                // Tapping again adds it back and turns the row gray.
                if (CallHistoryFragment.selectedNumbers.contains(entry.number)) {
                    CallHistoryFragment.selectedNumbers.remove(entry.number);
                    selectedColor = defaultColor;
                } else {
                    CallHistoryFragment.selectedNumbers.add(entry.number);
                }
                // The caller image's parent is painted. This is the same view getView highlights
                // only when the image sits directly in the row's root layout.
                layout.setBackgroundColor(selectedColor);
            }
        });
        return rowView;
    }
}
