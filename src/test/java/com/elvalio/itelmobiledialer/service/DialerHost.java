/*
 * Robolectric test that reads commands line by line and prints what each one caused. "call
 * <number>", optionally ending in " video", or "text <number> <message>" has the fake server call
 * or text the user. Any other line containing "=" becomes a dialer.COMMAND broadcast whose
 * ";"-separated key=value pairs are extras. report runs the fixture for 75 ticks, then prints UI
 * updates, the latest toast, started activities and the first line of each message the server has
 * newly received.
 */
package com.elvalio.itelmobiledialer.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.*;

/** Android's part, with standard input (README.md). */
public final class DialerHost extends ServiceFixture {
	@Test
	public void run() throws IOException {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		// Starts with an empty line, so a report is printed before any input.
		for (String line = ""; line != null; line = input.readLine()) {
			String[] words = line.split(" ", 3);
			Intent command = new Intent();
			for (String pair : line.split(";")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2)
					command.putExtra(keyValue[0], keyValue[1]);
				// A value that contains commas replaces the string extra with a string array:
				// to1=1,2 gives [1, 2].
				if (keyValue.length == 2 && keyValue[1].contains(","))
					command.putExtra(keyValue[0], keyValue[1].split(","));
			}
			if (words[0].equals("call"))
				server.call(words[1], USER, line.endsWith(" video"));
			else if (words[0].equals("text"))
				server.text(words[1], USER, words[2]);
			else if (line.contains("="))
				app.sendBroadcast(command.setAction("dialer.COMMAND").setPackage(app.getPackageName()));
			report();
		}
		// At end of input the test sends message 7, which the binder test shows stops the service,
		// and then destroys the controller, reporting after each step.
		service.handler.sendEmptyMessage(7);
		report();
		controller.destroy();
		report();
	}

	void report() {
		for (ticks = 0; ticks < 75;)
			tick();
		for (Intent update : updates)
			for (String key : update.getExtras().keySet())
				System.out.println("update " + key + "=" + update.getExtras().get(key));
		updates.clear();
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;)
			System.out.println("activity " + started);
		for (; mark < server.received.size(); mark++)
			System.out.println("server got " + server.received.get(mark).split("\r\n")[0]);
	}
}
