/*
 * Drives the screen for one outgoing call, from dialing to hangup. onCreate takes the number from
 * AppSettingsActivity.dialedNumber, holds a wake lock and registers inCallReceiver. It then either
 * dials through AppSettingsActivity.networkClient or, when the network type no longer fits the
 * last registration, re-registers with registerSip and closes. Broadcasts on the in-call action
 * update the status label, start the timer and proximity service, and run recovery: a new outbound
 * host leads to redialAfterDelay, some statuses lead to requestSettings, and a settings reply is
 * stored in user_acc_pref before registerSip runs again. Button handlers switch speaker, mute,
 * Bluetooth and an in-call keypad, and onDestroy releases the call and its resources, writes a
 * call-log row and refreshes balance and lists. State is shared through static fields here and on
 * AppSettingsActivity, AppConstants and MainActivity, so instance must be set before any receiver
 * or helper runs.
 */
package com.selsafen.sip.media.iqdialer.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.db.CallLogHelper;
import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallHistoryFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog.DialpadFragment;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.ProximityServiceControl;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;
import com.selsafen.sip.media.iqdialer.utils.compat.CallCompat;
import com.selsafen.sip.media.iqdialer.utils.compat.CallCompatLegacy;
import com.selsafen.sip.media.iqdialer.utils.compat.CallCompatModern;
import com.selsafen.sip.media.iqdialer.utils.compat.CompatHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so that onSensorChanged can hold or release the wake lock
 * according to the proximity reading; onDestroy unregisters this listener from sensorManager.
 */
