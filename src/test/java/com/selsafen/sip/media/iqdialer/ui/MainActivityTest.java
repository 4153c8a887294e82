/*
 * Drives MainActivity under Robolectric through its tab bar, options menu, dial pad, contacts page
 * and call history page, checking what each screen shows and which activity it starts next. Before
 * each test, setUp registers the Contacts provider under the contacts authority and resets two
 * static AppSettingsActivity fields. Each test then calls start(), which builds the activity and
 * drains the main looper. The small helpers read state back: page finds an attached fragment by
 * type, field reads the dial pad text, icon reads the resource id behind a row's image, and
 * nextCall pops the next started activity. The history test seeds the call log database before
 * start so the page loads those rows when it is created.
 */
package com.selsafen.sip.media.iqdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.app.iqdialer.R;
import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.db.CallLogHelper;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallHistoryFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallLogDetailSheet;
import com.selsafen.sip.media.iqdialer.ui.calllog.ContactsFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog2.CallLogEntry;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen through MainActivity and its three pages, with contacts from a test provider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Contacts provider holding Alice, Andy and Bob: phone list, phone lookup and (empty) data rows.
     * The phone list, in name order, also has two nameless phones and a name without a number.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is id, display name and number; phone lookup matches a number by its digits
         * only, so "555-0001" is found as 5550001.
         */
        static final String[][] ROWS = {{"1", "Alice", "555-0001"}, {"2", "Andy", "555-0002"}, {"3", "Bob", "555-0003"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // The phone list ignores selection and sort and returns its rows in a fixed order. The
            // contacts test expects only the three named contacts with numbers plus two letter
            // headers from these six rows.
            if (path.startsWith("/data/phones")) {
                // Each added row has two values, name then number, so the caller's projection must
                // have exactly two columns or MatrixCursor.addRow throws IllegalArgumentException.
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[]{null, "555-0008"});
                c.addRow(new Object[]{"", "555-0009"});
                for (String[] r : ROWS) c.addRow(new Object[]{r[1], r[2]});
                c.addRow(new Object[]{"Cy", null});
                return c;
            }
            // Other queries fall back to id, name and photo columns when the caller passes no
            // projection.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{"_id", "display_name", "photo_uri"});
            // Lookup strips every non-digit from the stored number before comparing it with the
            // last path segment, e.g. "555-0002" becomes "5550002" and matches a lookup of
            // 5550002.
            if (path.startsWith("/phone_lookup")) {
                for (String[] r : ROWS)
                    if (r[2].replaceAll("[^0-9]", "").equals(uri.getLastPathSegment())) c.newRow().add("_id", r[0]).add("display_name", r[1]);
                // The call history's first number belongs to a contact with a photo.
                if ("5551010".equals(uri.getLastPathSegment()))
                    c.newRow().add("_id", "4").add("display_name", "Name0").add("photo_uri", new File("src/main/res/drawable/online.png").toURI().toString());
            }
            // Any path other than the phone list and phone lookup gets this cursor with no rows,
            // which is how data-row queries come back empty.
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        /**
         * The provider is read-only: insert, delete and update change nothing and report null or
         * zero.
         */
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Kept so the history test can recreate the activity.
     */
    ActivityController<MainActivity> controller;
    /**
     * Reassigned after recreate, since recreation yields a new activity instance.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        // Registered before the activity starts so its contacts queries on com.android.contacts
        // reach this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // Both fields are static; clearing them starts each test with no service client and no
        // pending contact pick.
        AppSettingsActivity.networkClient = null;
        AppSettingsActivity.contactPicked = false;
    }

    private void start() {
        // setup() drives create, start, resume and visible, so views and pages exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, such as broadcast receivers and posted UI
        // updates, so assertions see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment of the given type, or null when no such fragment is
     * attached.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private void key(int id) {
        activity.findViewById(id).performClick();
    }

    private String field() {
        return ((TextView) activity.findViewById(R.id.dailedNumber)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable's resource id, so rows can be compared against
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.caller_image)).getDrawable()).getCreatedFromResId();
    }

    private String nextCall() {
        // getNextStartedActivity removes the intent from the queue, so each call sees a newer
        // start; null means nothing was started since the last call.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mainScreenTabsStatusBalanceAndMenu() throws Exception {
        start();
        // The tab strip's first child holds one view per tab. The pager opens on index 1, the dial
        // pad page that a contact pick also returns to.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        tabs.getChildAt(2).performClick();
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        tabs.getChildAt(1).performClick();

        // The menu opens the settings, device info and privacy policy screens.
        int[] entries = {R.id.action_preferences, R.id.action_device_info, R.id.action_privacy_policy};
        // Parallel to entries: the menu item at each index must start the screen at the same
        // index.
        Class<?>[] screens = {SettingsPreferenceActivity.class, deviceInfo.class, privacypolicyActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertTrue(shadowOf(activity).getOptionsMenu().findItem(entries[i]).isVisible());
            // The click must start exactly the matching screen, and nextCall consumes that start
            // so the next pass sees only its own.
            shadowOf(activity).clickMenuItem(entries[i]);
            assertEquals(screens[i].getName(), nextCall());
        }

        // Mimics the service's login reply, and setPackage keeps delivery inside the app so its
        // own receiver gets it.
        Intent reply = new Intent("com.iqdialer.app.loginrecv").setPackage(activity.getPackageName())
                .putExtra("Signal_type", AppConstants.serviceSignalType);
        // Status 3010 is expected to count as registered: the status text takes the reason, the
        // icon turns online and the balance is copied.
        activity.sendBroadcast(reply.putExtra("sig_status", 3010).putExtra("sig_reason", "Registered").putExtra("balance", "$ 5.00"));
        idle();
        assertFalse(AppSettingsActivity.registrationFailed);
        assertEquals("Registered", ((TextView) activity.findViewById(R.id.statusTxt)).getText().toString());
        assertEquals(R.drawable.online, shadowOf(((ImageView) activity.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("$ 5.00", ((TextView) activity.findViewById(R.id.balanceTxt)).getText().toString());
        // updateBalance is static and its change is seen only after the looper runs.
        MainActivity.updateBalance("$ 4.20");
        idle();
        assertEquals("$ 4.20", ((TextView) activity.findViewById(R.id.balanceTxt)).getText().toString());

        // Reconnect from the menu re-registers with the stored account through the service.
        final List<String> calls = new ArrayList<>();
        // The proxy records every method called on the client. For register it also records
        // arguments 0, 2 and 5, which must equal the stored user name, opcode and SIP host.
        AppSettingsActivity.networkClient = (RemoteDialer) Proxy.newProxyInstance(RemoteDialer.class.getClassLoader(), new Class[]{RemoteDialer.class},
                (proxy, m, args) -> { calls.add(m.getName() + (m.getName().equals("register") ? ":" + args[0] + "," + args[2] + "," + args[5] : "")); return null; });
        // The prefs that reconnect reads. The outbound host is stored in the form produced by
        // DnsHelper.formatEncodedBytes.
        activity.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putString("PREF_USER_NAME", "u1")
                .putString("PREF_OPCODE", "890123").putString("PREF_SIP_HOST", "127.0.0.1")
                .putString("PREF_OUTBOUND_HOST", DnsHelper.formatEncodedBytes("127.0.0.1:5060")).commit();
        AppConstants.appContext = activity.getApplicationContext(); // set by StartActivity, which runs first
        shadowOf(activity).clickMenuItem(R.id.action_refersh);
        // The recorded list proves both the calls and their order: reset, then reinitialize, then
        // register.
        assertEquals("[reset, reinitialize, register:u1,890123,127.0.0.1]", calls.toString());
        assertFalse(AppSettingsActivity.registrationFailed);
        assertEquals(R.drawable.online, shadowOf(((ImageView) activity.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());

        // Exit asks first; "No" keeps the screen, "Yes" closes it.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // The latest dialog is the exit question the menu click just opened.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // Log out turns auto-login off and goes back to the start screen.
        start();
        // The default passed to getBoolean is true, so the assertion holds only if log out wrote
        // the key as false.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertFalse(activity.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getBoolean(AppConstants.autoLoginKey, true));
        assertTrue(activity.isFinishing());
        assertEquals(StartActivity.class.getName(), nextCall());
    }

    @Test
    public void dialPadEditsCallsAndRedials() {
        start();
        // Each key appends its own character, including * and #.
        key(R.id.num_five); key(R.id.num_one); key(R.id.num_two); key(R.id.num_star); key(R.id.num_hash); key(R.id.num_zero);
        assertEquals("512*#0", field());
        // One tap removes only the last character; a long press below clears the whole field.
        activity.findViewById(R.id.backDelete).performClick();
        assertEquals("512*#", field());
        activity.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", field());
        // A long press on zero enters "+", so the next two keys give "+12".
        activity.findViewById(R.id.num_zero).performLongClick();
        key(R.id.num_one); key(R.id.num_two);
        assertEquals("+12", field());
        // The field holds at most 16 characters: "+12" plus 13 nines, and the remaining 7 presses
        // are dropped.
        for (int i = 0; i < 20; i++) key(R.id.num_nine);
        assertEquals(16, field().length());

        // Calling strips everything but letters and digits and opens the call screen.
        activity.findViewById(R.id.phone_dial).performClick();
        assertEquals(CallLandingActivity.class.getName(), nextCall());
        // The '+' is stripped, so the dialed number is "12" followed only by nines.
        assertTrue(AppSettingsActivity.dialedNumber.matches("12(9)+"));

        // An empty field recalls the last dialed number; the next press calls it.
        new CallLogHelper(activity).addContact("5557777", "Zed");
        activity.findViewById(R.id.backDelete).performLongClick();
        activity.findViewById(R.id.phone_dial).performClick();
        // The first press on an empty field only fills in the last number and starts nothing.
        assertEquals("5557777", field());
        assertNull(nextCall());
        activity.findViewById(R.id.phone_dial).performClick();
        assertEquals(CallLandingActivity.class.getName(), nextCall());

        // Without a network only a toast appears.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.phone_dial).performClick();
        assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(nextCall());
    }

    @Test
    public void contactsHeadersSearchAndPick() throws Exception {
        start();
        // The adapter counts letter headers as rows.
        ListView list = page(ContactsFragment.class).getView().findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        // Five rows: header A, Alice, Andy, header B, Bob; the nameless entries and Cy are not
        // listed.
        assertEquals(5, adapter.getCount());
        assertEquals("A", ((TextView) adapter.getView(0, null, list).findViewById(R.id.separator)).getText().toString());
        assertEquals("B", ((TextView) adapter.getView(3, null, list).findViewById(R.id.separator)).getText().toString());
        // Header rows are disabled, so tapping them does nothing.
        assertFalse(adapter.isEnabled(3));
        assertEquals("Andy", ((TextView) adapter.getView(2, null, list).findViewById(R.id.contact_name)).getText().toString());

        // The fragment's menu is inflated into a standalone MenuBuilder to reach its SearchView.
        MenuBuilder menu = new MenuBuilder(activity);
        page(ContactsFragment.class).onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("an", false);
        // Filtering finishes asynchronously, so this polls up to 100 times 20 ms, about 2 s,
        // idling each time. Only Andy contains "an", so the count drops to one.
        for (int i = 0; i < 100 && adapter.getCount() != 1; i++) { Thread.sleep(20); idle(); }
        assertEquals(1, adapter.getCount());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("", false);
        // Clearing the query must restore all five rows, because the pick below uses position 4.
        for (int i = 0; i < 100 && adapter.getCount() != 5; i++) { Thread.sleep(20); idle(); }

        // Picking Bob puts his number into the dial pad without calling.
        MainActivity.viewPager.setCurrentItem(0);
        idle();
        // Position 4 is Bob. Picking switches the pager back to index 1 and puts his number in
        // with the dash removed.
        list.performItemClick(adapter.getView(4, null, list), 4, 0);
        idle();
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals("5550003", field());
        assertNull(nextCall());
    }

    @Test
    public void callHistoryPagesCallsBackSelectsClearsAndShowsDetail() {
        // Seeded through the application context before start, so the history page reads these
        // rows when it is created.
        CallLogHelper db = new CallLogHelper(RuntimeEnvironment.getApplication());
        // Adds 45 numbers, 5551010 to 5551054, named Name0 to Name44.
        for (int i = 0; i < 45; i++) db.addContact("55510" + (10 + i), "Name" + i);
        db.open();
        // Newest first: 5551010, then 5551054, 5551053, ...
        db.database.execSQL("update master_contacts_log set lastCalledTime = case contact_id when '5551010' then 9999999 else contact_id end");
        // Adds two logged calls for 5551010, with durations 00:10 and 00:11; the detail sheet must
        // list both.
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put("contact_id", "5551010"); v.put("time", 1000L * i); v.put("totalTime", "00:1" + i); v.put("typeOfCall", "1");
            db.insert("child_contacts_log", v);
        }
        // Releases the handle that open() took before the activity opens the database.
        db.database.close();
        start();
        CallHistoryFragment history = page(CallHistoryFragment.class);
        ListView list = history.getView().findViewById(R.id.list_view);
        // Each call reports the list scrolled to its end (first row 0, n visible of n total),
        // which asks the page for more rows. After six calls it holds 40 of the 45 stored numbers.
        for (int i = 0; i < 6; i++) {
            int n = list.getAdapter().getCount();
            shadowOf(list).getOnScrollListener().onScroll(list, 0, n, n);
        }
        assertEquals(40, list.getAdapter().getCount());
        // Row 0 is 5551010, whose lookup returns a photo, so its image is not the default contact
        // icon.
        assertNotEquals(R.drawable.contact_icon, icon(list.getAdapter().getView(0, null, list)));

        // Call back from a row.
        assertEquals("5551010", ((CallLogEntry) list.getItemAtPosition(0)).number);
        View row = list.getAdapter().getView(1, null, list);
        // The number text may carry more after a tab, so only the part before it is kept.
        String number = ((TextView) row.findViewById(R.id.number)).getText().toString().split("\t")[0];
        row.findViewById(R.id.calling_image).performClick();
        assertEquals(CallLandingActivity.class.getName(), nextCall());
        assertEquals(number, AppSettingsActivity.dialedNumber);

        // Clear selected: nothing selected gives a notice; a selected row goes from the database.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_selected));
        assertEquals("Please select call logs to delete !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A frequency of 1 means the row is still stored; after deletion it reads -1.
        assertEquals(1, db.getFrequency(number));
        // Tapping the caller image toggles selection, so two taps leave nothing selected.
        row.findViewById(R.id.caller_image).performClick();
        row.findViewById(R.id.caller_image).performClick();
        assertTrue(CallHistoryFragment.selectedNumbers.isEmpty());
        row.findViewById(R.id.caller_image).performClick();
        // The third tap selects the row: its image becomes the contact icon and a rebuilt row has
        // a grey 0xff888888 background.
        assertEquals(R.drawable.contact_icon, icon(row));
        assertEquals(0xff888888, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_selected));
        idle();
        // Only the selected number is removed from the database.
        assertEquals(-1, db.getFrequency(number));

        // Detail sheet of 5551010 lists its two calls; its button calls the number.
        list = page(CallHistoryFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("5551053", ((CallLogEntry) list.getItemAtPosition(1)).number);
        // Tapping row 0 opens the detail sheet for 5551010.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // The open sheet keeps its number when the screen is recreated.
        controller.recreate();
        // recreate yields a new instance, so page() must search the new fragment manager.
        activity = controller.get();
        idle();
        // The sheet is restored as a fragment and shows its dialog again.
        Dialog sheet = page(CallLogDetailSheet.class).getDialog();
        assertEquals(2, ((ListView) sheet.findViewById(R.id.callhistory_detail_phone_list)).getAdapter().getCount());
        sheet.findViewById(R.id.fab_call_history).performClick();
        assertEquals(CallLandingActivity.class.getName(), nextCall());
        assertEquals("5551010", AppSettingsActivity.dialedNumber);

        // Clear all empties both tables.
        page(CallHistoryFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all));
        // Clearing all leaves no last dialed number, reported as an empty string.
        assertEquals("", db.getLastDialedNumber());
    }
}
