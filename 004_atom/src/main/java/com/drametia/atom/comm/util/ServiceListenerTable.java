/*
 * Keeps a process-wide list of service listeners and passes each one the service type and text in
 * registration order, stopping after the first that returns false.
 */
package com.drametia.atom.comm.util;

import java.util.ArrayList;
import java.util.List;

public class ServiceListenerTable {

	private static List<ICommExceptionListener> listeners = new ArrayList<ICommExceptionListener>();

	public static void noticeListeners(Class<?> type, String text) {
		boolean isOk = true;
		for (ICommExceptionListener listener : listeners) {
			if (!isOk) {
				break;
			}
			isOk = listener.action(type, text);
		}
	}

	public static void addListener(ICommExceptionListener listener) {
		if (listener != null) {
			// Null is ignored, and a listener equal to one already present is added only once.
			if (listeners.indexOf(listener) < 0) {
				listeners.add(listener);
			}
		}
	}

	public static void clear() {
		listeners.clear();
	}
}
