package com.evrozo.client;

import java.util.Vector;

/**
 * Thread helpers: sleeping, waiting on and waking a monitor, and starting the client's
 * background work.
 */
final class ThreadUtil {

	/** Threads started through schedule, interrupted by cancelAll. */
	private static final Vector scheduled = new Vector();

	private ThreadUtil() {
	}

	/**
	 * An interrupt ends the sleep early and is swallowed, so a thread stopped by cancelAll cannot
	 * see it here.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits on the monitor of lock for at most millis milliseconds; -1 waits until woken.
	 */
	static void waitOn(Object lock, long millis) {
		// wait needs the monitor held, or it throws IllegalMonitorStateException.
		synchronized (lock) {
			try {
				// A millis of 0 goes to wait(0), which also waits until woken.
				if (millis < 0L) {
					lock.wait();
				} else {
					lock.wait(millis);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	static void notifyWaiters(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static Thread start(Runnable task) {
		Thread thread = new Thread(task);
		thread.start();
		return thread;
	}

	/**
	 * Starts a long-running task that cancelAll interrupts when the client exits.
	 */
	static void schedule(Runnable task) {
		scheduled.addElement(start(task));
	}

	static void cancelAll() {
		for (int i = 0; i < scheduled.size(); i++) {
			((Thread) scheduled.elementAt(i)).interrupt();
		}
		scheduled.removeAllElements();
	}
}
