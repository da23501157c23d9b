/*
 * Robolectric tests of DialerService against the fixture's fake SIP server. Each test drives the
 * service through command broadcasts, handler messages or calls from the server. It then waits for
 * the matching message at the server, a UI update, a toast, a notification or a change in system
 * state. The expected numbers show local numbers gaining 880 in front.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.data.Profile;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.zeegoldvoipcom.zeegoldvoip95045.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.util.*;

public class DialerServiceTest extends ServiceFixture {
	/**
	 * Static rows behind the Contacts provider below, because Robolectric creates that provider
	 * itself.
	 */
	static List<String> contacts = new ArrayList<>();
	/**
	 * Result data of the ordered NEW_OUTGOING_CALL broadcast; null means the native call was
	 * cancelled.
	 */
	String result;

	@Test
	public void registrationStatusForwardedAndControl() {
		service.forwardStatus = true;
		command("GET_REGISTRATION_STATUS", "");
		expect("balance", "Balance: 5.00 USD");
		expect("registered", "true");
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		await(() -> notifications.size() > 0);
		assertEquals("Registered", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		command("start_registration", "");
		assertTrue(sent("REGISTER").contains("Expires: 3600"));
		settings().putString("username", "8801711999999").commit();
		command("restart_sip_provider", "");
		expect("status", "Not Found");
		assertFalse(SIPProvider.registered);
	}

	@Test
	public void videoCallTakesDtmfIsInterruptedByGsmAndEndsWithBye() {
		command("startvideocall", "01711000001");
		assertTrue(sent("INVITE sip:8801711000001@").contains("m=video"));
		sent("ACK");
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		await(() -> service.sipProvider.interruptedByGsm && DialerService.gsmCallActive);
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		await(() -> !service.sipProvider.interruptedByGsm && !DialerService.gsmCallActive);
		command("send_dtmf", "5");
		assertTrue(sent("INFO").contains("Signal=5"));
		command("rejectcall", "");
		sent("BYE");
	}

	@Test
	public void quickDialWithoutBalanceEndsAt402AndCallIsCancelledBeforeAnswer() {
		server.addAccount(USER, 0);
		command("callivr", "");
		sent("INVITE sip:1000@");
		expect("status", "Payment Required");
		server.addAccount(USER, 1);
		service.handler.obtainMessage(1, "1000").sendToTarget();
		await(() -> SIPProvider.callState == CallState.RINGING);
		service.handler.sendEmptyMessage(10);
		sent("CANCEL");
	}

	@Test
	public void incomingTextFileCheckAndCallRejectedBusyOrAccepted() {
		server.text("8801711000009", USER, "hello");
		await(() -> ShadowToast.showedToast("8801711000009: hello"));
		command(new Intent().putExtra("outgoingfile", new String[] { "file", "/nonexistent" }));
		await(() -> ShadowToast.showedToast(app.getString(R.string.invalid_file_can_not_send)));
		server.call("8801711000009", USER, true);
		expect("status", "8801711000009 calling");
		assertEquals(1, service.sipProvider.incomingCallType);
		command("rejectcall", "");
		sent("SIP/2.0 486");
		server.call("8801711000008", USER, false);
		sent("SIP/2.0 180");
		command("acceptcall", "");
		assertTrue(sent("SIP/2.0 200").contains("m=audio"));
		assertEquals(CallState._200_OK, SIPProvider.callState);
	}

	@Test
	public void smsGoesToEachNormalisedNumberOnlyWhenRegistered() {
		command(new Intent().putExtra("sendsms", "").putExtra("to1", new String[] { "0-171", "+44 171", "0049171" }).putExtra("compose", "hi"));
		assertTrue(sent("MESSAGE sip:880171@").endsWith("\r\n\r\nhi"));
		sent("MESSAGE sip:44171@");
		sent("MESSAGE sip:49171@");
		SIPProvider.registered = false;
		command(new Intent().putExtra("sendsms", "").putExtra("to1", new String[] { "5" }).putExtra("compose", "hi"));
		service.handler.obtainMessage(2, "3").sendToTarget();
		assertTrue(sent("MESSAGE sip:3@").contains("im-iscomposing"));
		assertFalse(server.received.toString().contains("sip:5@"));
	}

	@Test
	public void operatorRequests() {
		command("requesttype", "signup");
		await(() -> ShadowToast.shownToastCount() > 0);
		String pin = ShadowToast.getTextOfLatestToast().replace("operator: ", "");
		settings().putString("pin", "x").commit();
		command("requesttype", "pinverification");
		expect("status", "Forbidden");
		settings().putString("pin", pin).commit();
		command("requesttype", "pinverification");
		expect("status", "verified");
		command("requesttype", "voicecall");
		// The 180's CSeq names INVITE, which shows that it answers the incoming call.
		assertTrue(sent("SIP/2.0 180").contains("INVITE"));
		command("get_rate_duration", "01711000001");
		expect("status", "0.05 USD/min, 100 min");
	}

	@Test
	public void binderGivesTheRunningServiceUntilUnboundAndStopUnregisters() {
		DialerServiceBinder binder = new DialerServiceBinder(app).bind();
		DialerService[] got = new DialerService[1];
		Thread caller = new Thread(() -> got[0] = binder.getService());
		caller.start();
		await(() -> !caller.isAlive());
		assertSame(service, got[0]);
		binder.unbind();
		assertNull(binder.getService());
		mark();
		service.handler.sendEmptyMessage(7);
		await(() -> shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertTrue(sent("REGISTER").contains("Expires: 0"));
	}

	@Test
	public void screenOffAlarmPausesRegistrationScreenOnAndPushResumeIt() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		await(() -> alarms.peekNextScheduledAlarm() != null);
		mark();
		controller.withIntent(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()).startCommand(0, 1);
		assertTrue(sent("REGISTER").contains("Expires: 0"));
		await(() -> alarms.peekNextScheduledAlarm() == null);
		mark();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(sent("REGISTER").contains("Expires: 3600"));
		// onCreate must already have saved a GCM token.
		assertNotEquals("", service.preferences.getString("gcm_registration_id", ""));
		mark();
		controller.withIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")).startCommand(0, 1);
		assertTrue(sent("REGISTER").contains("Expires: 60\r\n"));
	}

	@Test
	public void contactsArePresenceSubscribedWhileImIsOn() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		contacts.addAll(Arrays.asList("1", "2"));
		mark();
		app.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
		sent("SUBSCRIBE sip:1@");
		assertTrue(sent("SUBSCRIBE sip:2@").contains("Expires: 3600"));
		assertEquals("name of 1", DialerService.presenceList.get("1"));
		contacts.set(1, "3");
		mark();
		app.sendBroadcast(new Intent("dialer.SYNC").setPackage(app.getPackageName()));
		assertTrue(sent("SUBSCRIBE sip:2@").contains("Expires: 0"));
		sent("SUBSCRIBE sip:3@");
		contacts.add("4");
		settings().putBoolean("im", false).commit();
		// Profile reads "im" only once, so it is rebuilt for the new value to count.
		service.profile = new Profile(service.preferences);
		app.sendBroadcast(new Intent("dialer.SYNC").setPackage(app.getPackageName()));
		// Waits a while, because the check is that something never happens.
		await(() -> ticks > 50);
		assertFalse(server.received.toString().contains("sip:4@"));
		// The static list is cleared so that later tests see no contacts.
		contacts.clear();
	}

	@Test
	public void nativeCallIsInterceptedAndPlacedThroughTheAppOrTheMobileNetwork() {
		dialNatively();
		assertNull(result);
		expect("shownumber", "0171");
		Intent dialogue = shadowOf(app).getNextStartedActivity();
		choose(dialogue, DialogInterface.BUTTON_POSITIVE);
		sent("INVITE sip:880171@");
		assertEquals("tel:0171", shadowOf(choose(dialogue, DialogInterface.BUTTON_NEGATIVE)).getNextStartedActivity().getDataString());
		await(() -> DialerService.ignoreNextOutgoingCall);
		dialNatively();
		assertEquals("0171", result);
		assertFalse(DialerService.ignoreNextOutgoingCall);
		settings().putInt("integratewithdialer", 0).commit();
		dialNatively();
		assertEquals("0171", result);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void inCallAudioFollowsTheCommandsAndCallEndTurnsSpeakerAndMuteOff() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		command("from_call", "start_speaker");
		command("from_call", "start_mute");
		command("from_call", "start_bluetooth");
		await(() -> audio.isBluetoothScoOn() && audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
		command("from_call", "stop_bluetooth");
		command("from_call", "reject");
		await(() -> !audio.isBluetoothScoOn() && !audio.isSpeakerphoneOn() && !audio.isMicrophoneMute());
	}

	/**
	 * Sends NEW_OUTGOING_CALL as an ordered broadcast with initial data "0171". The final receiver
	 * records the result data after the service's receiver has had its turn; "pending" means it
	 * has not arrived yet.
	 */
	void dialNatively() {
		result = "pending";
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0171"), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result = getResultData();
					}
				}, null, 0, "0171", null);
		await(() -> !"pending".equals(result));
	}

	/**
	 * Builds a new dialogue activity from the started intent, clicks the given button and waits
	 * for it to finish, so one intent can be tried with both buttons.
	 */
	OutgoingCallDialogue choose(Intent dialogue, int button) {
		mark();
		OutgoingCallDialogue activity = Robolectric.buildActivity(OutgoingCallDialogue.class, dialogue).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		await(activity::isFinishing);
		return activity;
	}

	/**
	 * Fake contacts provider over the static list. A query with selection args returns only the
	 * matching number, and only the first requested column is filled: either the number or "name
	 * of <number>".
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// Null args mean every number, as getContactNumbers asks for.
			for (String number : contacts)
				if (args == null || args[0].equals(number))
					cursor.addRow(new Object[] { columns[0].equals(Phone.NUMBER) ? number : "name of " + number });
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}
}
