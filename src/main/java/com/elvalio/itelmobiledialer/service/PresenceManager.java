/*
 * Tracks which numbers have an active presence SUBSCRIBE, so each number is subscribed only once.
 * sendSubscriptions subscribes every watched number not yet in the set for an hour. unsubscribe
 * sends Expires 0 and forgets the number, and reset empties the set so that the next send
 * subscribes every number again.
 */
package com.elvalio.itelmobiledialer.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PresenceManager {
	final DialerService service;
	final Set<String> subscribed = ConcurrentHashMap.newKeySet();

	PresenceManager(final DialerService service) {
		this.service = service;
	}

	final boolean isSubscribed(final String number) {
		return subscribed.contains(number);
	}

	final void unsubscribe(final String number) {
		service.sipProvider.subscribe(number, 0);
		subscribed.remove(number);
	}

	final void sendSubscriptions() {
		for (final String number : DialerService.watchedNumbers)
			if (subscribed.add(number))
				service.sipProvider.subscribe(number, 3600);
	}

	final void reset() {
		subscribed.clear();
	}
}
