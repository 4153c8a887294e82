/*
 * Receives push messages and routes them by sender topic. A notification payload is shown at once.
 * Data payloads from fixed topics either update stored preferences or post notifications. Settings
 * updates are gated by the opcode stored in "user_acc_pref" and by a version string kept in
 * default preferences, so each version is applied once; the settings JSON itself is written on a
 * background thread by applyServerSettings. The static appContext set in onCreate is read by both
 * applyServerSettings and showNotification, so they rely on onCreate having run. New tokens are
 * handed to MyFirebaseInstanceIDService.refresh, which stores and broadcasts them.
 */
package com.selsafen.sip.media.iqdialer.pushNotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.app.iqdialer.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selsafen.sip.media.iqdialer.ui.StartActivity;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyFirebaseMessagingService";

	/**
	 * Static so the static applyServerSettings can reach preferences; it stays null until onCreate
	 * runs.
	 */
	private static Context appContext;

	public MyFirebaseMessagingService() {
	}

	@Override
	public void onCreate() {
		// Set before any message is handled, since onMessageReceived, applyServerSettings and
		// showNotification all read it.
		appContext = getApplicationContext();
		super.onCreate();
	}

	@Override
	public void onNewToken(String token) {
		// The token argument is not passed on; refresh attaches this service as base context of a
		// fresh MyFirebaseInstanceIDService, which reads the token itself, stores it under regId
		// and broadcasts registrationComplete.
		new MyFirebaseInstanceIDService().refresh(this);
	}

	/**
	 * Reassigned at the start of every onMessageReceived call, so they carry nothing from one
	 * message to the next.
	 */
	SharedPreferences defaultPrefs;
	SharedPreferences accPrefs;
	SharedPreferences.Editor defaultPrefsEditor;
	SharedPreferences.Editor accPrefsEditor;

	/**
	 * Handles the notification payload first, then runs each topic check on getFrom() as an
	 * independent if, so one message can match two blocks only when the stored opcode equals one
	 * of the fixed topic names.
	 */
	@SuppressLint("WrongThread")
	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {

		defaultPrefsEditor = PreferenceManager
				.getDefaultSharedPreferences(appContext).edit();
		accPrefsEditor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Last applied settings version; a first message is compared against the "5" fallback, so
		// a first message whose cleaned versioncode is "5" is treated as already applied.
		String fcmMsgRecvCheck = defaultPrefs.getString(AppConstants.fcmMsgRecvCheckKey, "5");
		accPrefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
		// The fallback is the literal string "null", so with no stored opcode the per-opcode
		// branch and topic check match only a server opcode or topic named "null".
		String storedOpcode = accPrefs.getString("PREF_OPCODE", "null");
		String userName = accPrefs.getString("PREF_USER_NAME", "");


		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			try {
				// Any exception while building the notification is logged and dropped, so the data
				// handling below still runs.
				showNotification(remoteMessage.getNotification().getBody());
			} catch (Exception e) {
				Log.e(TAG, "--- " + e.getMessage());
				e.printStackTrace();
			}
		}

		if (remoteMessage.getData() != null) {
			// if opcode matches (or is global) and the version code is new, update settings from the url data
			// data : versioncode,opcode,url,almservice
			if (remoteMessage.getFrom().equals("/topics/alaramservice")) {
				// versioncode, opcode and url must all be non-null for either branch below;
				// almservice is optional.
				String serverData_msgVersionCode = remoteMessage.getData().get("versioncode");
				String serverData_Opcode = remoteMessage.getData().get("opcode");
				String serverData_settings = remoteMessage.getData().get("url");
				String serverData_almservice = remoteMessage.getData().get("almservice");

                // The opcode-specific branch is tried first; the "global" branch runs only when
                // the server opcode does not equal the stored one.
                if (serverData_Opcode != null && serverData_msgVersionCode != null && serverData_settings != null && serverData_Opcode.equals(storedOpcode)) {

                    // The version is trimmed and stripped of inner spaces, so " 1 2 " becomes
                    // "12"; that same cleaned value is stored, and a repeat of it is ignored.
                    if (!fcmMsgRecvCheck.equals(serverData_msgVersionCode.trim().replace(" ", ""))) {
                        defaultPrefsEditor.putString(AppConstants.fcmMsgRecvCheckKey, serverData_msgVersionCode.trim().replace(" ", ""));
                        // Saved before the settings are applied, so the version counts as used
                        // even if applyServerSettings rejects the JSON or fails on its thread.
                        defaultPrefsEditor.commit();

                        // Returns at once; parsing and writing happen on a separate thread.
                        applyServerSettings(serverData_settings);

                        // update alarm service setting
                        if (serverData_almservice != null && (serverData_almservice.equals("true") || serverData_almservice.equals("false"))) {
                            // Only the exact strings "true" and "false" reach here, so "TRUE" or "
                            // true" leave the stored alarm flag unchanged.
                            boolean alarmServiceOn = Boolean.parseBoolean(serverData_almservice);
                            accPrefsEditor.putBoolean(AppConstants.alarmServiceOmsKey, alarmServiceOn);
                            accPrefsEditor.commit();
                            accPrefsEditor.apply();
                        }
                    }


                } else if (serverData_Opcode != null && serverData_msgVersionCode != null && serverData_settings != null && serverData_Opcode.equals("global")) {

                    // The global branch applies the url settings only; almservice is not read
                    // here.
                    if (!fcmMsgRecvCheck.equals(serverData_msgVersionCode.trim().replace(" ", ""))) {
                        defaultPrefsEditor.putString(AppConstants.fcmMsgRecvCheckKey, serverData_msgVersionCode.trim().replace(" ", ""));
                        defaultPrefsEditor.commit();

                        applyServerSettings(serverData_settings);
                    }

                }

            }

            if (remoteMessage.getFrom().equals("/topics/dailerupdate")) {
                // Any exception here, such as parseInt on a non-numeric appversion, ends in the
                // empty catch and no notification is shown.
                try {

                    String serverData_AppVersion = remoteMessage.getData().get("appversion");
                    String serverData_msg = remoteMessage.getData().get("msg");

                    // appversion must parse to an integer greater than 5: "6" shows the notice,
                    // "5" does not, and "abc" throws into the catch.
                    if (serverData_AppVersion != null && serverData_msg != null && Integer.parseInt(serverData_AppVersion) > 5) {

                        // From API level O a notification must be posted to a channel; older
                        // versions take the NotificationCompat path below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData((Uri.parse("market://details?id=com.app.iqdialer&hl=en")));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The intent opens the market link for the app; FLAG_ONE_SHOT lets the
                            // pending intent be sent only once.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            // The app name string serves as channel id and name; showNotification
                            // uses the same id, so both paths post to one channel.
                            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
                            NotificationChannel mChannel = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                            }
                            // Configure the notification channel.
                            mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
                            // Creating a channel whose id already exists does not add a second
                            // one, so this runs on every message.
                            notificationManager.createNotificationChannel(mChannel);

                            Notification.Builder builder = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
                            }
                            builder.setContentTitle(getString(R.string.app_name));
                            builder.setContentText(serverData_msg);
                            builder.setTicker(this.getResources().getText(
                                    R.string.app_name));
                            builder.setContentIntent(pendingIntent);
                            builder.setAutoCancel(true);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setPriority(Notification.PRIORITY_DEFAULT);

                            Notification notification = builder.build();

                            // Id 0 is also used by showNotification, so each new notification
                            // replaces the previous one from this service.
                            notificationManager.notify(0, notification);
                        } else {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData((Uri.parse("market://details?id=com.app.iqdialer&hl=en")));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pendingIntent = PendingIntent.
                                    getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


                            // Without a channel, the sound is set here explicitly to the default
                            // notification tone.
                            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle(getResources().getString(R.string.app_name))
                                            .setContentText(serverData_msg)
                                            .setAutoCancel(true)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                            .setSound(defaultSoundUri);

                            mBuilder.setContentIntent(pendingIntent);

                            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            mNotifyMgr.notify(0, mBuilder.build());
                        }

                    }
                } catch (Exception ee) {

                }

            }

            if (remoteMessage.getFrom().equals("/topics/sessionlog")) {
                // A missing field makes trim() throw, and the empty catch then leaves the stored
                // value unchanged.
                try {

                    String serverData_sendlog = remoteMessage.getData().get("sendlog");
                    String serverData_username = remoteMessage.getData().get("username");
                    String serverData_flag = remoteMessage.getData().get("flag");
                    String serverData_opcode = remoteMessage.getData().get("opcode");

                    serverData_sendlog = serverData_sendlog.trim();
                    serverData_username = serverData_username.trim();
                    serverData_flag = serverData_flag.trim();
                    serverData_opcode = serverData_opcode.trim();


                    //all,oponly,opwithuser
                    if (serverData_flag.equals("opwithuser")) {
                        if (storedOpcode.equals(serverData_opcode) && userName.equals(serverData_username) && serverData_sendlog.equals("true")) {
                            // Stored as a string, not a boolean, under this exact key spelling;
                            // readers must use the same key and compare against "true".
                            accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "true");
                            accPrefsEditor.commit();
                        } else {
                            accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                            accPrefsEditor.commit();
                        }
                    } else if (serverData_flag.equals("oponly")) {
                        if (storedOpcode.equals(serverData_opcode) && serverData_sendlog.equals("true")) {
                            accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "true");
                            accPrefsEditor.commit();
                        } else {
                            accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                            accPrefsEditor.commit();
                        }
                    } else if (serverData_flag.equals("all")) {
                        if (serverData_sendlog.equals("true")) {
                            accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "true");
                            accPrefsEditor.commit();
                        } else {
                            accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                            accPrefsEditor.commit();
                        }
                    } else {
                        accPrefsEditor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                        accPrefsEditor.commit();
                    }

                } catch (Exception ee) {

                }

            }

            // if the topic matches the stored opcode, show the msg field in the notification bar

            if (remoteMessage.getFrom().equals("/topics/" + storedOpcode)) {

                // The topic is built from the stored opcode, so only devices whose opcode matches
                // see this message, and only when msg is present.
                String serverData_msg = remoteMessage.getData().get("msg");


                if (serverData_msg != null) {
                    showNotification(serverData_msg);
                }
            }

            // Request root logs once for each announced version
            if (remoteMessage.getFrom().equals("/topics/rooted")) {
                // Null sendlog, or null version when sendlog is "true", throws into the empty
                // catch and changes nothing.
                try {
                    String serverData_sendlog = remoteMessage.getData().get("sendlog");
                    String serverData_version = remoteMessage.getData().get("version");

                    // The empty default means any version is new the first time a "true" request
                    // arrives.
                    String savedRootLogVersion = accPrefs.getString("PREF_ROOTLOG_VERSION", "");

                    if (serverData_sendlog.equals("true")) {
                        if (!savedRootLogVersion.equals(serverData_version.trim())) {
                            // The flag is only ever set to true here; the version is stored
                            // trimmed, so a repeat of that version does not set it again.
                            accPrefsEditor.putBoolean("PREF_ROOTL0G_TO_KEBANA", true);
                            accPrefsEditor.putString("PREF_ROOTLOG_VERSION", serverData_version.trim());
                            accPrefsEditor.commit();
                        }
                    }

                } catch (Exception ee) {

                }
            }

        }

	}

	/**
	 * Does nothing when SipUtils.isValidJson rejects the input; otherwise it starts a thread that
	 * writes smdns and smfet, each only when present and non-empty.
	 */
	private static void applyServerSettings(String settingsJson) {
		if (SipUtils.isValidJson(settingsJson)) {
			Thread t = new Thread(new Runnable() {
				// Created when the Runnable is constructed, on the calling thread, from the static
				// appContext.
				SharedPreferences.Editor editor_acc = appContext.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();

				@Override
				public void run() {
					try {

						JSONObject jsonObject = new JSONObject(settingsJson.trim());

						// Each key is committed on its own, so if reading smfet fails, an smdns
						// already written stays saved.
						if (jsonObject.has("smdns") && !jsonObject.getString(
								"smdns").isEmpty()) {
							editor_acc.putString("PREF_SM_DNS_URL", jsonObject.getString("smdns"));
							editor_acc.commit();
						}

						if (jsonObject.has("smfet") && !jsonObject.getString(
								"smfet").isEmpty()) {
							editor_acc.putString("PREF_SM_FETCH_OUT", jsonObject.getString("smfet"));
							editor_acc.commit();
						}

					} catch (Exception e) {

					}
				}
			});
			t.start();
		}
	}


	/**
	 * Tapping opens StartActivity; CLEAR_TOP with SINGLE_TOP reuses an instance already on top
	 * instead of stacking a new one.
	 */
	private void showNotification(String message) {

		Intent i = new Intent(appContext,
				StartActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes the newest message's intent replace any
		// pending one from an earlier call.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT
						|
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// API level O and later need a channel, created under the same app-name id used for update
		// notices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
			NotificationChannel mChannel = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			}
			// Configure the notification channel.
			mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(mChannel);
			}
			mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
			notificationManager.createNotificationChannel(mChannel);

			Notification.Builder builder = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
			}
			builder.setContentTitle(getString(R.string.app_name));
			builder.setContentText(message);
			builder.setTicker(this.getResources().getText(
					R.string.app_name));
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.mipmap.ic_launcher);
			builder.setPriority(Notification.PRIORITY_DEFAULT);

			Notification notification = builder.build();
			// Id 0 means this replaces any notification posted earlier by this service.
			notificationManager.notify(0, notification);
		} else {
			// Before O there is no channel, so the default notification tone is set on the
			// builder.
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(message)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setSound(defaultSoundUri);

			mBuilder.setContentIntent(pendingIntent);

			notificationManager.notify(0, mBuilder.build());
		}

	}

}
