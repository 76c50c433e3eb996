// Stand-in for Nebula's DateChooserCombo, written here from the callers.
package org.eclipse.nebula.widgets.datechooser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A date field (yyyy-MM-dd) with a button that drops down a calendar; picking a day sets the
 * value and tells the selection listeners. Typed text is taken when it parses as a date.
 */
public class DateChooserCombo extends Composite {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private final Text text;
	private final Button button;
	private Date value;

	public DateChooserCombo(Composite parent, int style) {
		super(parent, style & (SWT.BORDER | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		text = new Text(this, SWT.SINGLE | (style & SWT.READ_ONLY));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button = new Button(this, SWT.ARROW | SWT.DOWN);
		button.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		button.addListener(SWT.Selection, e -> openCalendar());
		text.addListener(SWT.FocusOut, e -> takeText());
		text.addListener(SWT.DefaultSelection, e -> takeText());
	}

	private void takeText() {
		String s = text.getText().trim();
		if (s.isEmpty()) {
			setValueAndNotify(null);
			return;
		}
		try {
			Date d = format.parse(s);
			if (value == null || !format.format(value).equals(format.format(d))) {
				setValueAndNotify(d);
			}
		} catch (ParseException ex) {
			text.setText(value == null ? "" : format.format(value));
		}
	}

	private void openCalendar() {
		Shell popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		// The drop-down is a plain SWT DateTime calendar in this stub, whereas Nebula's
		// DateChooserCombo drops down its own DateChooser widget.
		DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		Calendar c = Calendar.getInstance();
		if (value != null) {
			c.setTime(value);
		}
		calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		calendar.addListener(SWT.DefaultSelection, e -> {
			pick(calendar);
			popup.dispose();
		});
		calendar.addListener(SWT.MouseDoubleClick, e -> {
			pick(calendar);
			popup.dispose();
		});
		calendar.addListener(SWT.Selection, e -> pick(calendar));
		popup.addListener(SWT.Deactivate, e -> popup.getDisplay().asyncExec(() -> {
			if (!popup.isDisposed()) {
				popup.dispose();
			}
		}));
		popup.pack();
		Rectangle b = getDisplay().map(this, null, getClientArea());
		Point size = popup.getSize();
		popup.setLocation(b.x, b.y + b.height);
		popup.setSize(size);
		popup.open();
	}

	private void pick(DateTime calendar) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
		setValueAndNotify(c.getTime());
	}

	private void setValueAndNotify(Date date) {
		setValue(date);
		Event e = new Event();
		notifyListeners(SWT.Selection, e);
	}

	/** The chosen date (time of day cleared when picked from the calendar), or null. */
	public Date getValue() {
		checkWidget();
		return value;
	}

	public void setValue(Date value) {
		checkWidget();
		this.value = value;
		text.setText(value == null ? "" : format.format(value));
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}
}
