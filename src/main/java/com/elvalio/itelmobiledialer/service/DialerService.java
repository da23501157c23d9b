/*
 * Long-running Android service that owns the SIP user agent and links it to the rest of the app.
 * onCreate builds, in order, the preferences and Profile, a HandlerThread whose Handler receives
 * every broadcast registered here, the operator request tasks, the call-state and contacts
 * listeners, and last the SIP provider; onDestroy undoes those registrations and quits the thread.
 * Other classes call package-level methods that mostly post to that handler or start short
 * threads, and static fields share call and presence state. Changes reach the UI as dialer.UPDATE
 * broadcasts that carry one extra each.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.data.Profile;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NumberUtil;

import java.util.ArrayList;

public final class DialerService extends Service {
	/**
	 * Set in onCreate and handed out by ServiceRegistry; it holds the most recently created
	 * service.
	 */
	static DialerService instance;
	/**
	 * These flags are volatile because receivers, listeners and worker threads read and write
	 * them.
	 */
	static volatile boolean gsmCallActive;
	static volatile boolean ignoreNextOutgoingCall;
	static volatile boolean interceptOutgoingCalls = true;
	/**
	 * Maps each number to a contact name; the test reads "name of 1" for number 1.
	 */
	static final PresenceList presenceList = new PresenceList();
	/**
	 * PresenceManager.sendSubscriptions walks this list.
	 */
	static final ArrayList<String> watchedNumbers = new ArrayList<String>();

	/**
	 * The handler, worker and shutdown threads all read this field, hence volatile.
	 */
	public volatile SIPProvider sipProvider;
	public SharedPreferences preferences;
	public Handler handler;
	Profile profile;
	PresenceManager presenceManager;
	AlarmManager alarmManager;
	PendingIntent alarmIntent;
	long lastChangeTime, lastSyncTime;
	/**
	 * One minute, in milliseconds.
	 */
	final long syncInterval = 60000;
	boolean forwardStatus;
	/**
	 * The status last set by updateStatusText; forwardStatusUpdate uses it as the notification
	 * title.
	 */
	String statusText;
	Runnable signupTask, voiceCallTask, pinVerificationTask;
	HandlerThread thread;
	TelephonyManager telephonyManager;
	CallStateListener callStateListener;
	ContactsObserver contactsObserver;
	final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	@Override
	public final void onCreate() {
		super.onCreate();
		instance = this;
		// Mode 0 is MODE_PRIVATE.
		preferences = getSharedPreferences("MobileDialer", 0);
		// Profile reads the preferences, so it must be built after them.
		profile = new Profile(preferences);
		forwardStatus = preferences.getBoolean("forwardstatus", false);
		thread = new HandlerThread("DialerService");
		thread.start();
		// The Handler runs on the background thread, so receivers and posted tasks stay off the
		// main thread. listen needs it, so this line must come before the listen calls.
		handler = new ServiceHandler(thread.getLooper());
		presenceManager = new PresenceManager(this);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// When the alarm fires, it restarts this service with the "pauseregistration" action,
		// which onStartCommand handles.
		alarmIntent = PendingIntent.getService(this, 0, new Intent(this, DialerService.class).setAction("pauseregistration"),
				PendingIntent.FLAG_IMMUTABLE);
		signupTask = new OperatorRequestTask(this, "signup");
		voiceCallTask = new OperatorRequestTask(this, "voicecall");
		pinVerificationTask = new OperatorRequestTask(this, "pinverification");
		listen(new CommandReceiver(this), "dialer.COMMAND");
		listen(new SyncReceiver(this), "dialer.SYNC");
		listen(new OutgoingCallFlagReceiver(this), "dialer.OUTGOING_CALL_FLAG");
		// NEW_OUTGOING_CALL arrives as an ordered broadcast, so its receiver can change or clear
		// the number before the phone dials it.
		listen(new OutgoingCallReceiver(this), Intent.ACTION_NEW_OUTGOING_CALL);
		listen(new ScreenStateReceiver(this), Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		callStateListener = new CallStateListener(this);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		contactsObserver = new ContactsObserver(this);
		// true also reports changes under descendant URIs of the phone-number table.
		getContentResolver().registerContentObserver(Phone.CONTENT_URI, true, contactsObserver);
		new GcmTokenManager(this).registerGcm();
		// Started last, after the preferences and handler it relies on exist.
		startSipProvider();
	}

	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A sticky service restarted by the system receives a null intent, so both branches check
		// for null first.
		if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			handler.post(new GcmPushHandler(this));
		else if (intent != null && "pauseregistration".equals(intent.getAction()))
			handler.post(new PauseRegistrationTask(this));
		return START_STICKY;
	}

	@Override
	public final IBinder onBind(final Intent intent) {
		return new Binder();
	}

	@Override
	public final void onDestroy() {
		// Shutdown runs on its own thread, because it can send a REGISTER with Expires 0 over the
		// network (the binder test sees this after destroy), and Android forbids network I/O on
		// the main thread.
		new ProviderShutdownThread(this).start();
		for (final BroadcastReceiver receiver : receivers)
			unregisterReceiver(receiver);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		getContentResolver().unregisterContentObserver(contactsObserver);
		// quitSafely lets messages that are already due finish before the looper stops.
		thread.quitSafely();
		super.onDestroy();
	}

	/**
	 * Registers the receiver with RECEIVER_NOT_EXPORTED, so other apps cannot reach it while
	 * system broadcasts still arrive. Deliveries run on the handler thread, and the receiver is
	 * remembered so onDestroy can unregister it.
	 */
	private void listen(final BroadcastReceiver receiver, final String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions)
			filter.addAction(action);
		registerReceiver(receiver, filter, null, handler, RECEIVER_NOT_EXPORTED);
		receivers.add(receiver);
	}

	/**
	 * The starter runs to completion on the calling thread before the worker thread starts.
	 */
	private void startSipProvider() {
		new SipProviderStarter(this).run();
		new ProviderWorkerThread(this).start();
	}

	/**
	 * shutdown(true) skips the unregistering REGISTER and closes the socket at once; the test uses
	 * this path so that a changed username takes effect.
	 */
	final void restartSipProvider() {
		if (sipProvider != null)
			sipProvider.shutdown(true);
		startSipProvider();
	}

	final String getCountryCode() {
		return preferences.getString("countrycode", "");
	}

	final void startCall(final String target, final int type) {
		// An empty target answers the ringing incoming call instead of dialing. For example,
		// "01711000001" with country code 880 becomes a call to 8801711000001.
		if (target.length() == 0)
			sipProvider.accept();
		else
			sipProvider.call(NumberUtil.normalize(target, getCountryCode()), type);
	}

	final void rejectCall() {
		new ProviderCleanupThread(this).start();
	}

	final void startSms(final String target) {
		handler.post(new SendTextTask(this, target));
	}

	final void requestRateDuration(final String number) {
		// With country code 880, the number 01711000001 produces the text "rate 8801711000001".
		new OutgoingMessageThread(this, "rate " + NumberUtil.normalize(number, getCountryCode())).start();
	}

	final void startRegistration() {
		// run() is called directly, but it only launches the AsyncTask; the registration work
		// itself runs on the thread pool.
		new BackgroundTaskLauncher(this).run();
	}

	final void pauseRegistration() {
		sipProvider.pauseRegistration();
	}

	final void handleScreenOff() {
		// Five minutes after the screen goes off, the alarm wakes the device. set replaces any
		// earlier alarm that uses the same PendingIntent.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60000, alarmIntent);
	}

	final void sync() {
		// Does nothing unless IM is on and the provider is registered; lastSyncTime is stamped
		// only when a sync is actually posted.
		if (!profile.IM || !SIPProvider.registered)
			return;
		handler.post(new SubscriptionSyncTask(contactsObserver));
		lastSyncTime = System.currentTimeMillis();
	}

	final void handleTextEvent(final String text) {
		// Toasts need a Looper with a UI, so the task is posted to the main looper; that lets this
		// method be called from any thread.
		new Handler(getMainLooper()).post(new ShowToastTask(this, text));
	}

	final void handleStatusEvent(final String text) {
		updateStatusText(text);
	}

	final void showNumber(final String number) {
		update(new Intent().putExtra("shownumber", number));
	}

	final void updateBalanceText(final String text) {
		update(new Intent().putExtra("balance", text));
	}

	final void updateRegistrationState(final boolean registered) {
		update(new Intent().putExtra("registered", registered));
	}

	final void updateStatusText(final String text) {
		statusText = text;
		update(new Intent().putExtra("status", text));
	}

	private void update(final Intent intent) {
		// setPackage limits delivery to this app's own receivers.
		sendBroadcast(intent.setAction("dialer.UPDATE").setPackage(getPackageName()));
	}

	final void forwardStatusUpdate() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists makes no duplicate, so this can run on every
		// status update.
		manager.createNotificationChannel(new NotificationChannel("status", "Status", NotificationManager.IMPORTANCE_LOW));
		// The fixed id 1 makes each status replace the previous notification instead of adding a
		// new one.
		manager.notify(1, new Notification.Builder(this, "status").setSmallIcon(android.R.drawable.sym_action_call)
				.setContentTitle(statusText).build());
	}
}
