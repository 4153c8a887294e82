/*
 * Hosts the tabbed main screen and drives SIP registration. onCreate keeps the activity and
 * application context in static fields, registers statusReceiver and binds SipService. When the
 * binder arrives, it becomes the shared networkClient and reconnect runs. reconnect reads the
 * saved account, picks a network kind from the connection and the SIM operator, and asks the
 * service to register. The service answers with broadcasts that statusReceiver turns into the
 * registration flag, the status text and the balance.
 */
package com.selsafen.sip.media.iqdialer.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.iqdialer.R;
import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.service.SipService;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.ui.generic.CustomViewPager;
import com.selsafen.sip.media.iqdialer.ui.generic.DialerActivity;
import com.selsafen.sip.media.iqdialer.ui.generic.PagerSlidingTabStrip;
import com.selsafen.sip.media.iqdialer.ui.pager.MainPagerAdapter;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

/**
 * Main screen after login: contacts, dial pad and history tabs, the balance line, and the bound
 * SipService that registers the account and reports the registration status.
 */
public class MainActivity extends DialerActivity {
    /**
     * Set in onCreate; updateBalance and reconnect return at once while it is null.
     */
    public static MainActivity instance = null;
    public static Context appContext;
    public static CustomViewPager viewPager;
    TextView balanceText;
    ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        appContext = getApplicationContext();
        AppSettingsActivity.audioManager = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        balanceText = findViewById(R.id.balanceTxt);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // Opens on the second page (index 1), not the first.
        viewPager.setCurrentItem(1);
        ((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(viewPager);

        // Not exported, so only broadcasts from this app reach statusReceiver. It is registered
        // before the bind, so it is in place when onServiceConnected starts the first
        // registration.
        ContextCompat.registerReceiver(this, statusReceiver, new IntentFilter("com.iqdialer.app.loginrecv"), ContextCompat.RECEIVER_NOT_EXPORTED);
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Every connection of the service, including one after a disconnect, stores the
                // new interface and registers again.
                AppSettingsActivity.networkClient = RemoteDialer.RemoteDialerStub.asInterface(service);
                reconnect();
            }

            public void onServiceDisconnected(ComponentName className) {
                // Clearing it makes reconnect return early until the service connects again.
                AppSettingsActivity.networkClient = null;
            }
        };
        bindService(new Intent(this, SipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        // Any exception from unbinding is dropped so that super.onDestroy still runs.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** The settings, device info and privacy policy screens; the pages' own entries go on to them. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = id == R.id.action_preferences ? SettingsPreferenceActivity.class
                : id == R.id.action_device_info ? deviceInfo.class
                : id == R.id.action_privacy_policy ? privacypolicyActivity.class : null;
        if (screen == null)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, screen));
        return true;
    }

    /**
     * Registration replies from the service: 3010 is registered (with the balance, if any); any
     * other status sets registrationFailed, the app's "registration failed" flag (DialpadFragment's
     * disconnect icon, CallLandingActivity's refusal). 4000 carries only a balance.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only serviceSignalType (4) messages are handled here; a message without the extra
            // reads as -1 and is ignored.
            if (intent.getIntExtra("Signal_type", -1) != AppConstants.serviceSignalType)
                return;
            int status = intent.getIntExtra("sig_status", -1);
            // A 4000 message changes only the balance; the flag and status text stay as they were.
            if (status == 4000) {
                updateBalance(intent.getStringExtra("balance"));
                return;
            }
            // For example, 3010 clears the flag, while any other code, or -1 when sig_status is
            // missing, sets it.
            AppSettingsActivity.registrationFailed = status != 3010;
            String reason = intent.getStringExtra("sig_reason");
            AppSettingsActivity.statusText = reason == null ? "" : reason;
            if (status == 3010)
                updateBalance(intent.getStringExtra("balance"));
            // Every registration reply ends by handing the status text to numberListener, the same
            // call reconnect uses to show "Connecting...".
            numberListener.onNumberEntered(AppSettingsActivity.statusText);
        }
    };

    /** Shows a balance; an empty one (the call screen's refresh request) leaves the shown balance as it is. */
    public static void updateBalance(final String balance) {
        if (instance == null || balance == null || balance.isEmpty())
            return;
        // The text view is touched only on the UI thread, whichever thread calls this.
        instance.runOnUiThread(new Runnable() {
            public void run() {
                instance.balanceText.setText(balance);
            }
        });
    }

    public static void showExitDialog() {
        new AlertDialog.Builder(instance).setMessage("Do you want to exit ?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The service is stopped first, then finishAffinity closes this activity
                        // and those below it in the task.
                        instance.stopService(new Intent(instance, SipService.class));
                        instance.finishAffinity();
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * Registers again with the stored account, as CallLandingActivity.registerSip does.
     */
    public static void reconnect() {
        // Does nothing until both onCreate and onServiceConnected have run.
        if (instance == null || AppSettingsActivity.networkClient == null)
            return;
        AppSettingsActivity.registrationFailed = false;
        instance.numberListener.onNumberEntered("Connecting...");
        try {
            // The service is reset and reinitialized before register; if either call throws, the
            // catch below skips the registration.
            AppSettingsActivity.networkClient.reset();
            AppSettingsActivity.networkClient.reinitialize();
            SharedPreferences prefs = instance.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
            String username = prefs.getString("PREF_USER_NAME", "");
            String password = prefs.getString("PREF_USER_PASSWORD", "");
            String opcode = prefs.getString("PREF_OPCODE", "");
            String outbound = prefs.getString("PREF_OUTBOUND_HOST", "");
            String sipHost = prefs.getString("PREF_SIP_HOST", "");
            // The stored operator code becomes the shared opValuePrefix before registering.
            AppSettingsActivity.opValuePrefix = opcode;
            SipUtils.clearRegistrationFailed();

            String operator = SipUtils.getSimOperatorCode(instance);
            String dataType = SipUtils.networkType(instance);
            boolean listedOperator = operator.equals("42402") || operator.equals("405869");
            String networkKind;
            // A mobile connection always counts as mobile data. A listed operator also counts as
            // mobile on any connection that is not wifi, even "none". For example, "none" with
            // 42402 gives mobileData/etdata, wifi with 42402 gives REG_WIFI/wifi, and mobile with
            // another operator gives dudata.
            if (dataType.equals(AppConstants.mobileNetworkTypeName) || (!dataType.equals("wifi") && listedOperator)) {
                AppConstants.registeredNetwork = "mobileData";
                networkKind = listedOperator ? "etdata" : "dudata";
            } else {
                AppConstants.registeredNetwork = "REG_WIFI";
                networkKind = "wifi";
            }
            // The outbound host is stored as a "{b1,b2,...}" byte list. A stored value in any
            // other form makes parseByteArrayString throw, and then register is not called.
            String decodedOutbound = DnsHelper.decodeIncoming(DnsHelper.parseByteArrayString(outbound), appContext);
            // getTransport maps "wifi" to the stored wifi mode and both data kinds to the stored
            // data mode; the raw connection type goes as the last argument.
            AppSettingsActivity.networkClient.register(username, password, opcode, "", decodedOutbound, sipHost, "5", SipUtils.getTransport(networkKind), dataType);
        } catch (Exception e) {
            // A failure here is only logged, so "Connecting..." stays shown and registrationFailed
            // stays false.
            e.printStackTrace();
        }
    }
}
