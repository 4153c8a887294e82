package com.selsafen.sip.media.iqdialer.ui.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.selsafen.sip.media.iqdialer.db.CallLogHelper;
import com.selsafen.sip.media.iqdialer.ui.MainActivity;
import com.selsafen.sip.media.iqdialer.ui.calllog2.CallLogAdapter;
import com.selsafen.sip.media.iqdialer.ui.calllog2.CallLogDetailAdapter;
import com.selsafen.sip.media.iqdialer.ui.calllog2.CallLogEntry;
import com.selsafen.sip.media.iqdialer.ui.callback.OnClearListener;
import com.selsafen.sip.media.iqdialer.ui.callback.OnDigitListener;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.ui.pager.MainPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is used to display recently called contacts.
 */
public final class CallHistoryFragment extends Fragment implements OnClearListener {

    public static ArrayList selectedNumbers = new ArrayList();
    ListView listView;
    CallLogEntry selectedEntry = null;
    long offset = 0;
    long pageSize = 10;
    int scrollThreshold = 30;
    int totalCount = 0;

    private final ArrayList<CallLogEntry> entries = new ArrayList();
    private final ArrayList<CallLogEntry> cachedEntries = new ArrayList();
    private OnDigitListener interactionListener;
    CallLogHelper dbHelper;
    CallLogAdapter adapter;
    CallLogDetailAdapter summaryAdapter;

    @Override
    public void onDestroy() {
        // Drops the shared selection so it cannot carry over to the next use of this list.
        selectedNumbers.clear();
        super.onDestroy();
    }

    /**
     * Appends one CallLogEntry per row to entries and never clears the list, so pages add up. A
     * null or empty cursor adds nothing. A row that throws is skipped. An SQLiteException ends the
     * read. The cursor is closed on every path.
     */
    private void readEntries(Cursor cursor) {
        try {
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    return;
                }
                do {
                    try {
                        selectedEntry = new CallLogEntry();
                        selectedEntry.number = cursor.getString(cursor.getColumnIndex("contact_id"));
                        selectedEntry.flag = "" + cursor.getInt(cursor.getColumnIndex("flag"));

                        selectedEntry.callCount = "" + cursor.getInt(cursor.getColumnIndex("noOfTimes"));
                        selectedEntry.name = cursor.getString(cursor.getColumnIndex("contactName"));
                        selectedEntry.time = cursor.getString(cursor.getColumnIndex("totalTime"));
                        // The column holds epoch milliseconds. "hh" is a 12-hour clock, so the "a"
                        // marker is what tells morning from evening.
                        selectedEntry.date = new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(new Date(cursor.getLong(cursor.getColumnIndex("lastCalledTime"))));

                        entries.add(selectedEntry);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (cursor.moveToNext());
            } catch (SQLiteException ex) {
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void refresh() {
        MainPagerAdapter.instance.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppSettingsActivity.callManager = this;
        setHasOptionsMenu(true);
        View view = inflater.inflate(com.app.iqdialer.R.layout.activity_listview, container, false);
        listView = view.findViewById(com.app.iqdialer.R.id.list_view);
        dbHelper = new CallLogHelper(MainActivity.instance);

        // Later pages are appended to this same entries list, followed by
        // adapter.notifyDataSetChanged().
        loadPage(offset);

        listView.setDivider(new ColorDrawable(MainActivity.instance.getApplicationContext().getResources().getColor(com.app.iqdialer.R.color.barLightColor)));
        listView.setDividerHeight(1);

        adapter = new CallLogAdapter(MainActivity.instance, this.entries, interactionListener);
        summaryAdapter = new CallLogDetailAdapter(MainActivity.instance, this.entries);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.rgb(36, 33, 32));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedEntry = (CallLogEntry) listView.getItemAtPosition(position);
                String number = selectedEntry.number;

                try {

                    CallLogDetailSheet detailSheet = CallLogDetailSheet.newInstance(number);
                    detailSheet.show(getParentFragmentManager(), detailSheet.getTag());
                } catch (Exception ex) {
                }
            }
        });


        // The total row count lets the scroll listener stop paging once every row is listed. The
        // cursor and database are closed right after reading it.
        dbHelper.query = "select count(*) from master_contacts_log";
        dbHelper.open();

        Cursor dbCursor = dbHelper.runQuery(dbHelper.query);
        dbCursor.moveToFirst();
        int temp = dbCursor.getInt(0);
        dbCursor.close();
        dbHelper.database.close();

        this.totalCount = temp;

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int listViewTopVisibleItem, int nbOfListViewVisibleItems, int listViewTotalItems) {
                // Loads the next page only when more rows exist than are listed, the last item is
                // visible, and at most scrollThreshold items are listed. With pageSize 10 and
                // threshold 30, the list grows 10, 20, 30, 40 and then stops at 40.
                if ((totalCount > listViewTotalItems) && (listViewTopVisibleItem + nbOfListViewVisibleItems >= listViewTotalItems) && (listViewTotalItems <= scrollThreshold)) {
                    offset = offset + pageSize;
                    loadPage(offset);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return view;
    }

    /**
     * Reads up to pageSize rows starting at offset and appends them to entries.
     */
    public void loadPage(long offset) {
        Cursor entryCursor = dbHelper.getLogs(offset, pageSize);
        readEntries(entryCursor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnDigitListener. Otherwise attaching fails with a
            // ClassCastException.
            interactionListener = (OnDigitListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.app.iqdialer.R.menu.callhistory_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == com.app.iqdialer.R.id.action_clear_selected) {
            // With nothing selected, only a notice is shown and no rows are deleted.
            if (selectedNumbers.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Please select call logs to delete !").setCancelable(false).
                        setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                try {

                    dbHelper.open();
                    // Rows go from both the master and the child table for the same ids. Failures
                    // are ignored, and the in-memory list below is pruned either way.
                    dbHelper.delete("master_contacts_log", "contact_id in (" + TextUtils.join(",", selectedNumbers) + ")");
                    dbHelper.delete("child_contacts_log", "contact_id in (" + TextUtils.join(",", selectedNumbers) + ")");
                    dbHelper.database.close();
                } catch (Exception ex) {

                }

                for (int i = 0; i < entries.size(); i++) {
                    if (selectedNumbers.contains(entries.get(i).number)) {
                        // Removing shifts the next entry into index i, so i is stepped back to
                        // check it too.
                        entries.remove(i);
                        i--;
                    }
                }
                selectedNumbers.clear();
                adapter.notifyDataSetChanged();
                MainPagerAdapter.instance.refresh();

            }

        }

        if (itemId == com.app.iqdialer.R.id.action_clear_all) {
            entries.clear();
            dbHelper.open();
            // A null condition is passed for both log tables. The in-memory list was emptied
            // above.
            dbHelper.delete("master_contacts_log", null);
            dbHelper.delete("child_contacts_log", null);
            dbHelper.database.close();
            adapter.notifyDataSetChanged();
            MainPagerAdapter.instance.refresh();
        }
        return super.onOptionsItemSelected(item);
    }
}
