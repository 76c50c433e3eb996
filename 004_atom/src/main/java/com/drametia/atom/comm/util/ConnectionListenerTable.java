/*
 * Keeps a process-wide list of connection-error listeners and notifies them in registration order
 * with a null type, stopping after the first listener that returns false.
 */
package com.drametia.atom.comm.util;

import java.util.ArrayList;
import java.util.List;

public class ConnectionListenerTable {

	private static List<ICommExceptionListener> listeners = new ArrayList<ICommExceptionListener>();

	public static void noticeListeners(String text) {
		boolean isOk = true;
		for (ICommExceptionListener listener : listeners) {
			if (!isOk) {
				break;
			}
			isOk = listener.action(null, text);
		}
	}

	public static void addListener(ICommExceptionListener listener) {
		if (listener != null) {
			// indexOf compares with equals, so a listener already present is not added twice.
			if (listeners.indexOf(listener) < 0) {
				listeners.add(listener);
			}
		}
	}

	public static void clear() {
		listeners.clear();
	}
}
