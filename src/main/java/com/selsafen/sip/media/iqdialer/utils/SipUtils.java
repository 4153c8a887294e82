package com.selsafen.sip.media.iqdialer.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens, the service and the SIP code.
 */
public final class SipUtils {

	/** host:port, the host a name or an IPv4 address. */
	public static final Pattern hostPortPattern = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?:[0-9]{1,5}");

	private static final Random random = new Random();
	private static int port = 0;
	private static WifiManager.WifiLock wifiLock;

	public static boolean isValidJson(String text) {
		if (text == null)
			return false;
		try {
			new JSONObject(text);
			return true;
		} catch (Exception e) {
		}
		try {
			new JSONArray(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A number from min to max, both included. */
	public static int randomInRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/** The next even local port, starting at a random one and wrapping within 10000-59998. */
	public static synchronized int nextPort() {
		port = port == 0 || port >= 59998 ? 2 * randomInRange(5000, 29999) : port + 2;
		return port;
	}

	public static String networkType(Context ctx) {
		NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (ni == null)
			return "none";
		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
			return AppConstants.mobileNetworkTypeName;
		return ni.getTypeName().toLowerCase(Locale.US);
	}

	/** The SIM's MCC+MNC, "na" without one. */
	public static String getSimOperatorCode(Context ctx) {
		String op = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		return op == null || op.isEmpty() ? "na" : op;
	}

	/** The media mode the server settings gave for this network ("wifi" or a data kind). */
	public static String getTransport(String network) {
		SharedPreferences p = AppConstants.appContext.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
		return network.equals("wifi") ? p.getString(AppConstants.wifiModeKey, AppConstants.tcpSessionCode)
				: p.getString(AppConstants.dataModeKey, AppConstants.nnSessionCode);
	}

	/** A registration is about to start: clears the failed-registration flag. */
	public static void clearRegistrationFailed() {
		AppSettingsActivity.registrationFailed = false;
	}

	/** Until the new login's settings arrive, the next start does not log in by itself. */
	public static void onLoginSubmitted(Context ctx) {
		ctx.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit().putBoolean(AppConstants.autoLoginKey, false).commit();
	}

	/**
	 * Sends the settings query of the saved service code to a PREF_SM_FETCH_OUT address through
	 * the service, which answers with a sipDnsSig broadcast.
	 */
	public static void fetchServerSettings(final Context ctx) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences p = ctx.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
					String ip = p.getString("PREF_SM_FETCH_OUT", "").trim();
					if (ip.isEmpty() || AppSettingsActivity.networkClient == null)
						return;
					try {
						ip = DnsHelper.decodeIncoming(DnsHelper.parseByteArrayString(ip), ctx);
					} catch (Exception e) {
					}
					List<String> servers = new ArrayList<String>(Arrays.asList(ip.split(",")));
					ip = servers.get(randomInRange(0, servers.size() - 1)).trim().replace(" ", "");
					DnsHelper.txnSeq++;
					AppSettingsActivity.networkClient.sendFetch(ip, DnsHelper.buildEncodedPacket(p.getString("PREF_OPCODE", ""),
							ctx, AppConstants.appState.counter, 2, DnsHelper.txnSeq));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void acquireWifiLock(Context ctx) {
		if (wifiLock == null)
			wifiLock = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "iqdialer:call");
		if (!wifiLock.isHeld())
			wifiLock.acquire();
	}

	/** The contact's name for this number, or the number itself. */
	public static String contactName(Context ctx, String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor c = ctx.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
			if (c != null && c.moveToFirst())
				return c.getString(0);
		} catch (Exception e) {
		}
		return number;
	}

	public static void setLocaleUs(Activity activity) {
		Locale.setDefault(Locale.US);
		Configuration config = activity.getResources().getConfiguration();
		config.setLocale(Locale.US);
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}

	/** True if contacts, audio and phone state are granted; otherwise asks for them (request 106). */
	public static boolean requestPermissions(Context ctx, Activity activity) {
		List<String> missing = new ArrayList<String>();
		for (String perm : new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE })
			if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED)
				missing.add(perm);
		if (missing.isEmpty())
			return true;
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 106);
		return false;
	}

	public static ProgressDialog createProgressDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Please wait...");
		dialog.setIndeterminate(true);
		return dialog;
	}

	public static void showErrorDialog(Activity activity, String message) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).setPositiveButton("OK", null).show();
	}

	/** Offers the app's store page. */
	public static void showMarketDialog(final Activity activity, String message) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton("Update", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + activity.getPackageName()))))
				.setNegativeButton("Later", null).show();
	}
}
