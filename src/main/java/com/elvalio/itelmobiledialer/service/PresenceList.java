/*
 * Concurrent map from phone number to contact name; getNumbers returns the map's live key view,
 * not a copy.
 */
package com.elvalio.itelmobiledialer.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PresenceList extends ConcurrentHashMap<String, String> {
	final Set<String> getNumbers() {
		return keySet();
	}
}
