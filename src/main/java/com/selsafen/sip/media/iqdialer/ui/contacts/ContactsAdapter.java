/*
 * Lists contacts with section headers mixed in and filters them by name prefix. Each ContactItem
 * flagged isHeader gets a disabled separator row. Other items get a contact row whose photo is
 * found by looking up the number's contact id, then checking that contact for a photo data row.
 * The list given at construction becomes filteredContacts, which drives the count and rows. A
 * filter run finding allContacts still null adopts that list as allContacts, and each run replaces
 * filteredContacts with the matches.
 */
package com.selsafen.sip.media.iqdialer.ui.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.iqdialer.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContactsAdapter extends BaseAdapter implements Filterable {
    /**
     * Full list that filtering searches. It is null until the first filter run or an outside
     * assignment.
     */
    public ArrayList<ContactItem> allContacts;
    /**
     * These hold the views of the contact row bound most recently, since getView overwrites them
     * on every contact row.
     */
    TextView nameView;
    TextView numberView;
    ImageView photoView;
    private Context context;
    /**
     * Items currently shown; getCount, getItemViewType and getView all index into it.
     */
    private ArrayList<ContactItem> filteredContacts;

    public ContactsAdapter(Context context, ArrayList contacts) {
        this.context = context;
        this.filteredContacts = contacts;
    }

    @Override
    public final int getViewTypeCount() {
        // Two view types make the list recycle header views only into headers and contact views
        // only into contacts, matching the layout getView picks.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return this.filteredContacts.get(position).isHeader ? 0 : 1;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) != 0;
    }

    private Uri getContactPhotoUri(String contactId) {
        try {
            // Queries the Data table for a photo row of the given contact; only whether such a row
            // exists is checked.
            Cursor cur = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id=? AND " + "mimetype" + "='" + "vnd.android.cursor.item/photo" + "'", new String[]{contactId}, null);
            if (cur == null) {
                return null;
            }
            boolean hasPhoto = cur.moveToFirst();
            cur.close();
            if (!hasPhoto) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The returned URI names the contact's photo under Contacts; for example, id 42 gives the
        // Contacts URI followed by "/42/photo". Long.parseLong runs outside the try, so a
        // non-numeric id throws out of this method, where getView's catch handles it.
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), "photo");
    }

    @Override
    public final int getCount() {
        return this.filteredContacts.size();
    }

    @Override
    public final Object getItem(int position) {
        // Rows are read from filteredContacts directly, so nothing is exposed through getItem.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ContactItem contact = this.filteredContacts.get(position);
        int type = getItemViewType(position);
        // A recycled view is reused as is, which is sound because the list only hands back a view
        // of the same type.
        if (convertView == null) {
            view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(type == 0 ? R.layout.contact_section_header : R.layout.contact_item, null);
        } else {
            view = convertView;
        }
        TextView textView;
        String str;
        if (type == 0) {
            textView = view.findViewById(R.id.separator);
            str = contact.name;
        } else {
            this.nameView = view.findViewById(R.id.contact_name);
            this.numberView = view.findViewById(R.id.phone_number);
            this.photoView = view.findViewById(R.id.call_image);
            try {
                // A null number throws here. The catch below then leaves whatever image the view
                // already had.
                String phoneNumber = contact.number.trim();
                Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] projection = new String[]{"display_name", "_id"};
                ContentResolver cr = this.context.getContentResolver();
                String contactId = "";
                Cursor cursor = cr.query(phoneLookupUri, projection, null, null, null);
                // Every matching row is walked and the last _id wins, so when several contacts
                // share a number the photo comes from the last match.
                if (cursor.moveToFirst()) {
                    do {
                        contactId = cursor.getString(cursor.getColumnIndex("_id"));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // If no contact matched, contactId stays empty and is passed on. The photo check
                // then decides between the contact photo and the default icon.
                Uri uri = getContactPhotoUri(contactId);
                if (uri != null) {
                    this.photoView.setImageURI(uri);
                } else {
                    this.photoView.setImageResource(R.drawable.contact_icon);
                }
            } catch (Exception e) {
                // Failures here are only logged; name and number are still set below.
                e.printStackTrace();
            }
            this.nameView.setText(contact.name);
            textView = this.numberView;
            str = contact.number;
        }
        // Header rows show the item's name in the separator. Contact rows show the number here,
        // the name having been set above.
        textView.setText(str);
        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public final Filter getFilter() {
        // A new Filter is built on each call, but all of them share allContacts and
        // filteredContacts through the outer adapter.
        return new Filter() {
            @Override
            protected final FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                ArrayList<ContactItem> matches = new ArrayList();
                // The first run adopts the list shown at that moment as the full list, so those
                // are the items every later filter searches.
                if (ContactsAdapter.this.allContacts == null) {
                    ContactsAdapter.this.allContacts = ContactsAdapter.this.filteredContacts;
                }
                if (prefix != null) {
                    if (!(ContactsAdapter.this.allContacts == null || ContactsAdapter.this.allContacts.size() <= 0)) {
                        Iterator<ContactItem> it = ContactsAdapter.this.allContacts.iterator();
                        while (it.hasNext()) {
                            ContactItem contact = it.next();
                            // The test is a case-insensitive prefix match on the name: "an"
                            // matches "Anna" and "ANDY" but not "Joanne". An empty prefix keeps
                            // everything. Headers are tested the same way, so a header named "A"
                            // stays only for the prefixes "a" and "".
                            if (contact.name.toLowerCase().startsWith(prefix.toString().toLowerCase())) {
                                matches.add(contact);
                            }
                        }
                    }
                    results.values = matches;
                }
                return results;
            }

            @Override
            protected final void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering runs on a worker thread and publishResults on the UI thread, so
                // the shown list is swapped only here, followed by a redraw.
                ContactsAdapter.this.filteredContacts = (ArrayList) results.values;
                ContactsAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
