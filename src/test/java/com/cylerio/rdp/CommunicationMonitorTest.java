/*
 * Checks that lock blocks a second owner while the first holds it, and lets that owner through
 * after unlock.
 */
package com.cylerio.rdp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommunicationMonitorTest {

	@Test
	public void aSecondOwnerWaitsUntilTheFirstUnlocks() throws Exception {
		Object first = new Object();
		Object second = new Object();
		CommunicationMonitor.lock(first);
		Thread t = new Thread(() -> {
			CommunicationMonitor.lock(second);
			CommunicationMonitor.unlock(second);
		});
		t.start();
		t.join(300);
		// A thread still alive after 300 ms is waiting in lock.
		assertTrue(t.isAlive());
		CommunicationMonitor.unlock(first);
		t.join(5000);
		assertFalse(t.isAlive());
	}
}
