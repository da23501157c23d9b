/*
 * Gives classes in this package the most recently created DialerService, or null before its first
 * onCreate.
 */
package com.elvalio.itelmobiledialer.service;

final class ServiceRegistry {
	static DialerService getDialerService() {
		return DialerService.instance;
	}
}
