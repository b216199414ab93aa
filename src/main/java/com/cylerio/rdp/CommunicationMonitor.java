package com.cylerio.rdp;

/**
 * Lets one sender at a time use the connection: a second owner waits in lock until the first
 * calls unlock
 */
public class CommunicationMonitor {

	private static Object owner = null;

	public static synchronized void lock(Object o) {
		while (owner != null && owner != o) {
			try {
				CommunicationMonitor.class.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		owner = o;
	}

	public static synchronized void unlock(Object o) {
		if (owner == o) {
			owner = null;
			CommunicationMonitor.class.notifyAll();
		}
	}
}
