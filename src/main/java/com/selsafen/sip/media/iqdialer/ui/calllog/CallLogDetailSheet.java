/*
 * Shows a bottom sheet with one phone number's contact name, photo and call history, and hands a
 * chosen number back to the host activity. newInstance puts the number in the arguments;
 * onActivityCreated reads it back, or reads it from saved state, and passes it to setContact.
 * setContact builds a contacts lookup URI and calls loadContactInfo, which sets the title and
 * photo and then has loadCallHistory fill and bind the history list. Every loader finds its views
 * in sheetView, which setupDialog inflates. Tapping a row or the call button sends a number to the
 * OnDigitListener taken from the activity in onAttach, then dismisses the sheet.
 */
package com.selsafen.sip.media.iqdialer.ui.calllog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.app.iqdialer.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selsafen.sip.media.iqdialer.db.CallLogHelper;
import com.selsafen.sip.media.iqdialer.ui.calllog2.CallLogChildAdapter;
import com.selsafen.sip.media.iqdialer.ui.calllog2.CallLogChildItem;
import com.selsafen.sip.media.iqdialer.ui.callback.OnDigitListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class CallLogDetailSheet extends BottomSheetDialogFragment {
    CallLogHelper callLogHelper;
    BottomSheetDialog sheetDialog;
    ListView phoneList;
    CallLogChildAdapter historyAdapter;
    private String contactNumber;
    private View sheetView;
    /**
     * Rows are only appended here; the adapter built in setupCallHistoryList shows this same list.
     */
    private final ArrayList<CallLogChildItem> historyEntries = new ArrayList<CallLogChildItem>();
    /**
     * Holds the row being built while history loads, and later the row the user tapped.
     */
    CallLogChildItem selectedEntry = null;
    private Uri contactUri;
    private OnDigitListener contactsListener;
    boolean initialized = false;

    /**
     * Decodes the image at a content URI through MediaStore. A null or empty URI leaves the image
     * unchanged.
     */
    private void assignPhoto(String imageUri) {
        try {
            if(imageUri != null && !imageUri.equals("")) {
                ImageView image = sheetView.findViewById(R.id.callhistory_detail_image);
                Bitmap bmImg = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),Uri.parse(imageUri));
                image.setImageBitmap(bmImg);
            }
        } catch (Exception e) {
            // the sheet keeps its default image
        }
    }

    /**
     * A missing toolbar layout is skipped. A null name shows "UnKnown".
     */
    private void assignTitle(String firstName) {
        CollapsingToolbarLayout toolbarLayout = sheetView.findViewById(R.id.callhistory_toolbar_layout);
        if (toolbarLayout != null) {
            toolbarLayout.setTitle((firstName == null) ? "UnKnown" : firstName);
            toolbarLayout.setExpandedTitleTextColor(ColorStateList.valueOf(getResources().getColor(R.color.call_button_color)));
        }
    }

    /**
     * Creates a new CallLogHelper on each call and appends one item per cursor row to
     * historyEntries.
     */
    private void loadCallHistory(final String contactNumber) {
        callLogHelper = new CallLogHelper(getActivity());
        Cursor cursor = callLogHelper.getCallLogs(contactNumber);
        try{
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            selectedEntry = new CallLogChildItem();
                            // Column names and field names differ: number takes contact_id and
                            // duration takes totalTime.
                            selectedEntry.number = cursor.getString(cursor.getColumnIndex("contact_id"));
                            selectedEntry.contactName = cursor.getString(cursor.getColumnIndex("contactName"));
                            selectedEntry.duration = cursor.getString(cursor.getColumnIndex("totalTime"));
                            // The "time" column is read as milliseconds since the epoch and
                            // formatted on a 12-hour clock with an AM/PM marker.
                            selectedEntry.date = new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
                            historyEntries.add(selectedEntry);
                        } catch (Exception e) {
                            // a broken row is skipped
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        }catch(SQLiteException e) {
            // the list is shown with the rows read so far
        }finally {
            // Runs after both success and an SQLiteException, so the cursor is closed either way.
            if(cursor!=null)
                cursor.close();
        }
        // The list is bound even when the cursor was null or empty, giving an empty list.
        setupCallHistoryList();
    }
    private void setupCallHistoryList() {
        historyAdapter = new CallLogChildAdapter(getActivity(), historyEntries);
        phoneList = sheetView.findViewById(R.id.callhistory_detail_phone_list);
        phoneList.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so its number holds the contact_id column value
                // read in loadCallHistory.
                selectedEntry = (CallLogChildItem) phoneList.getItemAtPosition(position);
                String numberStr = selectedEntry.number;
                try {
                    // If no listener was set, because the context was not an Activity, the call
                    // throws and the catch keeps the sheet open.
                    contactsListener.onNumberEntered(numberStr);
                    dismiss();
                } catch (Exception e){
                    // the sheet stays open
                }
            }
        });
    }

    /**
     * Keeping the number in the arguments lets the fragment rebuild it after the framework
     * recreates the fragment.
     */
    public static CallLogDetailSheet newInstance(String contactNumberStr) {
        CallLogDetailSheet callLogDetailSheet = new CallLogDetailSheet();
        Bundle bundle = new Bundle();
        bundle.putString(CONTACT_NO, contactNumberStr);
        callLogDetailSheet.setArguments(bundle);
        return callLogDetailSheet;
    }

    /**
     * Dismisses the fragment when the user drags the sheet fully hidden, so the fragment does not
     * outlive its sheet.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public final void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                CallLogDetailSheet.this.dismiss();
            }
        }

        @Override
        public final void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    private void setContact(final String contactNumber) {
        // Uri.encode escapes characters such as '+' or '#' so the number forms one path segment of
        // the phone lookup filter URI.
        final Uri callerUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
        this.contactNumber = contactNumber;
        // On HONEYCOMB and later, the lookup URI is queried directly; older versions resolve it to
        // a contact URI first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contactUri = callerUri;
        } else {
            contactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), callerUri);
        }
        loadContactInfo();
    }

    /**
     * Returns early when there is no activity or the query gives a null cursor; then no title,
     * photo or history is set. If the query finds no row, the title shows "UnKnown" and the
     * history still loads.
     */
    private void loadContactInfo() {
        if (getActivity() == null) {
            return;
        }
        final Cursor contactCursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
        if (contactCursor == null) {
            return;
        }
        String contact = null;
        String id = null;
        String photoUri = null;

        if (contactCursor.moveToFirst()) {
            id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
            contact = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Stays null when the contact has no photo, which assignPhoto treats as nothing to
            // load.
            photoUri = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
        }

        assignTitle(contact);
        assignPhoto(photoUri);
        loadCallHistory(contactNumber);

        if (contactCursor != null && !contactCursor.isClosed()) {
            contactCursor.close();
        }
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment's own dialog is a BottomSheetDialog, which makes this cast
        // hold.
        sheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialog) {
                // Open the sheet fully once it is shown
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the Material library's sheet container, and expanding it
                // keeps the sheet from stopping half-open.
                BottomSheetBehavior.from((FrameLayout) d.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return sheetDialog;
    }

    @Override
    public final void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated with no parent. After setContentView, its parent is the sheet container, whose
        // CoordinatorLayout params carry the behavior read next.
        sheetView = View.inflate(getContext(), R.layout.calllog_detail_sheet, null);
        dialog.setContentView(sheetView);
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) sheetView.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }

        FloatingActionButton callFab = sheetView.findViewById(R.id.fab_call_history);
        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    // contactNumber is the number setContact stored, not a row from the list.
                    contactsListener.onNumberEntered(contactNumber);
                    dismiss();
                } catch (Exception e) {
                    // the sheet stays open
                }
            }
        });
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context sets the listener; any other context leaves it null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.contactsListener = (OnDigitListener) activity;
            } catch (ClassCastException e) {
                // Attaching fails at once when the activity does not implement OnDigitListener.
                throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a fresh start, the number comes from the arguments bundle. With saved state, it comes from
        // savedInstanceState under the same key.
        if (savedInstanceState == null) {
            final Bundle bundle = getArguments();
            setContact(bundle != null ? bundle.getString(CONTACT_NO) : null);
        } else {
            setContact(savedInstanceState.getString(CONTACT_NO));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the arguments, so onActivityCreated reloads the same contact
        // after recreation.
        outState.putString(CONTACT_NO, contactNumber);
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so any data
     * has to go through newInstance.
     */
    public CallLogDetailSheet() {

    }

    private static final String CONTACT_NO = "org.example.app.ui.Fragment.CONTACT_NO";
}
