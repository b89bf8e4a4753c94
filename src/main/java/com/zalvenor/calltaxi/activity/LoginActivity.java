/*
 * Runs the passenger sign-in screen. Before any login it sets per-package flags, restores the
 * saved credentials and country, binds the network and voice services, prepares the bundled
 * post-office database, refreshes the push token and checks permissions. doLogin builds a PnrLogin
 * request and starts an inherited RequestTask. parseResponse decrypts each reply record and splits
 * it into name=value pairs. For PnrLogin, RequestPassword or GiveMeActivateSMSContent it copies
 * the values into static NetworkService fields and the Account preferences, or shows a dialog. The
 * Account, FCM, Fleet and NewRegister preference files carry state between launches, and canLogin
 * stops the automatic login in requestPermissions once a request has gone out.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.PostOfficeDbHelper;

import app.util.AesCipher;
import app.util.ClickFeedbackTask;
import app.util.FleetInfo;

import app.taxi.net.ServiceBinder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.LinphoneService;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Login activity built on BaseActivity, whose context, handler, permissions array, RequestTask,
 * recordSeparator, startMarker, openActivity and showMessage helpers it calls throughout.
 */
public class LoginActivity extends BaseActivity
{
	private boolean isActive;
	
	LinearLayout countryLayout = null;
	Button countryButton = null;
	CheckBox autoLoginCheck = null;
	/**
	 * Link-style labels found in onCreate; applyPackageStyle recolours them, so it can only run
	 * after onCreate has looked them up.
	 */
	TextView forgotPasswordText, newRegisterText, activateSmsText, privacyPolicyText;
	
	Button loginButton = null;
	private EditText phoneInput = null;
	private EditText passwordInput = null;
	TelephonyManager telephonyManager = null;
	/**
	 * Set by doLogin from the input fields and read back on the UI thread after a successful
	 * PnrLogin reply, so the values kept in NetworkService and preferences are the ones that were
	 * actually sent.
	 */
	String phoneNumber = "";
	String password = "";
	TextView fleetListText = null;
	/**
	 * Only one disclosure dialog is tracked here; requestPermissions dismisses an earlier one
	 * before showing a new one, so the checks from onCreate and onRestart never stack dialogs.
	 */
	AlertDialog noticeDialog = null;
	int permissionRequestCode = 9001;

	/**
	 * Phone-number prefixes matched with startsWith in doLogin; for one package a match opens the
	 * port chooser before any request is sent.
	 */
	String[] samplePhonePrefixes = { "0900000001", "0900000002", "0900000003", "0900000004", "0900000005" };
	/**
	 * Holds the number that opened the port chooser; once non-empty, doLogin skips the chooser, so
	 * picking the direct-login entry reruns doLogin straight to the request.
	 */
	String pendingPhoneNumber = "";

	/**
	 * Starts true, becomes false once doLogin sends a request, and returns to true only in
	 * onDestroy; while false, requestPermissions never schedules the automatic login.
	 */
	boolean canLogin = true;

	AlertDialog forgotPasswordDialog = null;
	AlertDialog countryDialog = null;

	/**
	 * Created once by the bind methods and set back to null by the unbind methods, so a connector
	 * can be bound again after it has been released.
	 */
	public ServiceBinder networkServiceConnector = null;
	public ServiceBinder linphoneServiceConnector = null;

	/**
	 * Package-name groups filled by configureByPackage; requestPermissions reads them again to
	 * choose the activation sentence of the disclosure text.
	 */
	List firstGroupPackages = new ArrayList();
	List secondGroupPackages = new ArrayList();
	List thirdGroupPackages = new ArrayList();

	/**
	 * Called from onDestroy to release the network binding first and then the voice-service
	 * binding.
	 */
	private void unbindAllServices()
	{
		unbindNetworkService();
		unbindLinphoneService();
	}

	private NetworkService disconnectNetworkService()
	{
		if (networkServiceConnector != null)
			networkServiceConnector.getBinder();

		return null;
	}

	/**
	 * Decides whether the stored push token must be replaced. The built-in version string (one
	 * value for the two listed packages, another for all others) is compared with the one saved in
	 * the FCM preferences. A missing or lexicographically smaller saved value, for example "A.01"
	 * against "A.02", stores the new version and starts a worker thread that deletes the old token
	 * and polls for a new one. An equal or greater value only asks for the current token.
	 */
	private void checkVersion()
	{
		boolean needGetNewToken = false;
		SharedPreferences fcm = getSharedPreferences("FCM", Context.MODE_PRIVATE);
		String localVersion = fcm.getString("Version", "");
		String version = "2022.07.01.01";
		String packageName = getPackageName();
		int compareResult = 0;

		if (packageName.equals("com.tainancht.calltaxi") || packageName.equals("com.taxigl.calltaxi"))
		{
			version = "2022.10.05.02";
		}

		// compareTo runs only when both strings are non-empty and gives a negative result when the
		// saved string sorts first, character by character.
		if (! localVersion.equals("") && ! version.equals(""))
			compareResult = localVersion.compareTo(version);

		if (localVersion.equals("") || compareResult < 0)
			needGetNewToken = true;
		else
			fetchFcmToken();

		if (needGetNewToken)
		{
			// The new version is written with commit before the worker starts, so the refresh is
			// not repeated on the next start even if it has not finished.
			SharedPreferences.Editor editor = fcm.edit();
			editor.putString("Version", version);
			editor.commit();

			// The worker shows a progress dialog, drops any stored token both in FirebaseMessaging
			// and in the preferences, waits one second, and then polls for a replacement.
			new Thread(new Runnable()
					   {
						   @Override
						   public void run()
						   {
							   showProgressDialog("請稍後", "處理中...");

							   SharedPreferences fcm = getSharedPreferences("FCM", Context.MODE_PRIVATE);
							   String token = fcm.getString("registration_token", "");

							   if (! token.equals(""))
							   {
								   try
								   {
									   // deleteToken returns a Task that is not awaited here; the
									   // one-second sleep below is the only pause before polling
									   // starts.
									   FirebaseMessaging.getInstance().deleteToken();

									   SharedPreferences.Editor editor0 = fcm.edit();
									   editor0.remove("registration_token").apply();
									   editor0.commit();

									   Thread.sleep(1000);
								   }
								   catch (Exception ex)
								   {
									   ex.printStackTrace();
								   }
							   }

							   // 最多等待 10 秒取得新的 token
							   Calendar start = Calendar.getInstance();

							   // Each pass asks for the token, sleeps 2000 ms and then checks the
							   // FCM preferences. The loop ends at the first stored token or once
							   // at least 10000 ms have passed since start. The checks fall at
							   // about 0, 2000, 4000, 6000 and 8000 ms, so there are at most about
							   // five passes.
							   while (! (Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis() >= 10000.0F))
							   {
								   fetchFcmToken();

								   try
								   {
									   Thread.sleep(2000);
								   }
								   catch (InterruptedException e)
								   {
									   e.printStackTrace();
								   }

								   String token0 = fcm.getString("registration_token", "");

								   if (! token0.equals(""))
								   {
									   Log.e("new token", "token received");
									   break;
								   }
							   }

							   // The progress dialog is dismissed whether or not a new token
							   // arrived in time.
							   dismissProgressDialog();
						   }
					   }
			).start();
		}
	}

	/**
	 * Requests the current registration token asynchronously. On success the listener stores it
	 * under registration_token, together with TokenTime in milliseconds; the polling loop in
	 * checkVersion and the PnrLogin request read that entry. A failed task leaves the preferences
	 * untouched.
	 */
	private void fetchFcmToken()
	{
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener()
		{
			@Override
			public void onComplete(Task task)
			{
				if (! task.isSuccessful())
					return;

				String token = (String) task.getResult();
				Log.e("MainActivity", "token received");

				SharedPreferences fcm = getSharedPreferences("FCM", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = fcm.edit();
				fcm.edit().putString("registration_token", token).apply();
				editor.putLong("TokenTime", Calendar.getInstance().getTimeInMillis()).apply();
			}
		});
	}

	/**
	 * Sets the static activation flags in NetworkService from the group that holds this package.
	 * The second group shows the activation link and activates by SMS; the third hides the link. A
	 * package in no group leaves both flags as they were. One package also gets its own server
	 * port and service account. onCreate calls this before reading showActivateSms to show or hide
	 * the link.
	 */
	private void configureByPackage()
	{
		String packageName = getPackageName();
		// The lists are cleared before filling, so they hold no repeats when the activity is
		// created again.
		firstGroupPackages.clear();
		secondGroupPackages.clear();
		thirdGroupPackages.clear();

		// 會發送開通簡訊的包名
		secondGroupPackages.add("com.samplepay.calltaxi");
		secondGroupPackages.add("com.gotaxiking.calltaxi");
		secondGroupPackages.add("com.taxicm.calltaxi");
		secondGroupPackages.add("com.taxidws.calltaxi");
		secondGroupPackages.add("com.taxisld.calltaxi");
		secondGroupPackages.add("com.taxihpp.calltaxi");
		secondGroupPackages.add("com.zalvenor.calltaxi");
		secondGroupPackages.add("com.taxias.calltaxi");
		secondGroupPackages.add("com.tainancht.calltaxi");
		secondGroupPackages.add("com.taxihh.calltaxi");
		secondGroupPackages.add("com.taxinim.calltaxi");
		secondGroupPackages.add("com.taxiswm.calltaxi");
		secondGroupPackages.add("com.taxichw.calltaxi");
		secondGroupPackages.add("com.taxicch.calltaxi");
		secondGroupPackages.add("com.taxicho.calltaxi");
		secondGroupPackages.add("com.taxitl.calltaxi");
		secondGroupPackages.add("com.hstaxi.calltaxi");
		secondGroupPackages.add("com.taxich.calltaxi");
		secondGroupPackages.add("com.taxishr.calltaxi");
		secondGroupPackages.add("com.taxigcw.calltaxi");
		secondGroupPackages.add("com.taxipn.calltaxi");
		secondGroupPackages.add("com.taxidaf.calltaxi");
		secondGroupPackages.add("com.taxite.calltaxi");
		secondGroupPackages.add("com.taxipdd.calltaxi");
		secondGroupPackages.add("com.taxisnf.calltaxi");
		secondGroupPackages.add("com.taxifuj.calltaxi");

		// 不顯示開通簡訊的包名
		thirdGroupPackages.add("com.tainantaxi.calltaxi");
		thirdGroupPackages.add("com.taxicc.calltaxi");
		thirdGroupPackages.add("com.taxifst.calltaxi");
		thirdGroupPackages.add("com.taxihu.calltaxi");
		thirdGroupPackages.add("com.taxisw.calltaxi");
		thirdGroupPackages.add("com.taxiem.calltaxi");

		if (firstGroupPackages.contains(packageName))
		{
			NetworkService.showActivateSms = true;
			NetworkService.activateBySms = false;
		}
		else if (secondGroupPackages.contains(packageName))
		{
			NetworkService.showActivateSms = true;
			NetworkService.activateBySms = true;
		}
		else if (thirdGroupPackages.contains(packageName))
		{
			NetworkService.showActivateSms = false;
		}

		if (packageName.equals("com.samplepay.calltaxi"))
		{
			NetworkService.serverPort = 7107;
			NetworkService.serviceAccount = "service@dispatch.example";
		}
	}
	
