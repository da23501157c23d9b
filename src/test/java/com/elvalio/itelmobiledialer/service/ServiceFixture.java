/*
 * Test base that creates DialerService under Robolectric against a loopback SipServer holding one
 * funded account, and waits until SIPProvider reports registration. Tests call command() to
 * broadcast a dialer.COMMAND intent. They then use sent() to find the SIP message the service
 * produced and expect() to wait for a dialer.UPDATE extra. mark() and tick() share one timeout
 * budget: command() starts a new window, and every wait after it draws on the same 250 ticks.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.util.*;
import java.util.function.BooleanSupplier;

import operator.SipServer;

/** DialerService as Android starts it, registered at the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceFixture {
	/**
	 * The subscriber number can be overridden with the "number" system property, as can currency
	 * and balance below.
	 */
	static final String USER = System.getProperty("number", "8801711000000");
	SipServer server;
	Application app;
	ServiceController<DialerService> controller;
	DialerService service;
	List<Intent> updates = new ArrayList<>();
	int mark, ticks;

	@Before
	public void start() throws Exception {
		server = new SipServer(System.getProperty("currency", "USD"), 0.05);
		server.addAccount(USER, Double.parseDouble(System.getProperty("balance", "5")));
		app = RuntimeEnvironment.getApplication();
		// Stored before the service is created below, pointing it at the server's ephemeral
		// loopback port.
		settings().putString("server", "127.0.0.1:" + server.port()).putString("username", USER).putString("countrycode", "880")
				.putString("ivr_extension", "1000").commit();
		// Collects every dialer.UPDATE broadcast in arrival order; mark() clears the list so
		// expect() only sees updates after the last command.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter("dialer.UPDATE"), Context.RECEIVER_NOT_EXPORTED);
		controller = Robolectric.buildService(DialerService.class).create();
		service = controller.get();
		await(() -> SIPProvider.registered);
	}

	@After
	public void stop() {
		// Destroying a service that already stopped itself is skipped.
		if (!shadowOf(service).isStoppedBySelf())
			controller.destroy();
		server.close();
	}

	SharedPreferences.Editor settings() {
		return app.getSharedPreferences("MobileDialer", 0).edit();
	}

	/**
	 * Later sent() searches begin at this index of server.received, so messages from earlier steps
	 * cannot match.
	 */
	void mark() {
		mark = server.received.size();
		updates.clear();
		ticks = 0;
	}

	void command(String key, String value) {
		command(new Intent().putExtra(key, value));
	}

	void command(Intent extras) {
		mark();
		app.sendBroadcast(extras.setAction("dialer.COMMAND").setPackage(app.getPackageName()));
	}

	/**
	 * Loops forever, idling the looper between scans, and returns the first new message with the
	 * prefix; it ends only through tick's timeout assertion.
	 */
	String sent(String start) {
		for (;; tick())
			for (int i = mark; i < server.received.size(); i++)
				if (server.received.get(i).startsWith(start))
					return server.received.get(i);
	}

	void expect(String key, String value) {
		// String.valueOf turns a missing extra into "null", so an update lacking the key fails the
		// comparison instead of throwing.
		await(() -> updates.stream().anyMatch(update -> value.equals(String.valueOf(update.getExtras().get(key)))));
	}

	void await(BooleanSupplier condition) {
		while (!condition.getAsBoolean())
			tick();
	}

	void tick() {
		// With at least 20 ms per tick, 249 ticks give roughly five seconds per window; only
		// mark() resets the count.
		assertTrue("timed out", ++ticks < 250);
		// Runs queued main-thread work so broadcasts and service callbacks are delivered.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
