/*
 * Holds process-wide mutable state and preference key names as public static fields that other
 * classes read and write directly. For example, DialerActivity stores the dialed number here and
 * DebugInfo checks the logging flag. The activity itself only forwards onCreate to its superclass
 * and sets no layout. None of the fields are final, so any class can reassign even the key
 * strings, and every reader sees the latest assignment.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallHistoryFragment;

/**
 * Preference keys and shared state kept in static fields.
 */

public final class AppSettingsActivity extends Activity {
    public static AudioManager audioManager;
    public static boolean registrationFailed = false;
    public static boolean isConnected = false;
    public static int status = 0;
    public static boolean isCallActive = false;
    public static int maxRetries = 3;
    public static boolean contactPicked = false;
    public static View dialpadView = null;
    public static String statusText = "";
    /**
     * Read by DebugInfo.toString, which prints its field values only while this is true.
     */
    public static boolean loggingEnabled = true;
    public static String userHostKey = "user_host";
    public static String opcodeKey = "opcode";
    public static String preferenceName = "userName_preference";
    public static String passwordKey = "userName_password";
    public static String autoLoginKey = "user_autologin";
    public static String actionBarColorKey = "actionbar_color";
    public static String versionPrefix = "IQDialer V";
    public static String defaultPrefix = "890";
    public static String opValuePrefix = "op_val_";
    public static String dialpadColorKey = "dialpad_color";
    public static String callButtonColorKey = "callbutton_color";
    public static String menuColorKey = "menu_color";
    public static RemoteDialer networkClient = null;
    public static CallHistoryFragment callManager = null;
    public static String supportEmail = "support@mail.example";
    public static int counter = 0;
    public static int volumeControlStream;
    /**
     * Set by DialerActivity.onNumberEntered before it decides whether to open the call screen;
     * starts empty.
     */
    public static String dialedNumber = "";

    protected final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);


    }
}