	/**
	 * For the two packages in the local list, turns the checkbox and forgot-password text black
	 * and gives the four link labels a shared background colour; every other package keeps the
	 * layout's styling. It uses the view fields, so onCreate calls it only after the lookups.
	 */
	private void applyPackageStyle()
	{
		String packageName = getPackageName();

		List whiteLists = new ArrayList();
		whiteLists.add("com.taxidws.calltaxi");
		whiteLists.add("com.tainantaxi.calltaxi");

		if (whiteLists.contains(packageName))
		{
			autoLoginCheck.setTextColor(Color.BLACK);
			forgotPasswordText.setTextColor(Color.BLACK);
			fleetListText.setBackgroundResource(R.color.login_link_background);
			activateSmsText.setBackgroundResource(R.color.login_link_background);
			newRegisterText.setBackgroundResource(R.color.login_link_background);
			privacyPolicyText.setBackgroundResource(R.color.login_link_background);
		}
	}
	
	/**
	 * Collects every entry of the inherited permissions array that is not yet granted, plus
	 * POST_NOTIFICATIONS on API 33 and above. If anything is missing, it shows the disclosure
	 * dialog and stops; the permission request itself starts only from that dialog. If nothing is
	 * missing and canLogin is still true, it may schedule the automatic login. It is called from
	 * both onCreate and onRestart.
	 */
	private void requestPermissions()
	{
		List toRequestPermissions = new ArrayList();

		for (int i = 0; i < permissions.length; i++)
		{
			String permission = permissions[i];

			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
			{
				toRequestPermissions.add(permission);
			}
		}

		// POST_NOTIFICATIONS is a runtime permission only from API 33, so on older systems it is
		// never added to the list.
		if (Build.VERSION.SDK_INT >= 33)
		{
			if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
			{
				toRequestPermissions.add("android.permission.POST_NOTIFICATIONS");
			}
		}

		if (toRequestPermissions.size() > 0)
		{
			AlertDialog.Builder builder = null;
			View view = null;
			TextView titleText = null;
			TextView messageTetxView = null;
			Button okButton = null;
			Button cancelButton = null;
			String message = "";

			builder = new AlertDialog.Builder(context);
			view = LayoutInflater.from(context).inflate(R.layout.dialog_privacy, null);
			titleText = (TextView) view.findViewById(R.id.dialog_title);
			messageTetxView = (TextView) view.findViewById(R.id.dialog_message);
			okButton = (Button) view.findViewById(R.id.dialog_ok_button);
			cancelButton = (Button) view.findViewById(R.id.dialog_cancel_button);

			builder.setView(view);

			// The disclosure text is built in pieces. The activation sentence depends on the
			// package group, and the notification sentence is added only when that permission is
			// among the missing ones.
			String appName = getString(R.string.app_name);
			String simpleAppName = "關於「" + appName + "」(以下簡稱[本APP])";
			message = simpleAppName;
			message += "\n※本APP於其內部、依照蒐集之目的進行處理和利用、或為完成提供服務或履行合約義務之必要、或依照相關法令規定或有權政府機關之命令或要求，否則 本APP不會將足以識別使用者身分的個人資料提供給第三人（包括境內及境外）、或移作蒐集目的以外之使用。";
			message += "\n※本APP註冊帳號必須使用您的[手機號碼],註冊後";

			String packageName = getPackageName();

			// A package in the second group is told to send the activation SMS, one in the third
			// to enter the code it receives; a package in neither group gets no sentence here.
			if (secondGroupPackages.contains(packageName))
				message += "請發送開通簡訊,確認簡訊號碼與帳號無誤";
			else if (thirdGroupPackages.contains(packageName))
				message += "請收簡訊輸入開通碼";

			message += "。\n※您的[姓氏]與[性別]將提供給駕駛,當駕駛抵達確認用車人身分,防止誤載他人。";
			message += "\n※為提供[電話聯絡]服務，叫車後,當駕駛\"無法找到您\"，您的手機號碼(帳號)會提供駕駛暫時使用並與您聯絡,當旅程結束時駕駛無法再次取得您的手機號碼。";
			message += "\n※為提供地圖上[我的位置]服務，請允許[手機GPS]權限，節省輸入上車地址時間。";
			
			if (toRequestPermissions.contains("android.permission.POST_NOTIFICATIONS"))
				message += "\n※當駕駛已抵達上車地點,系統會主動通知您車輛已到達,請允許[通知]權限。";
			
			message += "\n※本APP絕不會提供、交換、出租或出售任何您的個人資料給其他個人、團體、私人企業或公務機關，但有法律依據或合約義務者，不在此限。\n前項但書之情形包括不限於：\n\u2027 經由您同意。\n\u2027 法律明文規定。\n\u2027 當您在本APP的行為，違反本APP的服務條款或可能損害或妨礙本APP權益或導致任何人遭受損害時，經本APP揭露您的個人資料是為了辨識、聯絡或採取法律行動所必要者。";

			titleText.setText("醒目揭露事項須知");
			messageTetxView.setText(message);

			// The button bound to dialog_ok_button closes the dialog and finishes the activity
			// without requesting any permission.
			okButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (noticeDialog != null)
					{
						noticeDialog.dismiss();
						noticeDialog = null;
					}

					finish();
				}
			});

			// The button bound to dialog_cancel_button closes the dialog and calls the inherited
			// requestAppPermissions.
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (noticeDialog != null)
					{
						noticeDialog.dismiss();
						noticeDialog = null;
					}

					requestAppPermissions();
				}
			});
			
			// A dialog still open from an earlier call is dismissed first, so noticeDialog always
			// refers to the one on screen.
			if (noticeDialog != null)
			{
				noticeDialog.dismiss();
				noticeDialog = null;
			}

			noticeDialog = builder.show();
			// With outside touches disabled and the key listener below consuming every key, back
			// included, the dialog can only close through its two buttons.
			noticeDialog.setCanceledOnTouchOutside(false);

			// 不允許以返回鍵關閉
			noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent)
				{
					return true;
				}
			});
		}
		else if (canLogin)
		{
			// context is cast back to this activity so the delayed runnable can reach the
			// inherited handler and doLogin.
			LoginActivity me = (LoginActivity) context;
			String packageName = getPackageName();
			SharedPreferences account = getSharedPreferences("Account", Context.MODE_PRIVATE);
			String phoneNumber = account.getString("PhoneNum", "");
			String password = account.getString("PassWord", "");
			boolean isAuto = account.getBoolean("isAuto", true);

			// The automatic login runs for one package only. It needs the auto flag (default
			// true), a stored push token and both saved credentials. doLogin then reads the input
			// fields that onCreate or onRestart filled from the same Account preferences.
			if (packageName.equals("com.taxiem.calltaxi") && isAuto && ! getSharedPreferences("FCM", Context.MODE_PRIVATE).getString("registration_token", "").equals("") && ! phoneNumber.equals("") && ! password.equals(""))
			{
				// Posted with a 500 ms delay on the handler instead of being called directly
				// inside the permission check.
				me.handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						me.doLogin();
					}
				}, 500);
			}
		}
	}

	/**
	 * Binds NetworkService every time; bindNetworkService ignores the call if a connector already
	 * exists. LinphoneService is bound only when getInstance reports no running instance.
	 */
	private void startServices()
	{
		Intent intent = null;
		LinphoneService linphoneService = null;

		intent = new Intent(LoginActivity.this, NetworkService.class);
		bindNetworkService(intent);

		linphoneService = LinphoneService.getInstance();

		if (linphoneService == null)
		{
			intent = new Intent().setClass(LoginActivity.this, LinphoneService.class);
			bindLinphoneService(intent);
		}
	}

	/**
	 * Shows a phone-number dialog for password recovery, filled with the number typed on the login
	 * screen. Its country button starts on the first otherAreas entry and then moves to the entry
	 * whose name matches the login screen's country button. OK sends a RequestPassword request,
	 * whose reply parseResponse handles. An empty number only shows a toast.
	 */
	private void showPasswordRecoveryDialog(String phoneNumber)
	{
		// Only one recovery dialog is kept; an open one is dismissed before a new one is built.
		if (forgotPasswordDialog != null)
		{
			forgotPasswordDialog.dismiss();
			forgotPasswordDialog = null;
		}

		Button cancelButton = null;
		Button okButton = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int layoutId = R.layout.dialog_phone_input;
		View view = LayoutInflater.from(context).inflate(layoutId, null);

		builder.setView(view);

		LinearLayout countryPanel = (LinearLayout) view.findViewById(R.id.phone_dialog_country_panel);
		EditText phoneNumberText = (EditText) view.findViewById(R.id.phone_dialog_phone);
		Button countryButton = (Button) view.findViewById(R.id.phone_dialog_country_button);
		cancelButton = (Button) view.findViewById(R.id.phone_dialog_cancel);
		okButton = (Button) view.findViewById(R.id.phone_dialog_ok);
		TextView titleTextView = (TextView) view.findViewById(R.id.phone_dialog_title);

		String defaultCountry, defaultCountryCode;

		// Each otherAreas entry has the form "name,code"; the first entry supplies the default
		// name for the button text and the code for its tag.
		if (NetworkService.otherAreas.length > 0)
		{
			String[] countrys = NetworkService.otherAreas[0].split(",");
			defaultCountry = countrys[0];
			defaultCountryCode = countrys[1];
			countryButton.setText(defaultCountry);
			countryButton.setTag(defaultCountryCode);
		}

		// With exactly one area there is nothing to choose, so the country row is hidden.
		if (NetworkService.otherAreas.length == 1)
			countryPanel.setVisibility(View.GONE);

		// This reads the login screen's country button field, not the dialog's local button of the
		// same name, so the dialog starts on the country already chosen for login.
		String country = this.countryButton.getText().toString();

		for (String item : NetworkService.otherAreas)
		{
			if (item.indexOf(",") != -1)
			{
				String[] countrys = item.split(",");
				defaultCountry = countrys[0];
				defaultCountryCode = countrys[1];

				if (country.equals(defaultCountry))
				{
					countryButton.setText(defaultCountry);
					countryButton.setTag(defaultCountryCode);
					break;
				}
			}
		}

		// A choice in the picker is written onto the dialog's own button only; the login screen's
		// button keeps its country.
		countryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();
				LoginActivity.this.showCountryPicker(context, countryButton);
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();

				if (forgotPasswordDialog != null)
				{
					forgotPasswordDialog.dismiss();
					forgotPasswordDialog = null;
				}

				String phoneNumber = phoneNumberText.getText().toString();

				if (phoneNumber.length() > 0)
				{
					// A null tag (no area configured) sends an empty country code. For example,
					// number 0912 with tag "X" gives
					// "%Act=RequestPassword^PnrPhone=0912^CountryCode=X$".
					Object countryTag = countryButton.getTag();
					String countryCode = (countryTag != null) ? countryTag.toString() : "";
					String request = "%Act=RequestPassword^PnrPhone=" + phoneNumber + "^CountryCode=" + countryCode + "$";
					// The inherited RequestTask is created against this activity, so its reply
					// comes back to parseResponse below.
					BaseActivity.RequestTask task = LoginActivity.this.new RequestTask(context, request);
					task.start();
				}
				else
				{
					Toast.makeText(context, "輸入有誤，請重新操作。", Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();

				if (forgotPasswordDialog != null)
				{
					forgotPasswordDialog.dismiss();
					forgotPasswordDialog = null;
				}
			}
		});

		// The number is filled in before the dialog is shown, so the user sees the login input's
		// current text.
		phoneNumberText.setText(phoneNumber);
		forgotPasswordDialog = builder.show();
	}

	/**
	 * Removes this activity's data receiver when disconnectNetworkService returns a service. It
	 * then unbinds the voice-service connection and clears the connector, so bindLinphoneService
	 * can create a new one.
	 */
	public void unbindLinphoneService()
	{
		if (this.linphoneServiceConnector != null)
		{
			NetworkService networkService = null;

			networkService = this.disconnectNetworkService();

			if (networkService != null)
				networkService.removeDataReceiver(this.getLocalClassName());

			this.linphoneServiceConnector.unbindService();
			this.linphoneServiceConnector = null;
		}
	}
	
	/**
	 * Splits the raw reply on recordSeparator, strips startMarker from each record, decrypts it
	 * with AesCipher and splits the text on '^' into name=value pairs. When act is non-empty,
	 * records for other acts are skipped. The first record for the requested act is handled, and
	 * the bundle is returned with isBreak=true. All locals live outside the loop, so a value read
	 * from an earlier record is still set when a later record is handled.
	 */
	@Override
	public Bundle parseResponse(String response, String act, String sessionID, boolean needEncrypt)
	{
		int i = 0;
		String[] subArray = null;
		String item = "";

		String acct = "";
		String result = "";
		String reason = "";
		String fleetList = "";
		String fleet = "";
		String phoneNum = "";
		String pnrCompany = "";

		String smsMachinePhoneNo = "";
		String smsContent = "";

		String paymentMethod = "";
		String email = "";
		String birthday = "";
		String pnrName = "";
		String pnrTitle = "";

		String taxiService = "";
		String carType = "";
		String specialNotice = "";
		String mtpInfoList = "";
		String taxiExTimes = "";
		String dispatchInterval = "";
		String taxiFeeList = "";
		String paxCountyOnly = "";
		String shuttleDestination = "";
		String heartBeat = "";
		String taxiBasicFee = "";
		String taxiBasicDistance = "";
		String taxiUnitFee = "";
		String taxiUnitDistance = "";
		String taxiFeeTopFactor = "";
		String taxiFeeBottomFactor = "";
		String appCarLocationUrl = "";
		String enableSelectDriver = "";
		String enableCoupon = "";
		String meNGoCardNo = "";
		String meNGoIdent = "";
		String meNGoMaxCutBon = "";
		String sipServerGw = "";
		int showCar = 0;
		String googleMapKey = "";

		String employeeID = "";
		String employeeName = "";
		String employeeStatus = "";
		String companyTaxIdNumber = "";
		String departmentName = "";
		String companyPayStatus = "";
		String showFleet = "";

		String appOSMerchantId = "";
		String appID = "";
		String appKey = "";
		String androidMerchantPublicKey = "";
		String fareUrl = "";
		String enableReserve = "";
		String reserveMinMinute = "";
		String reserveMaxMinute = "";

		String contractUrl = "";
		String readMeUrl = "";
		// 接駁服務照片
		String servicePictureList = "";
		// 車款相片
		String carPictureList = "";
	
		// The returned bundle carries only isBreak; it stays without that key when the loop ends,
		// returns early or an exception is caught.
		Bundle result0 = new Bundle();

		try
		{
			//一段一段解訊息
			String[] sArray = response.split(recordSeparator);
			int length = sArray.length;

			for (i = 0; i < length; i++)
			{
				String encryptString = sArray[i];
	
				// Returns as soon as acct, taken from an earlier record, equals the requested act,
				// before another record is decrypted.
				if (acct.equals(act))
				{
					//Act已經找到就離開
					return result0;
				}
	
				encryptString = encryptString.replaceAll(startMarker, "");
	
				//解碼
				String decryptString = AesCipher.decrypt(encryptString, null);
				NetworkService.log("Read", decryptString);
	
				//取得^當分隔符號的字串
				if (decryptString.indexOf("^") != -1)
				{
					// Example: "Act=PnrLogin^Result=0^FleetList=A`1`X" sets acct to "PnrLogin",
					// result to "0" and fleetList to "A`1`X". A record without '^' sets nothing,
					// and acct keeps its previous value.
					subArray = decryptString.split("\\^");
	
					//再取得單一元素的名稱和數值 (名稱=數值)
					for (String key: subArray)
					{
						int splitIndex = key.indexOf("=");
	
						if (splitIndex != -1)
						{
							// Split at the first '=' only: "Key=a=b" gives the name "Key" and the
							// value "a=b", and a pair with an empty value gives an empty string.
							String[] arr = new String[] { key.substring(0, splitIndex), key.substring(splitIndex + 1) };
	
							if (arr[0].equals("Act"))
							{
								acct = arr[1];
							}
							else if (arr[0].equals("PnrID"))
							{
								// PnrID is written straight into NetworkService while the loop
								// runs, even for records that are later skipped.
								NetworkService.passengerId = arr[1];
							}
							else if (arr[0].equals("PassengerName"))
							{
								pnrName = arr[1];
							}
							else if (arr[0].equals("PassengerTitle"))
							{
								pnrTitle = arr[1];
							}
							else if (arr[0].equals("PnrCompany"))
							{
								pnrCompany = arr[1];
							}
							else if (arr[0].equals("Email"))
							{
								email = arr[1];
							}
							else if (arr[0].equals("Birthday"))
							{
								birthday = arr[1];
							}
							else if (arr[0].equals("Result"))
							{
								result = arr[1];
							}
							else if (arr[0].equals("Reason"))
							{
								reason = arr[1];
							}
							else if (arr[0].equals("FleetList"))
							{
								fleetList = arr[1];
							}
							else if (arr[0].equals("Version"))
							{
							}
							else if (arr[0].equals("MustUpdate"))
							{
							}
							else if (arr[0].equals("TaxiService"))
							{
								taxiService = arr[1];
							}
							else if (arr[0].equals("SpecialNotice"))
							{
								specialNotice = arr[1];
							}
							else if (arr[0].equals("CarType"))
							{
								carType = arr[1];
							}
							else if (arr[0].equals("ShuttleDestination"))
							{
								shuttleDestination = arr[1];
							}
							else if (arr[0].equals("TaxiBasicFee"))
							{
								taxiBasicFee = arr[1];
							}
							else if (arr[0].equals("TaxiBasicDistance"))
							{
								taxiBasicDistance = arr[1];
							}
							else if (arr[0].equals("TaxiUnitFee"))
							{
								taxiUnitFee = arr[1];
							}
							else if (arr[0].equals("TaxiUnitDistance"))
							{
								taxiUnitDistance = arr[1];
							}
							else if (arr[0].equals("TaxiFeeTopFactor"))
							{
								taxiFeeTopFactor = arr[1];
							}
							else if (arr[0].equals("TaxiFeeBottomFactor"))
							{
								taxiFeeBottomFactor = arr[1];
							}
							else if (arr[0].equals("ExtraDispatchTimes"))
							{
								taxiExTimes = arr[1];
							}
							else if (arr[0].equals("DispatchInterval"))
							{
								dispatchInterval = arr[1];
							}
							else if (arr[0].equals("TaxiFeeList"))
							{
								taxiFeeList = arr[1];
							}
							else if (arr[0].equals("MTPInfoList"))
							{
								mtpInfoList = arr[1];
							}
							else if (arr[0].equals("SMSPhoneNo"))
							{
							}
							else if (arr[0].equals("SMSMachinePhoneNo"))
							{
								smsMachinePhoneNo = arr[1];
							}
							else if (arr[0].equals("SMSContent"))
							{
								smsContent = arr[1];
							}
							else if (arr[0].equals("PaymentMethod"))
							{
								// 付款方式
								paymentMethod = arr[1];
							}
							else if (arr[0].equals("CarPictureList"))
							{
								// 車款相片
								carPictureList = arr[1];
							}
							else if (arr[0].equals("ServicePictureList"))
							{
								// 接駁服務圖示
								servicePictureList = arr[1];
							}
							else if (arr[0].equals("FareURL"))
							{
								fareUrl = arr[1];
							}
							else if (arr[0].equals("AppOSMerchantID"))
							{
								appOSMerchantId = arr[1];
							}
							else if (arr[0].equals("AppID"))
							{
								appID = arr[1];
							}
							else if (arr[0].equals("AppKey"))
							{
								appKey = arr[1];
							}
							else if (arr[0].equals("AndroidMerchantPublicKey"))
							{
								androidMerchantPublicKey = arr[1];
							}
							else if (arr[0].equals("EmployeeID"))
							{
								// 員工編號
								employeeID = arr[1];
							}
							else if (arr[0].equals("EmployeeName"))
							{
								// 員工姓名
								employeeName = arr[1];
							}
							else if (arr[0].equals("EmployeeStatus"))
							{
								// 員工狀態
								employeeStatus = arr[1];
							}
							else if (arr[0].equals("CompanyTaxIDNumber"))
							{
								// 公司統一編號
								companyTaxIdNumber = arr[1];
							}
							else if (arr[0].equals("DepartmentName"))
							{
								// 部門
								departmentName = arr[1];
							}
							else if (arr[0].equals("CompanyPayStatus"))
							{
								companyPayStatus = arr[1];
							}
							else if (arr[0].equals("ShowFleet"))
							{
								// 是否顯示選車隊
								showFleet = arr[1];
							}
							else if (arr[0].equals("GoogleMapKey"))
							{
								googleMapKey = arr[1];
							}
							else if (arr[0].equals("EnableReserve"))
							{
								enableReserve = arr[1];
							}
							else if (arr[0].equals("ReserveMinMinute"))
							{
								reserveMinMinute = arr[1];
							}
							else if (arr[0].equals("ReserveMaxMinute"))
							{
								reserveMaxMinute = arr[1];
							}
							else if (arr[0].equals("EnableSelectDriver"))
							{
								enableSelectDriver = arr[1];
							}
							else if (arr[0].equals("Contract_URL"))
							{
								contractUrl = arr[1];
							}
							else if (arr[0].equals("ReadMe_URL"))
							{
								readMeUrl = arr[1];
							}
							else if (arr[0].equals("MeNGoCardNo"))
							{
								meNGoCardNo = arr[1];
							}
							else if (arr[0].equals("MeNGoIdent"))
							{
								meNGoIdent = arr[1];
							}
							else if (arr[0].equals("MeNGoMaxCutBon"))
							{
								meNGoMaxCutBon = arr[1];
							}
							else if (arr[0].equals("EnableCoupon"))
							{
								enableCoupon = arr[1];
							}
							else if (arr[0].equals("AppCarLocationURL"))
							{
								appCarLocationUrl = arr[1];
							}
							else if (arr[0].equals("SipServerGW"))
							{
								// SIP Server GW位置
								sipServerGw = arr[1];
							}
							else if (arr[0].equals("HeartBeat"))
							{
								heartBeat = arr[1];
							}
							else if (arr[0].equals("ShowCar"))
							{
								// ShowCar is parsed without its own try, so a non-numeric value
								// throws into the outer catch, and the reply is returned without
								// being handled.
								showCar = Integer.parseInt(arr[1]);
							}
							else if (arr[0].equals("PAXCountyOnly"))
							{
								paxCountyOnly = arr[1];
							}
						}
					}
				}

				// 不是要處理的 Act 就繼續讀下一段
				if (! acct.equals(act) && ! act.equals(""))
				{
					// Reached when act is non-empty and this record belongs to another act; the
					// values it set stay in the locals for the records that follow.
					continue;
				}

				String errorString = "";

				// On Result "0", PnrLogin copies the login settings into NetworkService, downloads
				// the pictures, saves the profile and switches to the map screen on the UI thread.
				// On any other result it clears the login state and shows Reason.
				if (acct.equals("PnrLogin"))
				{
					//App client登入帳號密碼
					NetworkService.googleMapKey = "";
	
					// These are reset before the result is checked, so a failed login never keeps
					// the previous session's map key, fare URL or county list.
					NetworkService.fareUrl = "";
					NetworkService.paxCountyList.clear();
	
					if (result.equals("0"))
					{
						//登入成功
						saveFleetList(context, fleetList);
	
						// The raw list was saved above for loadFleetList. Items are
						// "name`phone`address" separated by '|'; "A`1`X|B`2" keeps only A, because
						// B has fewer than three parts.
						List fleetInfoList = new ArrayList();
	
						String[] fleetArray = fleetList.split("\\|");
	
						for (String fleetItem2 : fleetArray)
						{
							if (fleetItem2.trim().length() > 0)
							{
								String[] array = fleetItem2.split("\\`");
	
								if (array.length >= 3)
								{
									fleet = array[0];
									phoneNum = array[1];
									String address = array[2];
									FleetInfo fleetInfo = new FleetInfo(fleet, phoneNum, address);
									fleetInfoList.add(fleetInfo);
								}
							}
						}
	
						// The parsed list replaces the whole NetworkService list, so fleets
						// missing from this reply disappear.
						NetworkService.fleetInfoList = fleetInfoList;
	
						NetworkService.fareUrl = fareUrl;
						NetworkService.googleMapKey = googleMapKey;
						NetworkService.contractUrl = contractUrl;
						NetworkService.readMeUrl = readMeUrl;
						NetworkService.meNGoCardNo = meNGoCardNo;
						NetworkService.meNGoIdent = meNGoIdent;
						NetworkService.meNGoMaxCutBon = meNGoMaxCutBon;
						NetworkService.enableCoupon = enableCoupon;
						NetworkService.appCarLocationUrl = appCarLocationUrl;
	
						NetworkService.showCar = showCar;
	
						// An empty HeartBeat, or one that fails to parse, leaves the previous
						// interval unchanged.
						if (! heartBeat.equals(""))
						{
							try
							{
								NetworkService.heartBeat = Integer.parseInt(heartBeat);
							}
							catch (Exception ex)
							{
							}
						}
	
						NetworkService.sipServerGw = sipServerGw;
	
						// TaxiService, SpecialNotice, CarType and ShuttleDestination are each
						// split on '|', trimmed and cleared of blank items; " A | |B" gives [A,
						// B].
						List serviceList = new ArrayList();
						subArray = taxiService.split("\\|");
	
						for (String s: subArray)
						{
							item = s.trim();
	
							if (item.length() > 0)
							{
								serviceList.add(item);
							}
						}
	
						List noticeArrayList = new ArrayList();
						String[] sArray2 = specialNotice.split("\\|");
	
						for (String s: sArray2)
						{
							item = s.trim();
	
							if (item.length() > 0)
							{
								noticeArrayList.add(item);
							}
						}
	
						List carTypeList = new ArrayList();
						sArray2 = carType.split("\\|");
	
						for (String s: sArray2)
						{
							item = s.trim();
	
							if (item.length() > 0)
							{
								carTypeList.add(item);
							}
						}
	
						NetworkService.specialNoticeList = noticeArrayList;
						NetworkService.taxiServiceList = serviceList;
						NetworkService.carTypeList = carTypeList;
	
						List arrayList = new ArrayList();
						// PAXCountyOnly uses ';' and also drops repeats: "N;S;N" gives [N, S].
						sArray2 = paxCountyOnly.split(";");
	
						for (String s: sArray2)
						{
							item = s.trim();
	
							if (! item.equals("") && ! arrayList.contains(item))
							{
								arrayList.add(item);
							}
						}
	
						NetworkService.paxCountyList = arrayList;

						List list2 = new ArrayList();
						sArray2 = shuttleDestination.split("\\|");
	
						for (String s: sArray2)
						{
							item = s.trim();
	
							if (item.length() > 0)
							{
								list2.add(item);
							}
						}
	
						NetworkService.shuttleDestinationList = list2;
	
						// Each numeric setting is written only when present. A non-numeric value
						// throws into the outer catch, which skips every step after it, including
						// the switch to the map screen.
						if (! taxiBasicFee.equals(""))
						{
							NetworkService.taxiBasicFee = Double.parseDouble(taxiBasicFee);
						}
	
						if (! taxiBasicDistance.equals(""))
						{
							NetworkService.taxiBasicDistance = Double.parseDouble(taxiBasicDistance);
						}
	
						if (! taxiUnitFee.equals(""))
						{
							NetworkService.taxiUnitFee = Double.parseDouble(taxiUnitFee);
						}
	
						if (! taxiUnitDistance.equals(""))
						{
							NetworkService.taxiUnitDistance = Double.parseDouble(taxiUnitDistance);
						}
	
						if (! taxiFeeTopFactor.equals(""))
						{
							NetworkService.taxiFeeTopFactor = Double.parseDouble(taxiFeeTopFactor);
						}
	
						if (! taxiFeeBottomFactor.equals(""))
						{
							NetworkService.taxiFeeBottomFactor = Double.parseDouble(taxiFeeBottomFactor);
						}
	
						if (! taxiExTimes.equals(""))
						{
							NetworkService.extraDispatchTimes = Integer.parseInt(taxiExTimes);
						}
	
						if (! dispatchInterval.equals(""))
						{
							NetworkService.dispatchInterval = Integer.parseInt(dispatchInterval);
						}
	
						if (! taxiFeeList.equals(""))
						{
							NetworkService.taxiFeeList = taxiFeeList;
						}
	
						if (! enableSelectDriver.equals(""))
						{
							NetworkService.enableSelectDriver = Integer.parseInt(enableSelectDriver);
						}
	
						// An empty MTPInfoList keeps the previous list instead of clearing it.
						if (! mtpInfoList.equals(""))
						{
							List mtpInfoArrayList = new ArrayList();
							sArray2 = mtpInfoList.split("\\|");
	
							for (String s: sArray2)
							{
								item = s.trim();
	
								if (item.length() > 0)
								{
									mtpInfoArrayList.add(item);
								}
							}
	
							NetworkService.mtpInfoList = mtpInfoArrayList;
						}
	
						// Items are "key`url". An item is skipped if either part is missing or if
						// key plus ".png" is not a plain file name. For each kept item an existing
						// Car/<key>.png is deleted; the last path segment of the URL becomes the
						// file name downloaded into /Car and recorded for the key.
						if (! carPictureList.equals(""))
						{
							// 車款相片
							NetworkService.carPictureMap.clear();
							sArray2 = carPictureList.split("\\|");
	
							for (String s: sArray2)
							{
								item = s.trim();
								String[] array2 = item.split("`");
	
								if (array2.length < 2)
								{
									continue;
								}
	
								String key = array2[0];
								String value = array2[1];
	
								if (key.equals(""))
								{
									continue;
								}
	
								if (value.equals(""))
								{
									continue;
								}
	
								if (! isPlainFileName(key + ".png"))
								{
									continue;
								}
	
								try
								{
									File dir = this.context.getExternalFilesDir(null);
									File file = new File(dir.getAbsolutePath() + "/Car/" + key + ".png");
	
									if (file.exists())
									{
										file.delete();
									}
	
									// Example: "sedan`x/y/c.png" splits the URL into [x, y,
									// c.png], so "c.png" is downloaded and sedan maps to it.
									array2 = value.split("/");
	
									if (array2.length > 0)
									{
										String httpUrl = value;
										int URLLength = array2.length;
										String[] sArray3 = value.split("/");
										String fileName = sArray3[URLLength - 1];
	
										if (! isPlainFileName(fileName))
										{
											continue;
										}
	
										// 車輛種類、照片可能會相同
										if (! NetworkService.carPictureMap.containsKey(key))
										{
											// Only the first item for a key is recorded and
											// downloaded; later items with the same key are
											// ignored.
											NetworkService.carPictureMap.put(key, fileName);
											downloadPicture("/Car", fileName, httpUrl);
										}
									}
								}
								catch (Exception ex)
								{
									// A failure for one picture is logged, and the loop goes on
									// with the next item.
									NetworkService.log("SaveDrawable", ex.getMessage());
								}
							}
						}
	
						// Items are "key`url"; the key gets ".png" appended unless it already ends
						// with it, so "bus`x/y/z" is downloaded into /Service as "bus.png". These
						// names are not added to carPictureMap.
						if (! servicePictureList.equals(""))
						{
							// 接駁服務圖示
							String httpUrl = "";
							String fileName = "";
	
							sArray2 = servicePictureList.split("\\|");
	
							for (String s: sArray2)
							{
								item = s.trim();
								String[] array2 = item.split("`");
	
								if (array2.length < 2)
								{
									continue;
								}
	
								String key = array2[0];
	
								if (key.equals(""))
								{
									continue;
								}
	
								httpUrl = array2[1];
	
								if (httpUrl.equals(""))
								{
									continue;
								}
	
								if (! key.endsWith(".png"))
								{
									key = key + ".png";
								}

								fileName = key;
	
								if (! isPlainFileName(fileName))
								{
									continue;
								}
	
								try
								{
									downloadPicture("/Service", fileName, httpUrl);
								}
								catch (Exception ex)
								{
									NetworkService.log("SaveDrawable", ex.getMessage());
								}
							}
						}
	
						// The raw picture strings are stored even when empty, replacing the
						// previous session's values.
						NetworkService.carPictureList = carPictureList;
						NetworkService.servicePictureList = servicePictureList;
	
						// 個人資訊
						SharedPreferences Account = getSharedPreferences("Account", Context.MODE_PRIVATE);
						// 姓名
						Account.edit().putString("PnrName", pnrName).apply();
						// 稱謂
						Account.edit().putString("PnrTitle", pnrTitle).apply();
						// 公司
						Account.edit().putString("PnrCompany", pnrCompany).apply();
						// email
						Account.edit().putString("Email", email).apply();
						// birthday
						Account.edit().putString("Birthday", birthday).apply();
						// 付款方式
						paymentMethod = paymentMethod.replace("Apple Pay","");
						// The payment method is stored after one fixed label has been removed from
						// its text.
						NetworkService.paymentMethod = paymentMethod;
	
						// AppID
						NetworkService.appId = appID;
						// AppKey
						NetworkService.appKey = appKey;
						// AppOSMerchantID
						NetworkService.appOsMerchantId = appOSMerchantId;
						// AndroidMerchantPublicKey
						NetworkService.androidMerchantPublicKey = androidMerchantPublicKey;
	
						// companyPayStatus and showFleet keep their previous values when the reply
						// leaves them empty or they fail to parse.
						try
						{
							if (!companyPayStatus.equals(""))
							{
								NetworkService.companyPayStatus = Integer.parseInt(companyPayStatus);
							}
						}
						catch (Exception ex)
						{
						}

						try
						{
							if (!showFleet.equals(""))
							{
								NetworkService.showFleet = Integer.parseInt(showFleet);
							}
						}
						catch (Exception ex)
						{
						}
	
						NetworkService.enableReserve = enableReserve;

						// Both reserve limits share one try. An empty or unparsable minimum
						// therefore leaves the maximum unchanged as well; a bad maximum still
						// keeps the new minimum.
						try
						{
							NetworkService.reserveMinMinute = Integer.parseInt(reserveMinMinute);
							NetworkService.reserveMaxMinute = Integer.parseInt(reserveMaxMinute);
						}
						catch (Exception ex)
						{
						}
	
						//記下帳號密碼手機號等資訊
						runOnUiThread(new Runnable()
						{
							// The UI-thread part of a successful login: the country tag and the
							// checkbox are read here, and the map screen is opened from here.
							@Override
							public void run()
							{
								Object countryTag = countryButton.getTag();
								String countryCode = (countryTag != null) ? countryTag.toString() : "";
								// The phone and password come from the fields set by doLogin, not
								// from the reply.
								NetworkService.phoneNumber = phoneNumber;
								NetworkService.password = password;
								NetworkService.countryCode = countryCode;
	
								// Credentials are saved only while auto-login is ticked; otherwise
								// the Account preferences keep whatever they already held.
								if (autoLoginCheck.isChecked())
								{
									SharedPreferences Account = getSharedPreferences("Account", Context.MODE_PRIVATE);
									Account.edit().putString("PhoneNum", phoneNumber).apply();
									Account.edit().putString("PassWord", password).apply();
									Account.edit().putString("CountryCode", countryCode).apply();
									Account.edit().putBoolean("isAuto", autoLoginCheck.isChecked()).apply();
								}
	
								Handler handler = NetworkService.handler;
	
								if (handler != null)
								{
									// An empty message 0 goes to NetworkService's handler when one
									// exists; what it starts is decided by that handler.
									handler.sendEmptyMessage(0);
								}
	
								Intent activityIntent = new Intent();
								activityIntent.setClass(context, MapsActivity.class);
								activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// CLEAR_TOP removes any activities above an existing map screen
								// instead of stacking a second one.
								openActivity(activityIntent, 0);
	
								//登入成功後清除同一手機號的註冊資料
								SharedPreferences newRegister = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);
								String phoneNumber = newRegister.getString("PnrPhone", "");
	
								// The pending registration is cleared only when its phone equals
								// the number just used. While it stays, onCreate keeps opening
								// OpenCodeActivity on every start.
								if (LoginActivity.this.phoneNumber.equals(phoneNumber))
								{
									SharedPreferences.Editor editor2 = newRegister.edit();
									editor2.clear();
									editor2.commit();
								}
							}
						});
	
						// 設定公司資訊
						NetworkService.employeeId = "";
						// The company fields are blanked and then set from the reply, so keys the
						// reply leaves out end up empty.
						NetworkService.employeeName = "";
						NetworkService.employeeStatus = "";
						NetworkService.companyTaxIdNumber = "";
						NetworkService.departmentName = "";
						NetworkService.employeeId = employeeID;
						NetworkService.employeeName = employeeName;
						NetworkService.employeeStatus = employeeStatus;
						NetworkService.companyTaxIdNumber = companyTaxIdNumber;
						NetworkService.pnrCompany = pnrCompany;
						NetworkService.departmentName = departmentName;
					}
					else
					{
						// A failed login drops the stored session values, so nothing from an
						// earlier login remains in NetworkService.
						NetworkService.clearLoginInfo();
	
						NetworkService.paymentMethod = "";
						NetworkService.phoneNumber = "";
						NetworkService.password = "";
						NetworkService.countryCode = "";
	
						errorString = reason;
						showMessage(errorString);
					}
				}
				else if (acct.equals("RequestPassword"))
				{
					// On Result "0" the success icon is shown. If Reason is empty, a default text
					// is built that names the email from the reply when one came back. Any other
					// result shows the confirm icon with Reason unchanged.
					int resID = 0;
	
					if (result.equals("0"))
					{
						resID = R.drawable.dialog_icon_success;
	
						if (reason.equals(""))
						{
							if (! email.equals(""))
							{
								reason = "查詢成功，密碼已送至您的信箱:\r\n" + email + "。";
							}
							else
							{
								reason = "查詢成功，密碼已送至您的信箱。";
							}
						}
					}
					else
					{
						resID = R.drawable.dialog_icon_confirm;
					}
	
					showMessage(resID, reason);
				}
				else if (acct.equals("GiveMeActivateSMSContent"))
				{
					//顯示開通簡訊內容，按開通就發送簡訊或撥號開通
					final String smsText = smsContent;
					// The content and number are copied into finals so the dialog runnable and its
					// button listener can use them.
					final String smsPhone = smsMachinePhoneNo;
	
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.register_sms_title);
							builder.setMessage(smsText);
	
							builder.setPositiveButton("開通", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									//如果支援簡訊
									if (NetworkService.activateBySms)
									{
										// Opens the messaging app with "smsto:" plus the encoded
										// number and the content as sms_body. The same intent is
										// tried once more on failure, and after that a toast asks
										// the user to phone instead.
										try
										{
											Intent intent = new Intent(Intent.ACTION_SENDTO);
											intent.setData(Uri.parse("smsto:" + Uri.encode(smsPhone)));
											intent.putExtra("sms_body", smsText);
											startActivity(intent);
										}
										catch (Exception ex)
										{
											try
											{
												Intent intent2 = new Intent(Intent.ACTION_SENDTO);
												intent2.setData(Uri.parse("smsto:" + Uri.encode(smsPhone)));
												intent2.putExtra("sms_body", smsText);
												startActivity(intent2);
											}
											catch (Exception ex2)
											{
												Toast.makeText(context, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
											}
										}
									}
									else
									{
										// Without SMS activation, the number is opened in the
										// dialer for the user to call.
										Uri phoneUri = Uri.parse("tel:" + smsPhone);
										Intent intent = new Intent(Intent.ACTION_DIAL, phoneUri);
										startActivity(intent);
									}
								}
							});
	
							//取消
							builder.setNegativeButton(R.string.cancel, null);
	
							//顯示
							builder.show();
						}
					});
				}

				// Marks the reply as handled for the requested act and stops the loop.
				result0.putBoolean("isBreak", true);
				return result0;
			}
		}
		catch (Exception ex)
		{
			// Any exception while decrypting or parsing returns the bundle without isBreak.
			return result0;
		}
	
		return result0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RegisterActivity is opened with registerRequestCode from the new-register link. When it
		// returns RESULT_OK, the activation SMS content is requested at once, and parseResponse
		// shows it.
		if (requestCode == registerRequestCode && resultCode == RESULT_OK)
		{
			RequestTask task = this.new RequestTask(context, "%Act=GiveMeActivateSMSContent$", "請稍候", "處理中");
			task.start();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the screen in a fixed order: package flags, initActivity, view lookups and
	 * listeners, restored credentials and country, device id and OS type, service binding,
	 * pending-registration redirect, fleet list and database preparation. The token check, styling
	 * and permission check come last. The last two use the views, and the permission check may
	 * start the automatic login.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		configureByPackage();

		initActivity();
		
		float density = getResources().getDisplayMetrics().density;
		// Logs the screen density in dpi; a density of 2.0 is logged as 320.
		NetworkService.log("dpi", String.valueOf((int)(density * 160.0f)));
		
		countryLayout = (LinearLayout)findViewById(R.id.login_country_layout);
		countryButton = (Button)findViewById(R.id.login_country_button);
		loginButton = (Button)findViewById(R.id.login_button);
		newRegisterText = (TextView)findViewById(R.id.login_new_register);
		privacyPolicyText = (TextView)findViewById(R.id.login_privacy_policy);
		
		autoLoginCheck = (CheckBox)findViewById(R.id.login_auto_check);
		phoneInput = (EditText)findViewById(R.id.login_phone_input);
		passwordInput = (EditText)findViewById(R.id.login_password_input);
				
		fleetListText = (TextView)findViewById(R.id.login_fleet_list);

		String defaultCountry, defaultCountryCode;

		// The first otherAreas entry is the default country; the country row is hidden when it is
		// the only one.
		if (NetworkService.otherAreas.length > 0)
		{
			String[] countrys = NetworkService.otherAreas[0].split(",");
			defaultCountry = countrys[0];
			defaultCountryCode = countrys[1];
			countryButton.setText(defaultCountry);
			countryButton.setTag(defaultCountryCode);
		}

		if (NetworkService.otherAreas.length == 1)
			countryLayout.setVisibility(View.GONE);
		else
			countryLayout.setVisibility(View.VISIBLE);
			
		privacyPolicyText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The privacy link opens a fixed policy page in whatever app handles ACTION_VIEW.
				Intent intent=new Intent("android.intent.action.VIEW",Uri.parse("http://www.dispatch.example/APPPrivacyPolicyTxt.html"));
				startActivity(intent);
			}
		});
		
		countryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();
				showCountryPicker(context, countryButton);
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				doLogin();
			}
		});
		
		newRegisterText.setOnClickListener(new View.OnClickListener()  
		{
			public void onClick(View view) 
			{
				new ClickFeedbackTask(view).start();

				// A saved registration with phone, country code and reason goes straight to
				// OpenCodeActivity. Otherwise RegisterActivity opens with registerRequestCode, so
				// onActivityResult can follow up.
				Intent activityIntent = null;

				//有註冊資訊，取得資訊看是要開通還是註冊
				SharedPreferences Account = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);
				String phoneNumber = Account.getString("PnrPhone", "");
				String countryCode = Account.getString("CountryCode", "");
				String reason = Account.getString("Reason", "");

				//有註冊訊息，直接開通
				if (! phoneNumber.equals("") && ! countryCode.equals("") && ! reason.equals(""))
				{
					activityIntent = new Intent();
					activityIntent.setClass(context, OpenCodeActivity.class);
					openActivity(activityIntent, 0);
				}
				else
				{
					activityIntent = new Intent();
					activityIntent.setClass(context, RegisterActivity.class);
					openActivity(activityIntent, registerRequestCode);
				}
			}
		});	
		
		forgotPasswordText = (TextView)findViewById(R.id.login_forgot_password);
				
		forgotPasswordText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();
				// The recovery dialog starts with whatever number is currently typed in the login
				// field.
				showPasswordRecoveryDialog(phoneInput.getText().toString());
			}
		});
		
		activateSmsText = (TextView)findViewById(R.id.login_activate_sms);
		
		activateSmsText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				RequestTask task = LoginActivity.this.new RequestTask(context, "%Act=GiveMeActivateSMSContent$", "請稍候", "處理中");
				task.start();
			}
		});
		
		// showActivateSms was set by configureByPackage at the start of onCreate.
		if (NetworkService.showActivateSms)
		{
			activateSmsText.setVisibility(View.VISIBLE);
		}
		else
		{
			activateSmsText.setVisibility(View.GONE);
		}
		
		// Unticking clears the whole Account file (saved phone, password, country and profile) and
		// then writes isAuto=false; ticking only writes isAuto=true.
		autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences Account = getSharedPreferences("Account", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = Account.edit();

				if (! isChecked)
				{
					editor.clear();
					editor.apply();
				}

				editor.putBoolean("isAuto", isChecked);
				editor.apply();
			}
		});
		
		SharedPreferences Account = getSharedPreferences("Account", Context.MODE_PRIVATE);
		String phoneNumber = Account.getString("PhoneNum", "");
		String password = Account.getString("PassWord", "");
		String countryCode = Account.getString("CountryCode", "");

		// Restores the country whose code was saved with the credentials; with no match, the
		// button keeps the first-area default.
		for (String item : NetworkService.otherAreas)
		{
			if (item.indexOf(",") != -1)
			{
				String[] countrys = item.split(",");
				defaultCountry = countrys[0];
				defaultCountryCode = countrys[1];

				if (countryCode.equals(defaultCountryCode))
				{
					countryButton.setText(defaultCountry);
					countryButton.setTag(defaultCountryCode);
					break;
				}
			}
		}
		
		phoneInput.setText(phoneNumber);
		passwordInput.setText(password);
		// Pressing Done with both fields filled ticks the auto-login box, so the credentials are
		// saved after the next successful login. Returning false lets the keyboard still handle
		// the action.
		passwordInput.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (phoneInput.getText().length() > 0 && passwordInput.getText().length() > 0)
					{
						autoLoginCheck.setChecked(true);
					}
				}
				
				return false;
			}
		});
		
		// A first launch has no stored flag, so the box starts ticked.
		boolean isAuto = Account.getBoolean("isAuto", true);
		autoLoginCheck.setChecked(isAuto);

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		try
		{
			// ANDROID_ID is later sent as IMEICode in the login request; a null value is stored as
			// an empty string.
			String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (androidId == null)
			{
				androidId = "";
			}

			NetworkService.deviceId = androidId;
		}
		catch (Exception ex)
		{
		}

		// Example: SDK 33 and model "M1" give "Android_33_M1". An empty or null model adds nothing
		// after the SDK number.
		String osType = "Android";

		try
		{
			osType = "Android_" + String.valueOf(android.os.Build.VERSION.SDK_INT);
			String model = Build.MODEL;

			if (model != null && ! model.equals(""))
			{
				osType = osType + "_" + model;
			}
		}
		catch (Exception ex)
		{
		}

		// The OS type sent with the login is cut to its first 50 characters.
		if (osType.length() > 50)
		{
			osType = osType.substring(0, 50);
		}

		NetworkService.phoneOsType = osType;

		// Services are bound before the pending-registration redirect, so they are bound even when
		// the activation page opens at once.
		startServices();

		//檢查有沒有註冊訊息，有註冊訊息，直接開通
		SharedPreferences newRegister = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);
		phoneNumber = newRegister.getString("PnrPhone", "");
		countryCode = newRegister.getString("CountryCode", "");

		// With all three registration values present, the activation page opens on top of this
		// screen, which stays underneath.
		String reason = newRegister.getString("Reason", "");

		if (! phoneNumber.equals("") && ! countryCode.equals("") && ! reason.equals(""))
		{
			//跳到開通頁
			Intent activityIntent = new Intent();
			activityIntent.setClass(context, OpenCodeActivity.class);
			openActivity(activityIntent, 0);
		}

		// loadFleetList fills NetworkService.fleetInfoList; the fleet link is shown only when that
		// list has entries.
		loadFleetList();

		if (NetworkService.fleetInfoList.size() > 0)
		{
			fleetListText.setVisibility(View.VISIBLE);
			fleetListText.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					new ClickFeedbackTask(view).start();
					showFleetDialog();
				}
			});	
		}
		else
		{
			fleetListText.setVisibility(View.GONE);
		}

		File db = null;
		URI uri = null;

		//刪除內部DB
		uri = URI.create("file:///data/data/" + getPackageName() + "/files/local.sqlite");
		// A local.sqlite under the app's files directory is deleted on every start; failures are
		// ignored.
		db = new File(uri);

		if (db.exists())
		{
			try
			{
				boolean deleted = db.delete();
				NetworkService.log("Local del", String.valueOf(deleted));
			}
			catch (Exception ex)
			{
			}
		}

		// If the post-office database lacks the County or Town table, its file is overwritten with
		// the bundled postoffice raw resource in 1024-byte chunks. Copy errors are ignored and
		// leave whatever was already written.
		SQLiteDatabase DB = PostOfficeDbHelper.getDatabase(context);
		NetworkService.log("Post DB Path", DB.getPath());

		List tableList = BaseActivity.queryStrings(DB, "SELECT name FROM sqlite_master WHERE type='table'");

		if (! tableList.contains("County") || ! tableList.contains("Town"))
		{
			//缺少資料表，就直接用內建的 raw db 取代
			try
			{
				InputStream in = getResources().openRawResource(R.raw.postoffice);
				FileOutputStream out = new FileOutputStream(DB.getPath());
				byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}

				out.close();
				in.close();
			}
			catch (Exception ex)
			{
			}
		}

		// These three run last; checkVersion may show a progress dialog, and requestPermissions
		// may show the disclosure or log in automatically.
		checkVersion();
		applyPackageStyle();
		requestPermissions();
	}

	@Override
	protected void onDestroy()
	{
		// canLogin returns to true so a new instance may log in automatically again.
		super.onDestroy();
		this.isActive = false;
		this.canLogin = true;
		unbindAllServices();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// The first back press broadcasts exitAction and consumes the key; repeats from holding
		// the key are passed to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (msg.getRepeatCount() == 0)
			{
				Intent serviceIntent = new Intent(exitAction);
				sendBroadcast(serviceIntent);
				return true;
			}
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected void onRestart()
	{
		// Reloads the credentials, country and auto flag from Account, because unticking the box
		// or a successful login may have changed them while the screen was hidden.
		super.onRestart();

		SharedPreferences Account = getSharedPreferences("Account", Context.MODE_PRIVATE);
		String phoneNumber = Account.getString("PhoneNum", "");
		String password = Account.getString("PassWord", "");
		String countryCode = Account.getString("CountryCode", "");

		String defaultCountry, defaultCountryCode;

		for (String item : NetworkService.otherAreas)
		{
			if (item.indexOf(",") != -1)
			{
				String[] countrys = item.split(",");
				defaultCountry = countrys[0];
				defaultCountryCode = countrys[1];

				if (countryCode.equals(defaultCountryCode))
				{
					countryButton.setText(defaultCountry);
					countryButton.setTag(defaultCountryCode);
					break;
				}
			}
		}

		phoneInput.setText(phoneNumber);
		passwordInput.setText(password);

		boolean isAuto = Account.getBoolean("isAuto", true);
		autoLoginCheck.setChecked(isAuto);

		// The permission check runs again on each return, so it may show the disclosure or, with
		// canLogin still true, log in automatically.
		requestPermissions();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Binds only when no connector exists, so repeated calls from startServices keep the first
	 * binding.
	 */
	public void bindNetworkService(Intent intent)
	{
		if (networkServiceConnector == null)
		{
			networkServiceConnector = new ServiceBinder(context);
			networkServiceConnector.bindToService(intent);
		}
	}

	public void bindLinphoneService(Intent intent)
	{
		if (linphoneServiceConnector == null)
		{
			linphoneServiceConnector = new ServiceBinder(context);
			linphoneServiceConnector.bindToService(intent);
		}
	}
	
	/**
	 * Rebuilds NetworkService.fleetInfoList from the FleetList saved by the last successful login.
	 * When nothing is saved, it uses a default hard-coded per package. Items are split on '|' and
	 * then on '`', and only those with at least three parts are kept. A package with no default
	 * and nothing saved leaves the current list as it is.
	 */
	public void loadFleetList()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("Fleet", Context.MODE_PRIVATE);
		String fleetList = sharedPreferences.getString("FleetList", "");

		if (fleetList.equals(""))
		{
			// 尚未儲存車隊清單時，使用包名對應的預設車隊
			String packageName = getPackageName();

			if (packageName.equals("com.taxihpp.calltaxi"))
			{
				fleetList = "範例車隊05`0200000005`台北";
			}
			else if (packageName.equals("com.tainancht.calltaxi"))
			{
				fleetList = "範例車隊06`060000006`台南";
			}
			else if (packageName.equals("com.taxitl.calltaxi"))
			{
				fleetList = "範例車隊13`070000013`高雄";
			}
			else if (packageName.equals("com.taxicc.calltaxi"))
			{
				fleetList = "範例車隊02`060000002`台南";
			}
			else if (packageName.equals("com.taxigcw.calltaxi"))
			{
				fleetList = "範例車隊08`(02)0000-0008`新北市";
			}
			else if (packageName.equals("com.taxifuj.calltaxi"))
			{
				fleetList = "範例車隊09`0200000009`新北市";
			}
			else if (packageName.equals("com.taxich.calltaxi"))
			{
				fleetList = "範例車隊24`030000024`花蓮";
			}
			else if (packageName.equals("com.taxicho.calltaxi"))
			{
				fleetList = "範例車隊10`030000010`花蓮";
			}
			else if (packageName.equals("com.taxidws.calltaxi"))
			{
				fleetList = "範例車隊27`030000027`桃園";
			}
			else if (packageName.equals("com.zalvenor.calltaxi"))
			{
				fleetList = "範例車隊28`070000028`高雄";
			}
			else if (packageName.equals("com.taxisld.calltaxi"))
			{
				fleetList = "範例車隊18`030000018`桃園";
			}
			else if (packageName.equals("com.taxias.calltaxi"))
			{
				fleetList = "範例車隊07`030000007`桃園";
			}
			else if (packageName.equals("com.taxihh.calltaxi"))
			{
				fleetList = "範例車隊19`030000019`中壢";
			}
			else if (packageName.equals("com.taxichw.calltaxi"))
			{
				fleetList = "範例車隊01`0400000001`台中";
			}
			else if (packageName.equals("com.hstaxi.calltaxi"))
			{
				fleetList = "範例車隊17`030000017`新竹";
			}
			else if (packageName.equals("com.taxicm.calltaxi"))
			{
				fleetList = "範例車隊14`030000014`桃園";
			}
			else if (packageName.equals("com.taxinim.calltaxi"))
			{
				fleetList = "範例車隊11`070000011`高雄";
			}
			else if (packageName.equals("com.taxiswm.calltaxi"))
			{
				fleetList = "範例車隊16`0400000016`台中市";
			}
			else if (packageName.equals("com.taxipn.calltaxi"))
			{
				fleetList = "範例車隊03`0200000003`新北市";
			}
			else if (packageName.equals("com.taxicch.calltaxi"))
			{
				fleetList = "範例車隊23`070000023`高雄";
			}
			else if (packageName.equals("com.taxihu.calltaxi"))
			{
				fleetList = "範例車隊04`070000004`高雄";
			}
			else if (packageName.equals("com.taxisw.calltaxi"))
			{
				fleetList = "範例車隊12`070000012`高雄";
			}
			else if (packageName.equals("com.taxishr.calltaxi"))
			{
				fleetList = "範例車隊20`0200000020`台北市";
			}
			else if (packageName.equals("com.taxifst.calltaxi"))
			{
				fleetList = "範例車隊15`030000015`苗栗";
			}
			else if (packageName.equals("com.taxiem.calltaxi"))
			{
				fleetList = "範例車隊21`0400000021`台中";
			}
			else if (packageName.equals("com.taxite.calltaxi"))
			{
				fleetList = "範例車隊25`0800-000-025`花蓮";
			}
			else if (packageName.equals("com.taxidaf.calltaxi"))
			{
				fleetList = "範例車隊22`0200000022`新北市";
			}
			else if (packageName.equals("com.tainantaxi.calltaxi"))
			{
				fleetList = "範例車隊26`060000002`台南";
			}
			else if (packageName.equals("com.gotaxiking.calltaxi"))
			{
				// In this longest default the first item has an empty phone ("name``area"). split
				// keeps inner empty parts, so it still yields three parts and is kept with an
				// empty phone number.
				fleetList = "不拘``全省 (機場接送)|範例車隊29`(02)0000-029`北北基,高雄 (送機)|範例車隊30`(02)0000-0030`北北基 (送機)|範例車隊22`(02)0000-0022`北北基 (送機)|範例車隊27`(03)000-0027`三鶯,桃園 (送機)|範例車隊14`(03)000-0014`三鶯,桃園,關西 (送機)|範例車隊18`(03)000-0031`桃園 (送機)|範例車隊07`(03)000-0007`桃園 (送機)|範例車隊17`(03)000-0017`新竹 (送機)|範例車隊15`(03)000-0015`苗栗 (送機)|範例車隊21`(04)0000-0021`台中 (送機)|範例車隊02`(06)000-0002`台中 (送機)|範例車隊01`(04)000-00001`台中 (送機)|範例車隊26`(06)000-0002`台南 (送機)|範例車隊06`(06)000-0006`台南 (送機)|範例車隊12`(07)000-0012`高雄 (送機)|範例車隊13`(07)000-0013`高雄 (送機)|範例車隊28`(07)000-0028`高雄 (送機)|範例車隊04`(07)000-0004`高屏 (送機)|範例車隊11`(07)000-0011`高雄 (送機)|範例車隊23`(07)000-0023`高雄 (送機)|範例車隊32`(08)000-0032`屏東 (送機)|範例車隊24`(03)000-0024`花蓮 (送機)|範例車隊10`(03)000-0010`花蓮 (送機)|範例車隊33`(03)000-0033`全省";
			}
		}

		if (! fleetList.equals(""))
		{
			List fleetInfoList = new ArrayList();

			String fleet, address, phoneNum;
			String[] subArray, fleetSubArray;

			subArray = fleetList.split("\\|");

			for (String fleetItem2 : subArray)
			{
				if (fleetItem2.trim().length() > 0)
				{
					fleetSubArray = fleetItem2.split("\\`");

					if (fleetSubArray.length >= 3)
					{
						fleet = fleetSubArray[0];
						phoneNum = fleetSubArray[1];
						address = fleetSubArray[2];
						FleetInfo fleetInfo = new FleetInfo(fleet, phoneNum, address);
						fleetInfoList.add(fleetInfo);
					}
				}
			}

			// The old list is emptied and then replaced by the newly parsed one.
			NetworkService.fleetInfoList.clear();
			NetworkService.fleetInfoList = fleetInfoList;
		}
	}
	
	/**
	 * Copies the phone and password inputs into the fields that parseResponse reads later; empty
	 * input resets both and shows an error. For one package, a number that starts with a listed
	 * prefix first opens a port chooser. Direct login reruns doLogin; the other entries only set
	 * NetworkService.serverPort and return without logging in. Otherwise it builds and sends a
	 * PnrLogin request.
	 */
	public void doLogin()
	{
		phoneNumber = phoneInput.getText().toString();
		password = passwordInput.getText().toString();
		
		if (phoneNumber.equals("") || password.equals(""))
		{
			phoneNumber = "";
			password = "";
			showMessage("錯誤:輸入格式有誤");
		}
		else
		{
			if (getPackageName().equals("com.samplepay.calltaxi") && pendingPhoneNumber.equals(""))
			{
				boolean result = false;

				for (String prefix : samplePhonePrefixes)
				{
					if (phoneNumber.startsWith(prefix))
					{
						result = true;
						break;
					}
				}

				if (result)
				{
					// 測試帳號可先選擇連線的 Port
					String [] items = { "直接登入", "自行輸入Port", "4104", "8104" };
					// Set before the chooser opens, so the direct-login rerun goes straight to the
					// request. Nothing here clears it, so the chooser appears at most once per
					// activity instance.
					pendingPhoneNumber = phoneNumber;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, items);

					builder.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int itemIndex)
						{
							if (itemIndex == 0)
							{
								doLogin();
							}
							else if (itemIndex == 1)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("自行輸入");
								final EditText text = new EditText(context);
								text.setHint("請輸入");
								text.setInputType(InputType.TYPE_CLASS_PHONE);
								builder.setView(text);

								builder.setPositiveButton("確定", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,int which)
									{
										// An empty or non-numeric port leaves serverPort unchanged
										// and shows no message.
										String port = text.getText().toString();

										if (! port.equals(""))
										{
											try
											{
												NetworkService.serverPort = Integer.parseInt(port);
												LoginActivity.this.showMessage(R.drawable.dialog_icon_success, "修改成功");
											}
											catch (Exception ex)
											{
											}
										}
									}
								});

								builder.show();
							}
							else
							{
								try
								{
									// The fixed entries are parsed from the adapter's text, so
									// choosing "4104" sets the port to 4104.
									String item = adapter.getItem(itemIndex);
									NetworkService.serverPort = Integer.parseInt(item);
									LoginActivity.this.showMessage(R.drawable.dialog_icon_success, "修改成功");
								}
								catch (Exception ex)
								{
								}
							}
						}
					});

					builder.show();

					return;
				}
			}

			PackageManager manager = context.getPackageManager();
			String packageName = getPackageName();
			String version = "";
			
			try
			{
				// If the package info cannot be read, the version name stays empty.
				PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
				version = packageInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			
			Object countryTag = countryButton.getTag();
			String countryCode = (countryTag != null) ? countryTag.toString() : "";
			SharedPreferences fcm = getSharedPreferences("FCM", Context.MODE_PRIVATE);
			String registrationId = fcm.getString("registration_token", "");
			// Fields are joined with '^' between "%" and "$". Country X, phone 0912 and password p
			// give "%Act=PnrLogin^CountryCode=X^PnrPhone=0912^PnrPwd=p^FCMRegistrationID=…"; the
			// token is empty if none has been stored yet.
			String act = "%Act=PnrLogin^CountryCode=" + countryCode + "^PnrPhone=" + phoneNumber + "^PnrPwd=" + password + "^FCMRegistrationID=" + registrationId + "^IMEICode=" + NetworkService.deviceId + "^PackageName=" + context.getPackageName() + "^PhoneOSType=" + NetworkService.phoneOsType + "^Version=" + version + "$";
			RequestTask task = this.new RequestTask(context, act, "請稍候", "登入中，請稍候。");
			task.start();
			// Cleared only after the request has started, which stops requestPermissions from
			// scheduling another automatic login.
			this.canLogin = false;
		}
	}
	
	/**
	 * Accepts a name only if it is non-empty, contains no '/', '\\' or platform separator, and is
	 * not "." or ".."; "c.png" passes, while "a/c.png" and ".." fail.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name.length() > 0
			&& name.indexOf('/') == -1
			&& name.indexOf('\\') == -1
			&& name.indexOf(File.separatorChar) == -1
			&& ! name.equals(".")
			&& ! name.equals("..");
	}

	/**
	 * The raw string is stored as received, so loadFleetList can parse the same format on the next
	 * start.
	 */
	public void saveFleetList(Context context, String fleetList)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("Fleet", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("FleetList", fleetList).apply();
	}

	/**
	 * Lists every non-empty otherAreas entry that contains a comma, keeping names and codes in
	 * parallel lists so the tapped position selects both. The button passed in, either the login
	 * screen's or the recovery dialog's, gets the name as text and the code as tag; later requests
	 * read that tag.
	 */
	public void showCountryPicker(Context context, Button countryButton)
	{
		// An open earlier picker is dismissed first, so only one is ever on screen.
		if (this.countryDialog != null)
		{
			if (this.countryDialog.isShowing())
			{
				this.countryDialog.dismiss();
				this.countryDialog = null;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = "請選擇國家";
		builder.setTitle(title);

		List names = new ArrayList();
		List codes = new ArrayList();

		String name, code;
		String[] subArray;

		for (String country : NetworkService.otherAreas)
		{
			if (country.equals(""))
				continue;

			if (country.indexOf(",") != -1)
			{
				subArray = country.split(",");
				name = subArray[0];
				code = subArray[1];
				names.add(name);
				codes.add(code);
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, names);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int position)
			{
				countryButton.setText((CharSequence) names.get(position));
				countryButton.setTag(codes.get(position));
			}
		});

		// Cancel closes the picker and leaves the button's country as it was.
		builder.setNegativeButton("取消", null);
		countryDialog = builder.show();
	}

	/**
	 * Removes this activity's data receiver when a service is returned. It then unbinds the
	 * network connection and clears the connector, so bindNetworkService can bind again.
	 */
	public void unbindNetworkService()
	{
		if (this.networkServiceConnector != null)
		{
			NetworkService networkService = null;

			networkService = this.disconnectNetworkService();

			if (networkService != null)
				networkService.removeDataReceiver(this.getLocalClassName());

			this.networkServiceConnector.unbindService();
			this.networkServiceConnector = null;
		}
	}
}