public class CallLandingActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Static handle to the live screen, set in onCreate before the receiver is registered. The
     * receiver, the static sendDialedNumber helper and the nested runnables reach views,
     * progressDialog and finish() through it rather than through this, so it must point at the
     * current activity whenever a broadcast or callback runs.
     */
    public static CallLandingActivity instance = null;
    /**
     * Operator code read from PREF_OPCODE in onCreate, null when the preference is missing.
     * registerSip reads the same preference into a local of the same name and does not update this
     * field.
     */
    public static String opcode = null;
    SharedPreferences prefs;
    ProgressDialog progressDialog = null;
    ImageView contactImage;
    TextView callerNameView, callerNumberView;
    Chronometer callTimer;
    TableLayout keypadLayout;
    CallLogHelper callLogDb;
    EditText numberInput;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Caret index captured by insertDigit before each insertion and advanced by one after it.
     */
    int cursorPosition;
    /**
     * phoneNumber is the dialed number after onCreate strips every non-alphanumeric character.
     * callerName stays empty unless showCallerAndDial looked up a contact name, and onDestroy
     * writes a call-log row only when it is non-empty.
     */
    public String phoneNumber = "", callerName = "";
    /**
     * Editor on the user_acc_pref file, opened in onCreate; the 3002 status path uses it to switch
     * auto-login off and commits it.
     */
    public SharedPreferences.Editor prefsEditor = null;
    /**
     * Version-specific call helper picked in onCreate: CallCompatModern when
     * CallCompat.isSupported(5) is true, otherwise CallCompatLegacy. It is initialised in
     * onCreate, started from showCallStatus when the status turns "Connected", and stopped in
     * onDestroy.
     */
    private CallCompat compatHelper;
    LogTag logger = LogTagFactory.create(CallLandingActivity.class);
    /**
     * UI-side mirrors of what has been switched through networkClient or on the keypad view.
     * onCallEnd reads the first three to undo speaker, mute and Bluetooth before hanging up, so
     * each toggle handler flips its flag together with the remote call.
     */
    boolean speakerOn = false, micMuted = false, bluetoothOn = false, keypadVisible = false;
    ToneGenerator toneGenerator = null;
    Dialog dialog = null;
    int notificationId = 1;
    String notificationTag = "InCallNotification";
    /**
     * Guard that keeps the proximity service from being started twice for one screen; onCreate
     * resets it before dialing and onDestroy clears it.
     */
    Boolean proximityStarted = false;
    CompatHandle helper = null;
    /**
     * Full wake lock level, used with the "SipService" tag when onCreate builds the lock.
     */
    int wakeLockFlags = PowerManager.FULL_WAKE_LOCK;
    private PowerManager.WakeLock wakeLock;
    /**
     * When true, onCallEnd skips the finish() that follows a successful hangup; it starts false,
     * and the final instance.finish() in onCallEnd runs either way.
     */
    boolean finishOnEnd = false;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Every broadcast is handled on the UI thread. The status first shows "Loading...", then the
     * handler branches on Signal_type: a callDnsSig signal carries either a host:port to
     * reconnect to or an error text in sig_reason, and other types carry a numeric sig_status.
     */
    private final BroadcastReceiver inCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A receiver registered without a handler gets its broadcasts on the main thread,
            // where runOnUiThread runs the body at once; the wrapper keeps the handling on the UI
            // thread in either case.
            runOnUiThread(new Runnable() {
                public void run() {

                    // Placeholder that stays visible when sig_reason turns out null or blank,
                    // because showCallStatus ignores such values when it is called again below.
                    showCallStatus("Loading...");

                    // A missing Signal_type extra reads as -1.
                    final int sig_type = intent.getIntExtra("Signal_type", -1);

                    if (sig_type == AppConstants.callDnsSig) {
                        final String signalReason = intent.getStringExtra("sig_reason");
                        // This branch expects sig_reason to be present, as trim() is called on it
                        // directly. A value that fully matches hostPortPattern is treated as the
                        // new outbound server; anything else is treated as an error text.
                        Matcher ch = SipUtils.hostPortPattern.matcher(signalReason.trim());
                        if (ch.matches()) {
                            // The trimmed value becomes the global outbound host. It must be
                            // stored before redialAfterDelay is called, because that method copies
                            // AppConstants.outboundHost at the moment of the call and connects to
                            // that copy two seconds later.
                            AppConstants.outboundHost = signalReason.trim();
                            redialAfterDelay();
                            return;
                        } else {

                            // Error path: dismisses the progress dialog that requestSettings
                            // opened and turns auto-login off in user_acc_pref. Only for the exact
                            // text "service not reachable !" does it ask SipUtils to fetch the
                            // server settings again. The screen itself stays open.
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    SharedPreferences.Editor editor = CallLandingActivity.this.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean(AppConstants.autoLoginKey, false);
                                    editor.commit();
                                    if (signalReason.equals("service not reachable !")) {
                                        SipUtils.fetchServerSettings(instance);
                                    }
                                }
                            });
                            return;
                        }
                    }


                    // Each of these extras reads as -1, or null for the reason, when the broadcast
                    // does not carry it.
                    int sig_status = intent.getIntExtra("sig_status", -1);
                    String sig_reason = intent.getStringExtra("sig_reason");
                    int sig_call_status = intent.getIntExtra("SIG_CALL_STATUS", -1);

                    // Status 3026 ends the call: the reason is toasted, the proximity service is
                    // stopped, and the call is released through networkClient when that client
                    // exists. The screen is closed except for sig_status 521 and 525, which the
                    // block below still handles with requestSettings, whose progress dialog
                    // belongs to this activity.
                    if (sig_call_status == 3026) {
                        Toast.makeText(getApplicationContext(), sig_reason, Toast.LENGTH_SHORT).show();
                        ProximityServiceControl.stopProximityService(instance.getApplicationContext());
                        if (!(sig_status == 521 || sig_status == 525)) {
                            finish();
                        }
                        try {
                            if (AppSettingsActivity.networkClient != null)
                                AppSettingsActivity.networkClient.releaseCall();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    // A trimmed "Connected" here becomes "Call Connected" and starts the timer,
                    // Wi-Fi lock and compat helper; any other non-blank reason is shown as it is.
                    showCallStatus(sig_reason);

                    if (sig_type == AppConstants.callSignalType) {
                        // 525 and 521 both set the resolution step to one below
                        // DnsHelper.Stages.LIMIT before requestSettings, because the fallback
                        // packet in requestSettings is built from AppConstants.appState.step. 525
                        // returns straight away; 521 shows a different message and reaches the
                        // same call through the switch.
                        if (sig_status == 525) {
                            AppConstants.appState.step = DnsHelper.Stages.LIMIT - 1;
                            requestSettings("Please wait loading...");
                            return;
                        }
                        // 3017 needs nothing beyond the status text already shown.
                        if (sig_status == 3017) {
                        } else {
                            switch (sig_status) {
                                // 520 also needs nothing further, and the return skips the rest of
                                // the handler.
                                case 520:
                                    return;
                                // The error and market dialogs are shown on MainActivity.instance,
                                // not on this screen; for 522 this screen then closes, while 523
                                // leaves it open.
                                case 522:
                                    SipUtils.showErrorDialog(MainActivity.instance, "Your Service Code Maximum Calls reached !");
                                    finish();
                                    break;
                                case 523:
                                    SipUtils.showMarketDialog(MainActivity.instance, " Update Dialer , New Version Available !");
                                    break;
                                case 521:
                                    AppConstants.appState.step = DnsHelper.Stages.LIMIT - 1;
                                    requestSettings("Update settings...");
                                    break;
                                // The proximity service starts at most once per call. proximityStarted
                                // is the same guard startCallTimer uses, so whichever runs first
                                // wins.
                                case 3014:
                                    if (!proximityStarted) {
                                        ProximityServiceControl.startProximityService(instance.getApplicationContext());
                                        proximityStarted = true;
                                    }
                                    break;
                            }
                        }
                    } else if (sig_type == AppConstants.serviceSignalType) {
                        // For these statuses the screen closes through the progress dialog: for
                        // 3000 and 3001 only when progressDialog is set, and for 3002 in every
                        // case.
                        switch (sig_status) {
                            // Status 3000 is the registration reply. It clears registrationFailed,
                            // stores the server fields, re-registers, and then closes the dialog
                            // and the screen.
                            case 3000:
                                AppSettingsActivity.registrationFailed = false;
                                // The reply must carry the keys sip, header, footer, dbver and
                                // balSetup. If one is missing or the text is not JSON, the
                                // constructor or getString throws, the outer catch swallows it,
                                // nothing is stored, and the close-screen runnable below still
                                // runs.
                                String responseData = intent.getStringExtra("udpresponse");
                                if (responseData != null) {
                                    try {
                                        JSONObject responseJSON = new JSONObject(responseData);
                                        String sipHost = responseJSON.getString("sip").trim();
                                        String headerData = responseJSON.getString("header").trim();
                                        String footerData = responseJSON.getString("footer").trim();
                                        String dbVersion = responseJSON.getString("dbver").trim();
                                        String balSetup = responseJSON.getString("balSetup").trim();
                                        // The outbound host is stored in encoded form. registerSip
                                        // reads PREF_OUTBOUND_HOST back through
                                        // DnsHelper.parseByteArrayString and decodeIncoming, so
                                        // the two sides must stay paired.
                                        String encodedOutbound = DnsHelper.formatEncodedBytes(AppConstants.outboundHost);
                                        SharedPreferences.Editor prefs = CallLandingActivity.this.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                                        prefs.putString("PREF_OUTBOUND_HOST", encodedOutbound);
                                        prefs.putString(AppConstants.omsDbVersionKey, dbVersion);
                                        prefs.putString("PREF_OMS_BALANCE_SETUP", balSetup);
                                        prefs.putString("PREF_SIP_HOST", sipHost);
                                        prefs.putString("PREF_HEADER_DATA", headerData);
                                        prefs.putString("PREF_FOOTER_DATA", footerData);
                                        prefs.putBoolean(AppConstants.autoLoginKey, true);
                                        prefs.putString(AppConstants.autoLoginStateKey, "5");
                                        // This first commit keeps the base server fields even when
                                        // the omsSettings parsing below fails part way.
                                        prefs.commit();
                                        // omsSettings arrives as a JSON string inside the reply
                                        // and is parsed a second time into its own object. Without
                                        // it, nothing below runs and registerSip is not called.
                                        if (responseJSON.has("omsSettings")) {
                                            String omsSettings = responseJSON.getString("omsSettings").trim();
                                            JSONObject defaultValues = new JSONObject(omsSettings);
                                            try {

                                                // Only the literal text "false" clears this flag;
                                                // any other value, a null or a missing key stores
                                                // true.
                                                if (defaultValues.has("gdns") && !defaultValues.isNull("gdns")) {
                                                    if (defaultValues.getString("gdns").equals("false"))
                                                        prefs.putBoolean(AppConstants.gdnsLogOffPrefKey, false);
                                                    else
                                                        prefs.putBoolean(AppConstants.gdnsLogOffPrefKey, true);
                                                } else
                                                    prefs.putBoolean(AppConstants.gdnsLogOffPrefKey, true);


                                                // The opposite default: only the literal text "true"
                                                // sets this flag, and every other case stores false.
                                                if (defaultValues.has("reqd") && !defaultValues.isNull("reqd")) {
                                                    if (defaultValues.getString("reqd").equals("true"))
                                                        prefs.putBoolean(AppConstants.demoVisibilityRequestKey, true);
                                                    else {
                                                        prefs.putBoolean(AppConstants.demoVisibilityRequestKey, false);
                                                    }
                                                } else {
                                                    prefs.putBoolean(AppConstants.demoVisibilityRequestKey, false);
                                                }
                                                // When sig is absent, the constant
                                                // AppConstants.networkModeJson is written as both
                                                // the key and the value.
                                                if (defaultValues.has("sig") && !defaultValues.isNull("sig")) {
                                                    prefs.putString(AppConstants.networkModeJson, defaultValues.getString("sig"));
                                                } else {
                                                    prefs.putString(AppConstants.networkModeJson, AppConstants.networkModeJson);
                                                }

                                                // Missing wifi and data entries fall back to
                                                // AppConstants.wifiTypeName and
                                                // AppConstants.mobileDataTypeName.
                                                if (defaultValues.has("wifi") && !defaultValues.isNull("wifi")) {
                                                    prefs.putString(AppConstants.wifiModeKey, defaultValues.getString("wifi"));
                                                } else {
                                                    prefs.putString(AppConstants.wifiModeKey, AppConstants.wifiTypeName);
                                                }

                                                if (defaultValues.has("data") && !defaultValues.isNull("data")) {
                                                    prefs.putString(AppConstants.dataModeKey, defaultValues.getString("data"));
                                                } else {
                                                    prefs.putString(AppConstants.dataModeKey, AppConstants.mobileDataTypeName);
                                                }

                                                // values must hold at least two comma-separated
                                                // parts, and only the first two are kept:
                                                // "5060,5061,9" stores "5060,5061". A single part
                                                // such as "5060" makes split(",")[1] throw, and the
                                                // catch around this block then skips the remaining
                                                // keys, the commits below and registerSip.
                                                if (defaultValues.has("values") && !defaultValues.isNull("values")) {

                                                    String uport = defaultValues.getString("values").split(",")[0];
                                                    String tport = defaultValues.getString("values").split(",")[1];

                                                    prefs.putString(AppConstants.protocolVersionAlt, uport + "," + tport);
                                                }
                                                // tcpptime follows the same two-part rule, and each
                                                // part must parse as an int: "15,30" stores 15 as
                                                // the TCP ping time and 30 as the HTTP ping time. A
                                                // non-numeric part throws NumberFormatException with
                                                // the same skipping effect.
                                                if (defaultValues.has("tcpptime") && !defaultValues.isNull("tcpptime")) {
                                                    String tcpptime = defaultValues.getString("tcpptime").split(",")[0];
                                                    String httptime = defaultValues.getString("tcpptime").split(",")[1];
                                                    prefs.putInt(AppConstants.tcpPingTimeKey, Integer.parseInt(tcpptime));
                                                    prefs.putInt(AppConstants.spmHttpPingTimeKey, Integer.parseInt(httptime));
                                                }
                                                // isvad and isstun are written only when present,
                                                // and any text other than "true" stores false; a
                                                // missing key leaves the stored value untouched.
                                                if (defaultValues.has("isvad") && !defaultValues.isNull("isvad")) {
                                                    if (defaultValues.getString("isvad").equals("true"))
                                                        prefs.putBoolean(AppConstants.vadFromOmsKey, true);
                                                    else
                                                        prefs.putBoolean(AppConstants.vadFromOmsKey, false);
                                                }
                                                if (defaultValues.has("isstun") && !defaultValues.isNull("isstun")) {
                                                    if (defaultValues.getString("isstun").equals("true"))
                                                        prefs.putBoolean(AppConstants.stunFromOmsKey, true);
                                                    else
                                                        prefs.putBoolean(AppConstants.stunFromOmsKey, false);
                                                }
                                                if (defaultValues.has("sig") && !defaultValues.isNull("sig")) {
                                                    prefs.putString(AppConstants.networkModeJson, defaultValues.getString("sig"));
                                                } else {
                                                    prefs.putString(AppConstants.networkModeJson, AppConstants.networkModeJson);
                                                }
                                                // The four counts below go through Integer.parseInt,
                                                // so each must be a plain decimal integer for the
                                                // later steps to run.
                                                if (defaultValues.has("tcdSockCount") && !defaultValues.isNull("tcdSockCount")) {
                                                    String tcdSockCount = defaultValues.getString("tcdSockCount");
                                                    prefs.putInt(AppConstants.tcdSockIncKey, Integer.parseInt(tcdSockCount));
                                                }
                                                if (defaultValues.has("tcpSockInc") && !defaultValues.isNull("tcpSockInc")) {
                                                    String tcpSockInc = defaultValues.getString("tcpSockInc");
                                                    prefs.putInt(AppConstants.tcpSockIncKey, Integer.parseInt(tcpSockInc));
                                                }
                                                if (defaultValues.has("spPortCount") && !defaultValues.isNull("spPortCount")) {
                                                    String spPortCount = defaultValues.getString("spPortCount");
                                                    prefs.putInt(AppConstants.omsUdpSpCountKey, Integer.parseInt(spPortCount));
                                                }
                                                if (defaultValues.has("tcpPortCount") && !defaultValues.isNull("tcpPortCount")) {
                                                    String tcpPortCount = defaultValues.getString("tcpPortCount");
                                                    prefs.putInt(AppConstants.omsTcpCountKey, Integer.parseInt(tcpPortCount));
                                                }
                                                if (defaultValues.has("udpPortCount") && !defaultValues.isNull("udpPortCount")) {
                                                    String udpPortCount = defaultValues.getString("udpPortCount");
                                                    prefs.putInt(AppConstants.omsUdpCountKey, Integer.parseInt(udpPortCount));
                                                }
                                                // Committing here keeps these settings even if the
                                                // "and" block below fails, since that block has its
                                                // own catch.
                                                prefs.commit();
                                                try {
                                                    // The nested "and" object overrides values written
                                                    // above using short keys. vd and st accept only "1"
                                                    // or "0" and leave the flag as it was for any other
                                                    // text. uptime and tptime use the same two-part
                                                    // format as values and tcpptime, and tsc, tpc, spc
                                                    // and upc fill the same int keys as the longer
                                                    // names. A failure here is swallowed and still
                                                    // reaches the commit and registerSip.
                                                    if (defaultValues.has("and") && !defaultValues.isNull("and")) {
                                                        JSONObject andObject = defaultValues.getJSONObject("and");
                                                        if (andObject.has("vd") && !andObject.isNull("vd")) {
                                                            if (andObject.getString("vd").equals("1"))
                                                                prefs.putBoolean(AppConstants.vadFromOmsKey, true);
                                                            else if (andObject.getString("vd").equals("0"))
                                                                prefs.putBoolean(AppConstants.vadFromOmsKey, false);
                                                        }
                                                        if (andObject.has("st") && !andObject.isNull("st")) {
                                                            if (andObject.getString("st").equals("1"))
                                                                prefs.putBoolean(AppConstants.stunFromOmsKey, true);
                                                            else if (andObject.getString("st").equals("0"))
                                                                prefs.putBoolean(AppConstants.stunFromOmsKey, false);
                                                        }
                                                        if (andObject.has("uptime") && !andObject.isNull("uptime")) {
                                                            String uport = andObject.getString("uptime").split(",")[0];
                                                            String tport = andObject.getString("uptime").split(",")[1];
                                                            prefs.putString(AppConstants.protocolVersionAlt, uport + "," + tport);
                                                        }
                                                        if (andObject.has("tptime") && !andObject.isNull("tptime")) {
                                                            String tcpptime = andObject.getString("tptime").split(",")[0];
                                                            String httptime = andObject.getString("tptime").split(",")[1];
                                                            prefs.putInt(AppConstants.tcpPingTimeKey, Integer.parseInt(tcpptime));
                                                            prefs.putInt(AppConstants.spmHttpPingTimeKey, Integer.parseInt(httptime));
                                                        }
                                                        if (andObject.has("tsc") && !andObject.isNull("tsc")) {
                                                            String tcdSockCount = andObject.getString("tsc");
                                                            prefs.putInt(AppConstants.tcdSockIncKey, Integer.parseInt(tcdSockCount));
                                                        }
                                                        if (andObject.has("tpc") && !andObject.isNull("tpc")) {
                                                            String tcpPortCount = andObject.getString("tpc");
                                                            prefs.putInt(AppConstants.omsTcpCountKey, Integer.parseInt(tcpPortCount));
                                                        }
                                                        if (andObject.has("spc") && !andObject.isNull("spc")) {
                                                            String spPortCount = andObject.getString("spc");
                                                            prefs.putInt(AppConstants.omsUdpSpCountKey, Integer.parseInt(spPortCount));
                                                        }
                                                        if (andObject.has("upc") && !andObject.isNull("upc")) {
                                                            String udpPortCount = andObject.getString("upc");
                                                            prefs.putInt(AppConstants.omsUdpCountKey, Integer.parseInt(udpPortCount));
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                                // The second commit stores the overrides, and
                                                // registerSip then re-registers with the settings
                                                // just saved.
                                                prefs.commit();
                                                registerSip();
                                            } catch (Exception je) {
                                            }

                                        }
                                    } catch (Exception je) {
                                    }
                                }
                                // Activity.runOnUiThread runs its body at once when already on the
                                // UI thread, so these nested posts execute in place. The screen
                                // closes here only when requestSettings has created a progress
                                // dialog on the instance; otherwise it stays open after the reply
                                // is stored.
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {


                                        if (instance.progressDialog != null) {
                                            instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    instance.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }

                                    }
                                });

                                break;
                            // Invalid service code: when a progress dialog exists it is dismissed
                            // and the screen closes, and the error is shown on the main screen
                            // either way.
                            case 3001:
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (instance.progressDialog != null) {
                                            instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    instance.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                        }

                                        SipUtils.showErrorDialog(MainActivity.instance, "Invalid Service Code !");
                                    }
                                });
                                break;
                            // Service unreachable: the progress dialog is dismissed, auto-login is
                            // switched off through prefsEditor and the screen closes. Then a fresh
                            // settings fetch is attempted with MainActivity.appContext, any
                            // failure of that fetch is ignored, and the error is shown on the main
                            // screen.
                            case 3002:
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                prefsEditor.putBoolean(AppConstants.autoLoginKey, false);
                                                prefsEditor.commit();
                                                finish();
                                            }
                                        });
                                        try {
                                            SipUtils.fetchServerSettings(MainActivity.appContext);
                                        } catch (Exception e) {

                                        }

                                        SipUtils.showErrorDialog(MainActivity.instance, "Service Unreachable !.");

                                    }
                                });

                                break;
                        }

                    }
                }
            });
        }
    };

    /**
     * Full-string check for padded Base64: zero or more groups of four alphabet characters, then
     * one final group of four characters, three plus "=", or two plus "==". "QUJD" and "QUI="
     * match; "QU" and the empty string do not, because the final group is required and the length
     * must be a multiple of four. The pattern is compiled on every call.
     */
    public static boolean isBase64(String i) {
        Pattern p = Pattern.compile("([A-Za-z0-9+/]{4})*" + "([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)");
        Matcher m = p.matcher(i);
        return m.matches();
    }

    /**
     * Rewrites a trimmed "Connected" to "Call Connected" and, for that status, starts the call
     * timer, takes the Wi-Fi lock and starts compatHelper, ignoring failures of the last two. A
     * null or blank status leaves the label untouched. The label is looked up through instance, so
     * it updates the registered screen.
     */
    private void showCallStatus(String status) {
        if (status != null && status.trim().equals("Connected")) {
            status = "Call Connected";
            startCallTimer();

            try {

                SipUtils.acquireWifiLock(MainActivity.appContext);
                compatHelper.start();
            } catch (Exception e) {
            }
        }
        if (status == null || status.trim().equals("")) {
            return;
        }
        TextView statusView = instance.findViewById(R.id.call_status);
        statusView.setText(status);
    }

    /**
     * A RemoteException closes the call screen, since no call was placed.
     */
    private static void sendDialedNumber(String number) {
        try {
            AppSettingsActivity.networkClient.makeCall(number);
        } catch (RemoteException e) {
            instance.finish();
        }
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };

    /**
     * Looks the number up through ContactsContract.PhoneLookup and, when the first match has a
     * photo URI, decodes it with MediaStore into contactImage. No match or no photo leaves the
     * image as it was, and failures, including a null cursor, are caught and printed. The work
     * runs on the UI thread.
     */
    private void loadContactPhoto(final String phoneNumber) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    Cursor c = cr.query(
                            Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                            new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
                    if (c.moveToFirst()) {
                        String photoUri = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                        try {
                            if (photoUri != null && !photoUri.equals(""))
                                contactImage.setImageBitmap(MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoUri)));
                        } catch (Exception e) {
                        }
                    }
                    c.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays a 100 ms tone for the key and inserts the key at the caret. "#" and "*" use
     * TONE_DTMF_P and TONE_DTMF_S, digits map to TONE_DTMF_0 plus the digit, and "+" is inserted
     * without a tone. Any other non-digit text would fail Integer.parseInt; numberOnClick passes
     * only 0-9, "*" and "#".
     */
    private void insertDigit(String digit) {
        String dialPadNumber = numberInput.getText().toString();
        cursorPosition = numberInput.getSelectionStart();
        if (digit.equals("#")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
        } else if (digit.equals("*")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
        } else {
            if (!digit.equals("+")) {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + Integer.parseInt(digit), 100);
            }
        }
        // Worked example: text "123" with the caret at 1 and digit "9" gives "1" + "9" + "23" =
        // "1923", and the caret moves to 2, just after the new digit.
        String firstPart = dialPadNumber.substring(0, cursorPosition);
        firstPart = firstPart + digit;
        // For the ASCII keypad characters the byte count equals the character count, so this takes
        // everything from the caret to the end.
        String secondPart = dialPadNumber.substring(cursorPosition, dialPadNumber.getBytes().length);
        firstPart = firstPart + secondPart;
        cursorPosition++;
        numberInput.setText(firstPart);
        numberInput.setSelection(cursorPosition);
    }

    /**
     * The name lookup and frequency update run only for a non-empty number. A stored frequency of
     * -1 means the number is unknown and adds a new contact row; otherwise the frequency rises by
     * one and is capped at 5, so 4 becomes 5 and 5 stays 5. Database errors are ignored, and
     * sendDialedNumber runs after the block in every case.
     */
    private void showCallerAndDial() {
        if (!phoneNumber.equals("") || phoneNumber.length() > 0) {
            callerName = SipUtils.contactName(getApplicationContext(), phoneNumber);
            callerNameView.setText(callerName);
            loadContactPhoto(phoneNumber);

            try {
                int frequency = callLogDb.getFrequency(phoneNumber);
                if (frequency == -1)
                    callLogDb.addContact(phoneNumber, callerName);
                else {
                    if (frequency < 5) {
                        frequency = frequency + 1;
                    } else {
                        frequency = 5;
                    }
                    callLogDb.updateFrequency(phoneNumber, callerName, frequency);
                }
            } catch (Exception e) {
            }
        }
        sendDialedNumber(phoneNumber);
    }

    /**
     * Re-reads the timer view, sets its base to the current elapsed realtime and starts it, so
     * each "Connected" status counts from zero again. It also starts the proximity service if it
     * is not yet running.
     */
    private void startCallTimer() {
        callTimer = instance.findViewById(R.id.call_Timer);
        instance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                    if (!proximityStarted) {
                        ProximityServiceControl.startProximityService(instance.getApplicationContext());
                        proximityStarted = true;
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Clears mute on the remote call; a RemoteException is ignored, and the caller has already
     * reset micMuted.
     */
    private static void unmuteMicrophone() {
        try {
            AppSettingsActivity.networkClient.setMute(false);
        } catch (RemoteException e) {
        }
    }

    /**
     * Resets AppSettingsActivity.counter, shows a non-cancelable progress dialog on instance, and
     * resolves the outbound server on a new thread. On the success path the dialog stays up while
     * redialAfterDelay is scheduled. It is dismissed here only when the reply is valid JSON
     * without a usable host; the callDnsSig error path and statuses 3000 to 3002 in the receiver
     * also dismiss it.
     */
    public final void requestSettings(String message) {
        AppSettingsActivity.counter = 0;

        instance.progressDialog = SipUtils.createProgressDialog(this);
        instance.progressDialog.setMessage(message);
        instance.progressDialog.setCancelable(false);
        instance.progressDialog.show();
        Thread resolverThread = new Thread(new Runnable() {
            // Parsed reply, held on the Runnable; only its first element is used.
            JSONArray json = new JSONArray();

            public void run() {
                try {
                    // The sequence number rises once per request, and the same value is passed to
                    // buildEncodedPacket on the fallback path.
                    DnsHelper.txnSeq++;
                    String resp = DnsHelper.resolveViaDoh(instance, AppSettingsActivity.opValuePrefix, "", 0);
                    // A reply that is not valid JSON is replaced with ["exception"], so invalid
                    // replies and replies that report an exception both take the fallback below. A
                    // valid reply containing the text "exception" anywhere takes it too.
                    if (!SipUtils.isValidJson(resp)) {
                        resp = "[\"exception\"]";
                    }
                    if (resp.contains("exception")) {
                        try {

                            // Fallback: an encoded request is built from the operator prefix, the
                            // current resolution step and the sequence number. It is sent through
                            // networkClient.sendFetch to one entry taken from a stored list.
                            String packet = DnsHelper.buildEncodedPacket(AppSettingsActivity.opValuePrefix, CallLandingActivity.this.getApplicationContext(), AppConstants.appState.step, 2, DnsHelper.txnSeq);
                            String ip = "203.0.113.1:124";
                            try {
                                // on a decoding failure the stored value itself is used as the address
                                ip = AppConstants.appContext.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_SM_FETCH_OUT", "{-32,44,84,-98,-48,-41,-128,-73,-95,-101,46,-70,0,35,35,29,23,50,-18,35,32,68,51,41,29,84,-50,-73,-105,53,47,-78,94,16,-75,24,-32,-58,-102,-74,-92,30,53,107,-112,-114,112,33,-110,-36,27,13,34,-97,42,-107,-99,76,44,-64,86,68,94,52}".trim());
                                ip = DnsHelper.decodeIncoming(DnsHelper.parseByteArrayString(ip), AppConstants.appContext);
                                // The decoded list is comma separated. A single entry is used as
                                // it is; with several, the entry at SipUtils.randomInRange(0, size
                                // - 1) is picked and all its spaces are removed, so "a, b" yields
                                // either "a" or "b".
                                ArrayList<String> ipArray = new ArrayList<>(Arrays.asList(ip.split(",")));
                                if (ipArray.size() == 1) {
                                    ip = ipArray.get(0);
                                } else {
                                    int randomNum = SipUtils.randomInRange(0, ipArray.size() - 1);
                                    ip = ipArray.get(randomNum).trim().replace(" ", "");
                                }
                            } catch (Exception e) {
                            }
                            // Only RemoteException is caught around the send.
                            AppSettingsActivity.networkClient.sendFetch(ip, packet);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        json = new JSONArray(resp.trim());
                        // Success needs a non-empty array whose first element, once trimmed,
                        // matches hostPortPattern; that element becomes AppConstants.outboundHost.
                        if (json.length() > 0 && SipUtils.hostPortPattern.matcher(json.get(0).toString().trim()).matches()) {
                            if (json.length() > 0) {
                                try {
                                    Matcher isValid = SipUtils.hostPortPattern.matcher(json.get(0).toString().trim());
                                    if (isValid.matches()) {
                                        AppConstants.outboundHost = json.get(0).toString().trim();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The 1 ms post plus the 2000 ms delay inside redialAfterDelay
                                    // means the connect runs about two seconds after the reply.
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            redialAfterDelay();
                                        }
                                    }, 1);
                                }
                            });
                            return;
                        }

                        // Valid JSON without a usable first element, such as [] or ["x"], only
                        // closes the dialog, and the screen stays open.
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        );
        resolverThread.start();
    }

    /**
     * Rebuilds the SIP registration from stored preferences. networkClient is reset and
     * reinitialised, and the credentials, operator code and hosts are read from user_acc_pref.
     * opValuePrefix is set to the stored code for later resolution and redial calls, and the
     * registration-failed state is cleared before register is called. Only RemoteException is
     * caught here; onCreate calls this from a background thread.
     */
    public final void registerSip() {
        try {
            AppSettingsActivity.networkClient.reset();
            AppSettingsActivity.networkClient.reinitialize();
            SharedPreferences sharedpreferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
            String username = sharedpreferences.getString("PREF_USER_NAME", "testacc");
            String password = sharedpreferences.getString("PREF_USER_PASSWORD", "password@1");
            String opcode = sharedpreferences.getString("PREF_OPCODE", "201786");
            String outbound = sharedpreferences.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
            String sipHost = sharedpreferences.getString("PREF_SIP_HOST", "203.0.113.11");
            AppSettingsActivity.opValuePrefix = opcode;

            SipUtils.clearRegistrationFailed();

            String operator = SipUtils.getSimOperatorCode(instance);
            String dataType = SipUtils.networkType(MainActivity.instance);
            String networkKind;
            // Mobile data on one of the two listed operator codes registers as "etdata", and other
            // mobile data as "dudata". A non-wifi network on a listed code is also "etdata", and
            // everything else is "wifi". registeredNetwork records the choice, and onCreate compares
            // it on the next call.
            if ((dataType.equals(AppConstants.mobileNetworkTypeName)) && (!operator.equals("42402") && !operator.equals("405869"))) {
                outbound = sharedpreferences.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                AppConstants.registeredNetwork = "mobileData";
                networkKind = "dudata";
            } else if ((dataType.equals(AppConstants.mobileNetworkTypeName)) && (operator.equals("42402") || operator.equals("405869"))) {
                outbound = sharedpreferences.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                AppConstants.registeredNetwork = "mobileData";
                networkKind = "etdata";
            } else if (!dataType.equals("wifi") && (operator.equals("42402") || operator.equals("405869"))) {
                AppConstants.registeredNetwork = "mobileData";
                networkKind = "etdata";
            } else {
                AppConstants.registeredNetwork = "REG_WIFI";
                networkKind = "wifi";
            }
            String transport = SipUtils.getTransport(networkKind);
            // The stored outbound host is in the encoded form written by the 3000 status handler
            // and is decoded here before registering; sipHost is passed as stored.
            String decodedOutbound = DnsHelper.decodeIncoming(DnsHelper.parseByteArrayString(outbound), MainActivity.appContext);
            AppSettingsActivity.networkClient.register(username, password, opcode, "", decodedOutbound, sipHost, "5", transport, dataType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies AppConstants.outboundHost now, so a change made during the wait does not affect this
     * connect. After 2000 ms on the main thread it calls connectOutbound with every space removed
     * from the host and from opValuePrefix, so " host : 5060 " becomes "host:5060".
     */
    public final void redialAfterDelay() {
        final String outboundHost = AppConstants.outboundHost;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // new Handler() binds to the looper of the current thread, which is the main
                // thread here because of runOnUiThread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppSettingsActivity.networkClient.connectOutbound(outboundHost.trim().replace(" ", ""), AppSettingsActivity.opValuePrefix.replace(" ", ""));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Ignores taps once the field holds 40 characters. Each accepted tap blinks the button (100 ms
     * fade out, then reversed once) and maps the button id to its keypad character; an unknown id
     * returns after the blink without inserting anything.
     */
    public void numberOnClick(View view) {
        if ((numberInput).getText().toString().length() >= 40)
            return;
        AlphaAnimation clickAnimation = new AlphaAnimation(1.0f, 0.0f);
        clickAnimation.setDuration(100);
        clickAnimation.setInterpolator(new LinearInterpolator());
        clickAnimation.setBackgroundColor(getResources().getColor(android.R.color.white));
        clickAnimation.setRepeatCount(1);
        clickAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(clickAnimation);
        String numpress = "";
        switch (view.getId()) {
            case R.id.num_one:
                numpress = "1";
                break;
            case R.id.num_two:
                numpress = "2";
                break;
            case R.id.num_three:
                numpress = "3";
                break;
            case R.id.num_four:
                numpress = "4";
                break;
            case R.id.num_five:
                numpress = "5";
                break;
            case R.id.num_six:
                numpress = "6";
                break;
            case R.id.num_seven:
                numpress = "7";
                break;
            case R.id.num_eight:
                numpress = "8";
                break;
            case R.id.num_nine:
                numpress = "9";
                break;
            case R.id.num_star:
                numpress = "*";
                break;
            case R.id.num_zero:
                numpress = "0";
                break;
            case R.id.num_hash:
                numpress = "#";
                insertDigit(numpress);
                return;
            default:
                return;
        }

        insertDigit(numpress);
    }

    /**
     * Left empty so that pressing back does not close the call screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Stores the AudioManager in AppSettingsActivity.audioManager, which onCallLoud and onCallEnd
     * also use. Without an active A2DP or SCO route a toast is shown and nothing changes.
     * Otherwise networkClient.toggleBluetooth is called and the flag and icon flip; an exception
     * from the toggle leaves both as they were.
     */
    public void onBluetooth(View view) {
        ImageButton button = findViewById(R.id.call_bluetooth);
        AppSettingsActivity.audioManager = (AudioManager) getSystemService(CallLandingActivity.AUDIO_SERVICE);
        if (!AppSettingsActivity.audioManager.isBluetoothA2dpOn() && !AppSettingsActivity.audioManager.isBluetoothScoOn()) {
            Toast.makeText(this, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (!bluetoothOn) {
                AppSettingsActivity.networkClient.toggleBluetooth();
                bluetoothOn = true;
                button.setImageResource(R.drawable.ic_bluetooth_on);
            } else {
                AppSettingsActivity.networkClient.toggleBluetooth();
                bluetoothOn = false;
                button.setImageResource(R.drawable.ic_bluetooth);
            }
        } catch (Exception se) {
        }
    }

    /**
     * Teardown order: the connected flag is cleared, the dialog closed, and speaker, mute and
     * Bluetooth switched back if they were on, before the proximity service stops and
     * networkClient hangs up. bluetoothOn can only be true after onBluetooth stored
     * AppSettingsActivity.audioManager, so the SCO calls here have a manager to use.
     */
    public void onCallEnd(View view) {
        AppSettingsActivity.isConnected = false;
        if (dialog != null)
            dialog.dismiss();
        if (speakerOn) {
            speakerOn = false;
            try {
                AppSettingsActivity.networkClient.setSpeaker(false);
            } catch (RemoteException e) {
            }
        }
        if (micMuted) {
            micMuted = false;
            unmuteMicrophone();
        }
        if (bluetoothOn) {
            bluetoothOn = false;
            AppSettingsActivity.audioManager.setBluetoothScoOn(false);
            AppSettingsActivity.audioManager.stopBluetoothSco();
        }
        try {
            ProximityServiceControl.stopProximityService(instance.getApplicationContext());
            AppSettingsActivity.networkClient.hangup();
            if (!finishOnEnd)
                finish();
        } catch (RemoteException e) {
        }
        // Runs even when hangup throws, so the screen closes in every case.
        instance.finish();

    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing the level. The speaker
     * then toggles through networkClient; a RemoteException is ignored, and the flag and icon
     * still change.
     */
    public void onCallLoud(View view) {
        ImageButton button = findViewById(R.id.call_loud);
        AppSettingsActivity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        if (!speakerOn) {
            speakerOn = true;
            try {
                AppSettingsActivity.networkClient.setSpeaker(true);
            } catch (RemoteException e) {
            }
            button.setImageResource(R.drawable.ic_speaker);
        } else {
            speakerOn = false;
            try {
                AppSettingsActivity.networkClient.setSpeaker(false);
            } catch (RemoteException e) {
            }
            button.setImageResource(R.drawable.ic_speaker_normal);
        }
    }

    /**
     * Toggles the microphone through networkClient and swaps the icon. The flag changes before the
     * remote call, so a failed call still flips the flag and icon.
     */
    public void onCallmute(View view) {
        ImageButton button = findViewById(R.id.call_mute);
        if (!micMuted) {
            micMuted = true;
            try {
                AppSettingsActivity.networkClient.setMute(true);
            } catch (RemoteException e) {
            }
            button.setImageResource(R.drawable.ic_mic_disable);
            try {
                AppSettingsActivity.networkClient.setMute(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            micMuted = false;
            unmuteMicrophone();
            button.setImageResource(R.drawable.ic_mic);
            try {
                AppSettingsActivity.networkClient.setMute(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setup order matters: instance is set before anything reads it, the shared dialed number is
     * consumed and cleared, and the wake lock is taken. The broadcast receiver is registered
     * before the dial or re-registration starts, so their signals reach it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incall);
        instance = this;

        // Every run of non-alphanumeric characters is dropped: "+44 20-7946" becomes "44207946".
        // Clearing the shared field means a later onCreate without a new dial sees an empty
        // number.
        phoneNumber = AppSettingsActivity.dialedNumber.replaceAll("[^a-zA-Z0-9]+", "");
        AppSettingsActivity.dialedNumber = "";

        prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        prefsEditor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();

        opcode = prefs.getString("PREF_OPCODE", null);
        if (CallCompat.isSupported(5)) {
            compatHelper = new CallCompatModern();
        } else {
            compatHelper = new CallCompatLegacy();
        }
        compatHelper.init(this);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(wakeLockFlags, "SipService");
        // With reference counting off, the two acquire calls below amount to one hold, and a
        // single release in onDestroy or onSensorChanged frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        wakeLock.acquire();

        // finish() only schedules the close; onCreate continues through the rest of its body,
        // including the receiver registration and the network check.
        if (phoneNumber.equals(""))
            instance.finish();


        // When registrationFailed is true, the status text is shown on the main screen and this call
        // screen closes.
        if (AppSettingsActivity.registrationFailed) {
            SipUtils.showErrorDialog(MainActivity.instance, AppSettingsActivity.statusText);
            instance.finish();
        }

        // Registered as not exported, so other apps cannot send to this receiver; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, inCallReceiver, new IntentFilter("com.iqdialer.app.callinreceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
        AppSettingsActivity.volumeControlStream = getVolumeControlStream();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
            }
        }
        // Marks a call as in progress for the rest of the app until onCallEnd or onDestroy clears
        // it.
        AppSettingsActivity.isConnected = true;

        callLogDb = new CallLogHelper(this);

        contactImage = findViewById(R.id.contact_image);
        callerNameView = findViewById(R.id.caller_name);
        callerNumberView = findViewById(R.id.caller_number);
        callTimer = findViewById(R.id.call_Timer);

        callerNumberView.setText(phoneNumber);

        keypadLayout = findViewById(R.id.Num_layout);
        numberInput = findViewById(R.id.dailedNumber);
        // Tone generator on the DTMF stream at maximum volume for keypad feedback; onDestroy
        // releases it.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

        // When the SIM operator code equals AppConstants.noNetworkCode, the dial goes ahead if the
        // current network type matches AppConstants.registeredNetwork, or if it is Wi-Fi and the
        // last registration was not "mobileData". Every other case re-registers and closes the
        // screen so the user calls again. Example: registered as "mobileData" and now on "wifi"
        // re-registers; registered as "REG_WIFI" and now on "wifi" dials.
        if (!AppSettingsActivity.registrationFailed) {
            proximityStarted = false;
            String neType = null;
            String code = null;
            // If either lookup throws, code stays null, the equals test below is false, and the
            // re-registration path runs.
            try {
                neType = SipUtils.networkType(MainActivity.appContext);
                code = SipUtils.getSimOperatorCode(MainActivity.appContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (AppConstants.noNetworkCode.equals(code)) {
                if (neType.equals(AppConstants.registeredNetwork)) {
                    showCallerAndDial();
                } else if ((neType.equals("wifi")) && !"mobileData".equals(AppConstants.registeredNetwork)) {
                    showCallerAndDial();
                } else {
                    showCallStatus("ReRegistering...");
                    final ProgressDialog dialog = new ProgressDialog(instance);
                    dialog.setMessage("Network Change Identified ...Call Again");
                    dialog.show();
                    // registerSip runs off the UI thread. After a 2 second sleep the dialog is
                    // dismissed and the screen closed, and any exception is printed.
                    new Thread() {
                        public void run() {
                            try {
                                registerSip();
                                sleep(2000);
                                dialog.dismiss();
                                finish();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                            .start();
                }
            } else {
                showCallStatus("ReRegistering...");
                final ProgressDialog dialog = new ProgressDialog(instance);
                dialog.setMessage("Network Change Identified ...Call Again");
                dialog.show();
                new Thread() {
                    public void run() {
                        try {
                            registerSip();
                            sleep(2000);
                            dialog.dismiss();
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
                        .start();
            }
        }
    }

    /**
     * Teardown order: the call is released, the wake lock and tone generator are freed,
     * compatHelper is stopped, the sensor listener removed and the receiver unregistered. Only
     * then are the call-log row written and the balance and list refreshes run. Failures in the
     * later steps are swallowed, so the remaining steps and super.onDestroy still run.
     */
    @Override
    public void onDestroy() {
        proximityStarted = false;
        try {
            AppSettingsActivity.networkClient.releaseCall();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        wakeLock.release();
        toneGenerator.release();
        try {
            compatHelper.stop();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        try {
            this.unregisterReceiver(inCallReceiver);
        } catch (Exception e) {
        }

        try {
            // A log row is written only when showCallerAndDial set a non-empty callerName and the
            // number label is not empty.
            if (!callerName.equals("") && !"".equals(callerName)) {

                if (!instance.callerNumberView.getText().toString().equals(null) && !"".equals(instance.callerNumberView.getText().toString())) {

                    CallLogHelper logDb = this.callLogDb;
                    String number = instance.callerNumberView.getText().toString();
                    String totalTime = callTimer.getText().toString();
                    if (!"".equals(number)) {
                        ContentValues values = new ContentValues();
                        // The row records the displayed number, the end time in epoch
                        // milliseconds, the timer text such as "02:15" as the duration, and "1" as
                        // the call type.
                        values.put("contact_id", number);
                        values.put("time", Long.valueOf(System.currentTimeMillis()));
                        values.put("totalTime", totalTime == null ? "0:00" : totalTime);
                        values.put("typeOfCall", "1");
                        // The helper is opened for this one insert, and its database is closed
                        // right after.
                        logDb.open();
                        logDb.insert("child_contacts_log", values);
                        logDb.database.close();
                    }
                }
            }
        } catch (Exception e) {
        }

        AppSettingsActivity.isConnected = false;
        try {

            // A timer still reading "00:00" skips the balance refresh; any other reading asks
            // MainActivity to update the balance.
            if (!callTimer.getText().toString().trim().equals("00:00"))
                MainActivity.updateBalance("");
            new DialpadFragment().refresh();
            new CallHistoryFragment().refresh();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Slides the keypad down by its own height over 500 ms, hides it and restores the keypad icon,
     * the same as the hide branch of onKeyPad.
     */
    public void onHideKeyPad(View view) {
        ImageButton button = findViewById(R.id.call_keypad);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
        animation.setDuration(500);
        keypadLayout.startAnimation(animation);
        keypadLayout.setVisibility(View.INVISIBLE);
        keypadVisible = false;
        button.setImageResource(R.drawable.ic_keypad);
    }

    /**
     * While networkClient reports a call in progress, back and home key presses return false
     * without calling super, so the default back handling is not started. A RemoteException falls
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK && AppSettingsActivity.networkClient.isInCall()) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_HOME && AppSettingsActivity.networkClient.isInCall()) {
                return false;
            }
        } catch (RemoteException e) {
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the keypad. Showing it makes it visible and slides it up from one keypad height
     * below; hiding it slides it down by the same height and then hides it. Both take 500 ms and
     * swap the keypad icon.
     */
    public void onKeyPad(View view) {
        ImageButton button = findViewById(R.id.call_keypad);
        if (!keypadVisible) {
            keypadLayout.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, keypadLayout.getHeight(), 0);
            animation.setDuration(500);
            keypadLayout.startAnimation(animation);
            keypadVisible = true;
            button.setImageResource(R.drawable.ic_keypad_on);
        } else {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
            animation.setDuration(500);
            keypadLayout.startAnimation(animation);
            keypadLayout.setVisibility(View.INVISIBLE);
            keypadVisible = false;
            button.setImageResource(R.drawable.ic_keypad);
        }
    }

    /**
     * An intent from the notification starts StartActivity only when no call screen instance is
     * recorded; otherwise only the default handling runs.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            if (intent.getBooleanExtra("fromNotification", false)) {
                if (CallLandingActivity.instance == null) {
                    startActivity(new Intent(this, StartActivity.class));
                }
            }
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    /**
     * Handles request code 106 only. The map starts with BLUETOOTH marked granted and is then
     * overwritten with the real results, so a result set without BLUETOOTH counts as granted and
     * nothing is shown. A denial shows a rationale dialog whose OK button asks again if the
     * permission is still missing, or, when no rationale is due, a toast pointing to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 106) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            if (grantResults.length > 0) {
                // The framework returns permissions and grantResults in matching order and length,
                // so index i pairs each name with its result.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH)) {
                        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        int readState = ContextCompat.checkSelfPermission(CallLandingActivity.this, Manifest.permission.BLUETOOTH);
                                        List<String> listPermissionsNeeded = new ArrayList<>();
                                        if (readState != PackageManager.PERMISSION_GRANTED)
                                            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
                                        if (!listPermissionsNeeded.isEmpty()) {
                                            ActivityCompat.requestPermissions(CallLandingActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 106);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("BLUETOOTH Permission required for this app")
                                .setPositiveButton("OK", alertListener)
                                .setNegativeButton("Cancel", alertListener)
                                .create()
                                .show();
                    } else {
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * A reading of exactly 0 acquires the wake lock if it is not held; any other reading, such as
     * 5.0, releases it if held.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] == 0) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSettingsPad(View view) {
    }
}
