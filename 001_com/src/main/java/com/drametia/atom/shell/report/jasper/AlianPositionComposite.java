/*
 * A three-button radio tool bar for choosing left, centre or right alignment, holding the choice
 * as an SWT constant in selAlian and converting it to and from the Chinese labels that also serve
 * as tooltips. A click reaches doAlianPress through the listener added in createToolItem.
 * setAlignment(int) selects a button in code and fires a Selection event at it, so the same path
 * and any other listeners run.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class AlianPositionComposite extends HComposite {

	public static final String REPORT_CUSTOM_PRO_RIGHT = "居右";
	public static final String REPORT_CUSTOM_PRO_CENTER = "居中";
	public static final String REPORT_CUSTOM_PRO_LEFT = "居左";

	private ToolItem tiLeft;
	private ToolItem tiCenter;
	private ToolItem tiRight;
	/**
	 * Starts as LEFT even though no button is shown selected until setAlignment is called.
	 */
	private int selAlian = SWT.LEFT;

	public int getSelAlian() {
		return selAlian;
	}

	/**
	 * Every value other than LEFT or CENTER, including unexpected constants, maps to the right
	 * label.
	 */
	public String getStrAlignment() {
		if (selAlian == SWT.LEFT)
			return REPORT_CUSTOM_PRO_LEFT;
		else if (selAlian == SWT.CENTER)
			return REPORT_CUSTOM_PRO_CENTER;
		else {
			return REPORT_CUSTOM_PRO_RIGHT;
		}
	}

	/**
	 * A string matching none of the three labels returns early and leaves both state and buttons
	 * unchanged.
	 */
	public void setAlignment(String strAlianment) {

		int alianment = 0;
		if (StringUtil.sameStr(strAlianment, REPORT_CUSTOM_PRO_CENTER))
			alianment = SWT.CENTER;
		else if (StringUtil.sameStr(strAlianment, REPORT_CUSTOM_PRO_LEFT))
			alianment = SWT.LEFT;
		else if (StringUtil.sameStr(strAlianment, REPORT_CUSTOM_PRO_RIGHT))
			alianment = SWT.RIGHT;
		else
			return;

		setAlignment(alianment);
	}

	/**
	 * Any value other than CENTER or RIGHT selects the left button but keeps the value passed;
	 * passing 0 shows left selected while getStrAlignment returns the right label.
	 */
	public void setAlignment(int selAlian) {
		this.selAlian = selAlian;
		// All three are cleared because setSelection on a radio ToolItem in code does not deselect
		// its siblings.
		tiLeft.setSelection(false);
		tiCenter.setSelection(false);
		tiRight.setSelection(false);
		ToolItem selItem = tiLeft;
		if (selAlian == SWT.CENTER) {
			selItem = tiCenter;
		} else if (selAlian == SWT.RIGHT) {
			selItem = tiRight;
		}

		selItem.setSelection(true);

		// notifyListeners sets the event's widget to selItem, so doAlianPress receives the right
		// item and sets selAlian again from it.
		selItem.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 */
	public AlianPositionComposite(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());

		ToolBar toolFooterBar = WidgetFactory.createToolBar(this, SWT.FLAT | SWT.RIGHT);

		tiLeft = createToolItem(toolFooterBar, REPORT_CUSTOM_PRO_LEFT, "icons/左对齐.png");
		tiCenter = createToolItem(toolFooterBar, REPORT_CUSTOM_PRO_CENTER, "icons/居中.png");
		tiRight = createToolItem(toolFooterBar, REPORT_CUSTOM_PRO_RIGHT, "icons/右对齐.png");

	}

	public AlianPositionComposite(Composite parent, int defSel) {
		this(parent);

		setAlignment(defSel);
	}

	private ToolItem createToolItem(ToolBar tbParent, String toolTipText, String iconPath) {
		ToolItem ti = WidgetFactory.createToolItem(tbParent, "", iconPath, SWT.RADIO, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAlianPress((ToolItem) e.widget);
			}
		});
		ti.setToolTipText(toolTipText);
		return ti;
	}

	/**
	 * Deselection events are ignored, because a radio item that loses its selection also fires a
	 * Selection event.
	 */
	protected void doAlianPress(ToolItem sender) {
		if (!sender.getSelection()) {
			return;
		}
		if (sender == tiLeft) {
			selAlian = SWT.LEFT;
		} else if (sender == tiCenter) {
			selAlian = SWT.CENTER;
		} else if (sender == tiRight) {
			selAlian = SWT.RIGHT;
		}
	}
}
