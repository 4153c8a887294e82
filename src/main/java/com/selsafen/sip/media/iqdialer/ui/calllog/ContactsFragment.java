package com.selsafen.sip.media.iqdialer.ui.calllog;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.selsafen.sip.media.iqdialer.ui.MainActivity;
import com.selsafen.sip.media.iqdialer.ui.contacts.ContactItem;
import com.selsafen.sip.media.iqdialer.ui.contacts.ContactsAdapter;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;

import java.util.ArrayList;

/**
 * Bottom sheet listing phone contacts in name order, with a one-letter header row before each new
 * first letter.
 */
public final class ContactsFragment extends BottomSheetDialogFragment {

    private ContactsAdapter contactsAdapter;
    // Views
    private ListView listView;
    String[] projection;
    Filter contactFilter;
    // Contact list items, with letter headers
    ArrayList<ContactItem> contactItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(com.app.iqdialer.R.layout.activity_contact, container, false);

        projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        // Sorting by display name is what groups names under one header. The header logic below
        // compares adjacent rows and needs this order.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        int nameColumn = cursor.getColumnIndex(projection[0]);
        int numberColumn = cursor.getColumnIndex(projection[1]);
        int totalCount = 0;
        boolean isNewLetter = false;
        setHasOptionsMenu(true);

        while (cursor.moveToNext()) {

            String contact_name = cursor.getString(nameColumn);
            String mobNum = cursor.getString(numberColumn);
            // A row without a name or a number is not listed. Nameless rows sort first, so every
            // listed row after the first has a named row before it.
            if (contact_name == null || contact_name.isEmpty() || mobNum == null) {
                continue;
            }
            // Keeps only letters and digits, e.g. "+1 (555) 010-9999" becomes "15550109999".
            mobNum = mobNum.replaceAll("[^a-zA-Z0-9]", "").trim();
            char[] currentLetter;
            char[] previousLetter;

            if (totalCount == 0) {
                currentLetter = contact_name.toCharArray();
                isNewLetter = true;
            } else {
                // Steps back to read the previous name, then forward again so the loop's
                // moveToNext continues from the same row. The first chars are compared exactly, so
                // "adam" and "Adam" get separate headers.
                cursor.moveToPrevious();
                previousLetter = cursor.getString(nameColumn).toCharArray();
                currentLetter = contact_name.toCharArray();
                if (currentLetter[0] != previousLetter[0]) {
                    isNewLetter = true;
                } else {
                    isNewLetter = false;
                }
                cursor.moveToNext();
            }
            if (isNewLetter) {
                // Header items carry a null number. The duplicate check below treats null as a
                // header.
                ContactItem newLetterItem = new ContactItem(String.valueOf(currentLetter[0]), null, isNewLetter);
                contactItems.add(newLetterItem);
            }

            ContactItem item = new ContactItem(contact_name, mobNum, false);
            if ((mobNum != null) && (contact_name != null)) {
                boolean exists = false;
                // exists resets at every header, so a number is skipped only if it already appears
                // after the last header. The same number under "A" and under "B" is listed twice.
                for (ContactItem contactitem : contactItems) {
                    if (contactitem.number == null) {
                        // A letter header resets the duplicate check
                        exists = false;
                        continue;
                    }
                    if (contactitem.number.equals(mobNum)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    contactItems.add(item);
                }
            }

            totalCount++;
        }
        cursor.close();

        contactsAdapter = new ContactsAdapter(getContext(), contactItems);
        listView = view.findViewById(com.app.iqdialer.R.id.listview);
        listView.setAdapter(contactsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView num = view.findViewById(com.app.iqdialer.R.id.phone_number);
                // The number is read from the tapped row's view. contactPicked makes the dialpad copy
                // it into its field once it becomes visible on page 1.
                AppSettingsActivity.dialedNumber = num.getText().toString();
                AppSettingsActivity.contactPicked = true;
                MainActivity.viewPager.setCurrentItem(1);


            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(com.app.iqdialer.R.menu.contact_menu, menu);

        // Get the search menu item.
        MenuItem item = menu.findItem(com.app.iqdialer.R.id.menu_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }

        if (searchView != null) {
            SearchableInfo info = searchManager.getSearchableInfo(MainActivity.instance.getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {

                contactFilter = contactsAdapter.getFilter();
                contactFilter.filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
