// Stand-in for Nebula's opal NotificationType, written here from the callers.
package org.eclipse.nebula.widgets.opal.notifier;

/** The kind of a notification, shown by its title colour. */
public enum NotificationType {
	ERROR, INFO, SUCCESS, WARN
}
