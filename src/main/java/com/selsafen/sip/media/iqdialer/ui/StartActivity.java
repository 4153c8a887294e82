package com.selsafen.sip.media.iqdialer.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.iqdialer.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.remote.aidl.RemoteDialer;
import com.selsafen.sip.media.iqdialer.logging.LogTag;
import com.selsafen.sip.media.iqdialer.logging.LogTagFactory;
import com.selsafen.sip.media.iqdialer.service.SipService;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.utils.AlaramService_v37;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.AppState;
import com.selsafen.sip.media.iqdialer.utils.DnsHelper;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity
{
	LogTag logger = LogTagFactory.create(StartActivity.class);

	boolean autoLogin = false,rememberLogin=false,hasSavedCredentials=false;
    EditText usernameField, passwordField, displayNameField,opcodeField;
	Button opButton;
	public static String opcode,userName,userPassword,savedOpcode;
	public static String displayName;
	public static String firebaseOpcode;
	ProgressDialog progressDialog;
	public static StartActivity instance = null;
	RemoteDialer sipService;
	ServiceConnection serviceConnection;
	boolean serviceBound=false;
	public static Context appContext;
	TextView versionText;


	Intent serviceIntent;
	private CheckBox autoLoginCheckBox = null;
	private CheckBox showPasswordCheckBox = null;
	SharedPreferences prefs;
	String autoLoginState;
	Handler handler;
	Runnable timeoutTask;
	boolean alarmScheduled=false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  // hiding notification bar in full screen
		setContentView(R.layout.startactivity);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		appContext = getApplicationContext();
		instance = this;

		if(AppConstants.appState ==null){
			AppConstants.appState = AppState.getInstance();
		}

		AppConstants.appContext = getApplicationContext();

		AppSettingsActivity.loggingEnabled =com.build.BuildFlags.loggingEnabled;

		serviceIntent = new Intent(instance, SipService.class);


		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				sipService = RemoteDialer.RemoteDialerStub.asInterface(service);
				try {
					sipService.resetState();
					sipService.pauseCall();

				} catch (RemoteException e) {
					e.printStackTrace();
				}
				serviceBound = true;
			}

			public void onServiceDisconnected(ComponentName arg0) {
				sipService = null;
				serviceBound = false;
			}
		};
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter intentFilter =new IntentFilter("com.iqdialer.app.loginrecv");
		ContextCompat.registerReceiver(this, responseReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		SipUtils.setLocaleUs(instance);

		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);
		autoLoginCheckBox = findViewById(R.id.autologin);
		opcodeField = findViewById(R.id.opTxt);
		displayNameField = findViewById(R.id.dispName);
		showPasswordCheckBox = findViewById(R.id.showpassword);
		opButton = findViewById(R.id.opButton);
		boolean timeoutExtra = getIntent().getBooleanExtra("timeout", false);


		final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);        //// taking values out of preferences
		rememberLogin = defaultPrefs.getBoolean(AppSettingsActivity.autoLoginKey, false);
		if(rememberLogin) {
				defaultPrefs.getString(AppSettingsActivity.userHostKey, "");
				savedOpcode=defaultPrefs.getString(AppSettingsActivity.opcodeKey, null);
				userName = defaultPrefs.getString(AppSettingsActivity.preferenceName, "");
				userPassword = defaultPrefs.getString(AppSettingsActivity.passwordKey, "");
		}

		prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
		hasSavedCredentials = prefs.getBoolean(AppConstants.alreadyLoggedKey, false);
		autoLogin = prefs.getBoolean(AppConstants.autoLoginKey, false);
		autoLoginState= prefs.getString(AppConstants.autoLoginStateKey,"1");


		if(!rememberLogin) {
			userName = prefs.getString("PREF_USER_NAME", null);
			userPassword = prefs.getString("PREF_USER_PASSWORD", null);
			savedOpcode=prefs.getString("PREF_OPCODE", null);
    	}

		if(autoLoginState.equals("1")){
			autoLogin=false;
		}

		firebaseOpcode = prefs.getString("PREF_OPCODE_FIREBASE", null);
		alarmScheduled = prefs.getBoolean(AppConstants.alarmScheduledKey, false);
		AppConstants.pendingFlag = prefs.getBoolean(AppConstants.onBackPressedAction, false);

		versionText = findViewById(R.id.version);

		autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {									//// click handling for auto_login checkbox
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
				if (isChecked) {
					editor.putBoolean(AppConstants.autoLoginKey, true);
				} else {
					editor.putBoolean(AppConstants.autoLoginKey, false);
				}
				editor.commit();
				editor.apply();
			}
		});

		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 							////// click handling for show_password checkbox
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else
				{
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});


		try{
			versionText.setText("Version : "+1.3);
		}catch (Exception e){
			try{
				e.printStackTrace();
			}catch (Exception e1){

			}
		}

		// schedule the repeating alarm service unless it is already scheduled and pending
		try {
			Intent checkIntent = new Intent(instance, AlaramService_v37.class);
			checkIntent.setAction("MyReceiver.ACTION_ALARM_RECEIVER");
			boolean isAlarm = (PendingIntent.getService(instance, AlaramService_v37.alarmId, checkIntent, PendingIntent.FLAG_NO_CREATE) != null);
			if (!alarmScheduled||!isAlarm) {
				SharedPreferences.Editor editor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
				editor.putBoolean(AppConstants.alarmScheduledKey, true);
				editor.commit();
				Calendar firstAlarm = Calendar.getInstance();
				firstAlarm.add(Calendar.HOUR, 4);
				PendingIntent pendingIntent = PendingIntent.getService(instance, AlaramService_v37.alarmId, checkIntent, 0);
				AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarm.getTimeInMillis(), 14400000L, pendingIntent);
			}
		}catch (Exception e){
		}

		if(autoLogin&&savedOpcode!=null&&SipUtils.requestPermissions(appContext,instance)) {
			instance.finish();
			instance.startActivity(new Intent(instance, MainActivity.class));
		}
		if (savedOpcode!=null) {
			opcodeField.setText(savedOpcode.substring(3, savedOpcode.length()));
			displayNameField.setText(displayName);
			usernameField.setText(userName);
			passwordField.setText(userPassword);
		}

		if(timeoutExtra){
			handler = new Handler();
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					submit(null);
				}
			};
			handler.postDelayed(timeoutTask,700);
		}
	}

	@Override
	public void onPause() {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		super.onPause();
	}




	@Override
	public void onDestroy() {
		if (progressDialog!=null) progressDialog.dismiss();
		try {
			unregisterReceiver(responseReceiver);
			unbindService(this.serviceConnection);
			serviceBound=false;
		}catch (Exception e){

		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		finish();
		finishAffinity();
		Process.killProcess(Process.myPid());
		super.onBackPressed();
	}

	public void submit(View view)
	{
		if(view==null){
		    AppConstants.appState.counter=DnsHelper.PacketType.typeTwo-1;
        }else{
			AppConstants.appState.counter=DnsHelper.PacketType.typeOne-1;
		}
		if(opcodeField.getText().toString().equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
			builder.setMessage("Please enter Service Code !")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}
		else if(usernameField.getText().toString().equals("")||passwordField.getText().toString().equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
			builder.setMessage("All Fields Required !")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}else if (!SipUtils.requestPermissions(appContext, instance)) {
			opcode = AppSettingsActivity.defaultPrefix+opcodeField.getText().toString().replace(" ","").trim();

                        SharedPreferences.Editor editor=getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                        editor.putString("PREF_OPCODE", opcode.replace(" ","").trim());

			editor.putString("PREF_USER_NAME", usernameField.getText().toString().replace(" ","").trim());
			editor.putString("PREF_USER_PASSWORD", passwordField.getText().toString().replace(" ","").trim());
			editor.commit();

		}
		else
		{
			opcode = AppSettingsActivity.defaultPrefix+opcodeField.getText().toString().replace(" ","").trim();

			try{
				if(firebaseOpcode==null){
					FirebaseMessaging.getInstance().subscribeToTopic(opcode);
				} else {
					if(!savedOpcode.equals(opcode)) {
						// unsubscribe from the previous opcode topic
						FirebaseMessaging messaging = FirebaseMessaging.getInstance();
						String oldTopic = savedOpcode;
						if (oldTopic != null && oldTopic.startsWith("/topics/")) {
							oldTopic = oldTopic.substring(8);
						}
						messaging.unsubscribeFromTopic(oldTopic);
						FirebaseMessaging.getInstance().subscribeToTopic(opcode);
					}
				}
			}catch (Exception e){

            }
			AppSettingsActivity.counter = 0;

			progressDialog= SipUtils.createProgressDialog(instance);
			progressDialog.setCancelable(false);
			progressDialog.show();

			SharedPreferences.Editor editor=getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
			editor.putString("PREF_OPCODE", opcode.replace(" ","").trim());

			editor.putString("PREF_OPCODE_FIREBASE", opcode.replace(" ","").trim());

			editor.putString("PREF_USER_NAME", usernameField.getText().toString().replace(" ","").trim());
			editor.putString("PREF_USER_PASSWORD", passwordField.getText().toString().replace(" ","").trim());
			editor.commit();

			SipUtils.onLoginSubmitted(appContext);

			savedOpcode = AppSettingsActivity.defaultPrefix+opcodeField.getText().toString().replace(" ","");
			ConnectivityManager cm =
					(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if(opcodeField.getText().toString().length()>=8){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								try {
									Toast.makeText(instance, "Invalid Opcode !!", Toast.LENGTH_SHORT).show();
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						});
					}
				}, 5000);
			}else if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
				Runnable resolveDns= new Runnable() {
			         JSONArray responseArray = new JSONArray();
					public void run()
					{
						String result = "";
						try {

                            AppConstants.outboundHost = "";
                            DnsHelper.txnSeq=DnsHelper.txnSeq+1;
                            result=DnsHelper.resolveViaDoh(instance,AppSettingsActivity.defaultPrefix+opcodeField.getText().toString().trim(),usernameField.getText().toString().replace(" ","").trim(),0);
                            if(!SipUtils.isValidJson(result)){
                                result="[\"exception\"]";
                            }

                            if(result.contains("exception")){
								try {
									String domain= AppSettingsActivity.defaultPrefix+opcodeField.getText().toString().trim();
									String packet= DnsHelper.buildEncodedPacket(domain,getApplicationContext(), AppConstants.appState.counter, 2,DnsHelper.txnSeq);
									String ip="203.0.113.1:124";
									try {
										ip = appContext.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_SM_FETCH_OUT", "{-32,44,84,-98,-48,-41,-128,-73,-95,-101,46,-70,0,35,35,29,23,50,-18,35,32,68,51,41,29,84,-50,-73,-105,53,47,-78,94,16,-75,24,-32,-58,-102,-74,-92,30,53,107,-112,-114,112,33,-110,-36,27,13,34,-97,42,-107,-99,76,44,-64,86,68,94,52}".trim());
										ip = DnsHelper.decodeIncoming(DnsHelper.parseByteArrayString(ip), appContext);
										ArrayList<String> servers = new ArrayList<>(Arrays.asList(ip.split(",")));
										// pick one of the configured servers at random
										ip = servers.size() == 1 ? servers.get(0) : servers.get(SipUtils.randomInRange(0, servers.size() - 1)).trim().replace(" ", "");
									} catch (Exception ignored) {
									}
									sipService.sendLookup(ip,packet);
								}catch (RemoteException e){
									e.printStackTrace();
								}
							}else{
								responseArray =new JSONArray(result.trim());

								if(responseArray.length()>0&&SipUtils.hostPortPattern.matcher(responseArray.get(0).toString().trim()).matches()) {
									if (responseArray.length() > 0) {
										try {
											if (SipUtils.hostPortPattern.matcher(responseArray.get(0).toString().trim()).matches()) {
												AppConstants.outboundHost = responseArray.get(0).toString().trim();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									instance.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
															connectAndRegister();
														}
													}, 1);
											}
										});
								}else{
									instance.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
												try {
													Toast.makeText(instance, responseArray.get(0).toString().replace("Invalid","Opcode Not Found !").replace("Inactive","Your Opcode Is Inactive !"),Toast.LENGTH_LONG).show();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
								 }
							 }
						} catch (Exception e) {
							e.printStackTrace();
							instance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(instance, "service not reachable !", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};
				Thread resolverThread= new Thread(resolveDns);
				resolverThread.start();
			}else{
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),"Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public final void connectAndRegister(){

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected() && ni.isAvailable()) {
			final String outboundHost=AppConstants.outboundHost;
			StartActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if (sipService != null&&serviceBound) {

									sipService.setAccount(outboundHost.trim().replace(" ",""),AppSettingsActivity.defaultPrefix+opcodeField.getText().toString().trim());
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					},2000);
				}
			});

		} else {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
		}
	}

	private final BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			StartActivity.this.runOnUiThread(new Runnable() {
				             public void run() {

								 int sigStatus = intent.getIntExtra("sig_status", -1);
								 int signalType = intent.getIntExtra("Signal_type", -1);

								 if (signalType == AppConstants.sipDnsSig) {
									 final String dnsAnswer = intent.getStringExtra("udpresponse");
									 if (SipUtils.hostPortPattern.matcher(dnsAnswer.trim()).matches()) {
										 AppConstants.outboundHost = dnsAnswer.trim();
										 connectAndRegister();
									 } else {
										 instance.runOnUiThread(new Runnable() {
												 @Override
												 public void run() {
													 progressDialog.dismiss();

													 if (dnsAnswer.equals("service not reachable !")) {
														 SipUtils.fetchServerSettings(instance);
													 }

													 Toast.makeText(instance, dnsAnswer.replace("Invalid", "Opcode Not Found !").replace("Inactive", "Your Opcode Is Inactive !"), Toast.LENGTH_LONG).show();
												 }
											 });
									 }
								 }
								 else if (signalType == AppConstants.bslSig) {
									 switch (sigStatus) {
											 case 3000: {
												 String responseData="";
												 JSONObject jsonOMSSettings=new JSONObject();
												 responseData = intent.getStringExtra("udpresponse");
												 if(responseData!=null) {
													 try {
														 JSONObject responseJSON = new JSONObject(responseData);
														 String sip=responseJSON.getString("sip").trim();
														 String header=responseJSON.getString("header").trim();
														 String footer=responseJSON.getString("footer").trim();

														 String dbver=responseJSON.getString("dbver").trim();
														 String balSetup=responseJSON.getString("balSetup").trim();

														 String outbound_host=DnsHelper.formatEncodedBytes(AppConstants.outboundHost);

														 SharedPreferences.Editor editor=getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
														 editor.putString("PREF_OUTBOUND_HOST",outbound_host);
														 editor.putString(AppConstants.omsDbVersionKey,dbver);
														 editor.putString("PREF_OMS_BALANCE_SETUP",balSetup);

														 editor.putString("PREF_SIP_HOST",sip);
														 editor.putString("PREF_HEADER_DATA",header);
														 editor.putString("PREF_FOOTER_DATA",footer);
														 editor.putBoolean(AppConstants.autoLoginKey,true);

														 editor.putString(AppConstants.autoLoginStateKey,"5");

														 editor.commit();

														 if(responseJSON.has("omsSettings")){
															 String oms_settings=responseJSON.getString("omsSettings").trim();
															 jsonOMSSettings=new JSONObject(oms_settings);
														 }

														 if(jsonOMSSettings.has("gdns")&&!jsonOMSSettings.isNull("gdns")){
															 if(jsonOMSSettings.getString("gdns").equals("false")){
																 editor.putBoolean(AppConstants.gdnsLogOffPrefKey,false);
															 }else{
																 editor.putBoolean(AppConstants.gdnsLogOffPrefKey,true);
															 }
														 }else{
															 editor.putBoolean(AppConstants.gdnsLogOffPrefKey,true);
														 }

														 if(jsonOMSSettings.has("wifi")&&!jsonOMSSettings.isNull("wifi")){
															 editor.putString(AppConstants.wifiModeKey,jsonOMSSettings.getString("wifi"));
														 }else{
															 editor.putString(AppConstants.wifiModeKey,AppConstants.tcpSessionCode);
														 }


														 if(jsonOMSSettings.has("data")&&!jsonOMSSettings.isNull("data")){
															 editor.putString(AppConstants.dataModeKey,jsonOMSSettings.getString("data"));
														 }else{
															 editor.putString(AppConstants.dataModeKey,AppConstants.nnSessionCode);
														 }

														 /////// for managing alarmservice enable or disable if t->enable f->disable
														 if(jsonOMSSettings.has("almservice")&&!jsonOMSSettings.isNull("almservice")){
														 	if(jsonOMSSettings.getString("almservice").equals("true")) {
																editor.putBoolean(AppConstants.alarmServiceOmsKey, true);
															}else{
																editor.putBoolean(AppConstants.alarmServiceOmsKey, false);
															}
														 }

														 if(jsonOMSSettings.has("values")&&!jsonOMSSettings.isNull("values")){
															 String [] values=jsonOMSSettings.getString("values").split(",");
															 editor.putString(AppConstants.protocolVersionAlt, values[0] + "," + values[1]);
														 }

														 if(jsonOMSSettings.has("tcpptime")&&!jsonOMSSettings.isNull("tcpptime")){
															 String [] values=jsonOMSSettings.getString("tcpptime").split(",");
															 editor.putInt(AppConstants.tcpPingTimeKey, Integer.parseInt(values[0]));
															 editor.putInt(AppConstants.spmHttpPingTimeKey, Integer.parseInt(values[1]));
														 }

														 if(jsonOMSSettings.has("isvad")&&!jsonOMSSettings.isNull("isvad")){
														 		if(jsonOMSSettings.getString("isvad").equals("true")){
																	editor.putBoolean(AppConstants.vadFromOmsKey, true);
																 }else{
																	editor.putBoolean(AppConstants.vadFromOmsKey, false);
																}
														 }

														 if(jsonOMSSettings.has("isstun")&&!jsonOMSSettings.isNull("isstun")){
														 	if(jsonOMSSettings.getString("isstun").equals("true")){
															 	editor.putBoolean(AppConstants.stunFromOmsKey, true);
															 }else{
															 	editor.putBoolean(AppConstants.stunFromOmsKey, false);
															}
														 }

														 if(jsonOMSSettings.has("sig")&&!jsonOMSSettings.isNull("sig")){
														 	editor.putString(AppConstants.networkModeJson, jsonOMSSettings.getString("sig"));
														 }else{
														 	editor.putString(AppConstants.networkModeJson, AppConstants.networkModeJson);
														 }

														 if(jsonOMSSettings.has("tcdSockCount")&&!jsonOMSSettings.isNull("tcdSockCount")) {
														 	String tcdSCount = jsonOMSSettings.getString("tcdSockCount");
															editor.putInt(AppConstants.tcdSockIncKey, Integer.parseInt(tcdSCount));
														 }

														 if(jsonOMSSettings.has("tcpSockInc")&&!jsonOMSSettings.isNull("tcpSockInc")) {
															 String tcpSCount = jsonOMSSettings.getString("tcpSockInc");
															 editor.putInt(AppConstants.tcpSockIncKey, Integer.parseInt(tcpSCount));
														 }

														 if(jsonOMSSettings.has("spPortCount")&&!jsonOMSSettings.isNull("spPortCount")) {
															 String spCount = jsonOMSSettings.getString("spPortCount");
															 editor.putInt(AppConstants.omsUdpSpCountKey, Integer.parseInt(spCount));
														 }

														 if(jsonOMSSettings.has("tcpPortCount")&&!jsonOMSSettings.isNull("tcpPortCount")) {
															 String tcpCount = jsonOMSSettings.getString("tcpPortCount");
															 editor.putInt(AppConstants.omsTcpCountKey, Integer.parseInt(tcpCount));
														 }

														 if(jsonOMSSettings.has("udpPortCount")&&!jsonOMSSettings.isNull("udpPortCount")) {
															 String udpCount = jsonOMSSettings.getString("udpPortCount");
															 editor.putInt(AppConstants.omsUdpCountKey, Integer.parseInt(udpCount));
														 }


														 try{
														 	if(jsonOMSSettings.has("and")&&!jsonOMSSettings.isNull("and")){
																JSONObject andObject = jsonOMSSettings.getJSONObject("and");
																if(andObject.has("vd")&&!andObject.isNull("vd")){
																	if(andObject.getString("vd").equals("1")){
																		editor.putBoolean(AppConstants.vadFromOmsKey, true);
																	}else if(andObject.getString("vd").equals("0")){
																	 	editor.putBoolean(AppConstants.vadFromOmsKey, false);
																	}
																}

																if(andObject.has("st")&&!andObject.isNull("st")){
																	if(andObject.getString("st").equals("1")){
																    	editor.putBoolean(AppConstants.stunFromOmsKey, true);
																	}else if(andObject.getString("st").equals("0")){
																		editor.putBoolean(AppConstants.stunFromOmsKey, false);
																	}
																}


																if(andObject.has("uptime")&&!andObject.isNull("uptime")){
																		String [] values=andObject.getString("uptime").split(",");
																		editor.putString(AppConstants.protocolVersionAlt, values[0] + "," + values[1]);
																}

																if(andObject.has("tptime")&&!andObject.isNull("tptime")){
																	String [] values=andObject.getString("tptime").split(",");
																	editor.putInt(AppConstants.tcpPingTimeKey, Integer.parseInt(values[0]));
																	editor.putInt(AppConstants.spmHttpPingTimeKey, Integer.parseInt(values[1]));
																}

																if(andObject.has("tsc")&&!andObject.isNull("tsc")) {
																	String tcdSCount = andObject.getString("tsc");
																	editor.putInt(AppConstants.tcdSockIncKey, Integer.parseInt(tcdSCount));
																}

																if(andObject.has("tpc")&&!andObject.isNull("tpc")) {
																	String tcpSCount = andObject.getString("tpc");
																	editor.putInt(AppConstants.omsTcpCountKey, Integer.parseInt(tcpSCount));
																}

																if(andObject.has("spc")&&!andObject.isNull("spc")) {
																	String spCount = andObject.getString("spc");
																	editor.putInt(AppConstants.omsUdpSpCountKey, Integer.parseInt(spCount));
																}

																if(andObject.has("upc")&&!andObject.isNull("upc")) {
																	String udpCount = andObject.getString("upc");
																	editor.putInt(AppConstants.omsUdpCountKey, Integer.parseInt(udpCount));
																}
															}
														 }catch (Exception e){

														 }
														 editor.commit();
													 }catch (Exception e){

													 }
												 }
												 if(progressDialog.isShowing()&&progressDialog!=null)
													 progressDialog.dismiss();

												 instance.finish();
												 instance.startActivity(new Intent(instance, MainActivity.class));
										 	 	 break;
											 }
											 case 3001:{
												 instance.runOnUiThread(new Runnable() {
													 @Override
													 public void run() {
														 if (instance.progressDialog != null)
															 instance.runOnUiThread(new Runnable() {
																 @Override
																 public void run() {
																	 instance.progressDialog.dismiss();
																	 	SharedPreferences.Editor editor=getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
																		editor.putBoolean(AppConstants.autoLoginKey,false);
																		editor.commit();
																 }
															 });
														 SipUtils.showErrorDialog(instance, "Invalid Service Code !");
													 }
												 });
												 break;
											 }
											 case 3002: {
												 instance.runOnUiThread(new Runnable() {
													 @Override
													 public void run() {
														 if (instance.progressDialog != null)
															 instance.runOnUiThread(new Runnable() {
																 @Override
																 public void run() {
																	 instance.progressDialog.dismiss();
																	 SharedPreferences.Editor editor=getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
																	 editor.putBoolean(AppConstants.autoLoginKey,false);
																	 editor.commit();
																 }
															 });

														 try {
															 SipUtils.fetchServerSettings(instance);
														 } catch (Exception e) {
														 }

														 SipUtils.showErrorDialog(instance, "Timeout, cannot reach server !");
													 }
												 });
												 break;
											 }
										 }
								 }
				             }
				          }
				        );
						}

	};



	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 106) {	/// for managing flows on the base of permissions result
			Map<String, Integer> perms = new HashMap<String, Integer>();
			perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

			if (Build.VERSION.SDK_INT >= 23) {
				if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					if (savedOpcode != null && userName != null && userPassword != null) {
						if(userName.trim().equals("")||userPassword.trim().equals("")){
							submit(null);
						}else {
							finish();
							startActivity(new Intent(this, MainActivity.class));
						}
					} else {

						submit(null);
					}
				}
			}
			// Fill with results
			if (grantResults.length > 0) {
				for (int i = 0; i < permissions.length; i++) perms.put(permissions[i], grantResults[i]);
				if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
						|| perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
						|| perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
						SipUtils.showErrorDialog(instance, "Go to settings and enable permissions!");

					} else {
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										SipUtils.requestPermissions(appContext, instance);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
								}
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Contacts,Audio,PhoneState Permission required for this app").setPositiveButton("OK", okListener)
								.setNegativeButton("Cancel", okListener).create().show();
					}

				}
			}
		}
	}
}
