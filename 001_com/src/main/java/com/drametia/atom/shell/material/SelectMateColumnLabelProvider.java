/*
 * Label provider that wraps another DefaultColumnLabelProvider and forwards most calls to it. It
 * changes only the foreground and font of one row: the element that is the very object returned by
 * the content's getConfirmMate is drawn blue and bold. The content is set from outside and may be
 * null, in which case no row is recolored.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class SelectMateColumnLabelProvider extends DefaultColumnLabelProvider {
	private DefaultColumnLabelProvider labProvider;
	/**
	 * Set by the owning grid whenever its problem content changes; null turns off the highlight.
	 */
	private ProblemContent content;
	
	public SelectMateColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers, DefaultColumnLabelProvider labProvider) {
		// The superclass is built with the same field name and data viewers, but most reads go to
		// the wrapped provider.
		super(fieldName, dataViewers);
		this.labProvider = labProvider;
	}

	public ProblemContent getContent() {
		return this.content;
	}

	public void setContent(ProblemContent content) {
		this.content = content;
	}

	public String getStyleName(Object element) {
		return this.labProvider.getStyleName(element);
	}

	public void setStyleName(String styleName) {
		this.labProvider.setStyleName(styleName);
	}

	public String getFieldName() {
		return this.labProvider.getFieldName();
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return this.labProvider.getDataViewers();
	}

	public void setDataViewers(Map<Class<?>, AbstractDataViewer> dataViewers) {
		this.labProvider.setDataViewers(dataViewers);
	}

	public String getText(Object element) {
		return this.labProvider.getText(element);
	}

	public Color getBackground(Object element) {
		return this.labProvider.getBackground(element);
	}

	public Color getForeground(Object element) {
		if(this.content == null) {
			return this.labProvider.getForeground(element);
		}
		// Identity comparison: only the exact object from getConfirmMate matches, not an equal
		// copy.
		if(this.content.getConfirmMate() == element) {
			// Pure blue for the highlighted row.
			return ResourceManager.getColor(0, 0, 255);
		} else {
			return this.labProvider.getForeground(element);
		}
	}

	public Font getFont(Object element) {
		if(this.content == null) {
			return super.getFont(element);
		}
		if(this.content.getConfirmMate() == element) {
			// Bold 9-point font for the highlighted row.
			return ResourceManager.getFont("宋体", 9, SWT.BOLD);
		} else {
			return this.labProvider.getFont(element);
		}
	}

	public AbstractDataViewer getDataViewer(Class<?> type) {
		return this.labProvider.getDataViewer(type);
	}

	public Object getCellValue(Object element) {
		// Cell values come from the superclass, which holds the same field name and data viewers,
		// not from the wrapped provider.
		return super.getCellValue(element);
	}

	public boolean isLabelProperty(Object element, String property) {
		return this.labProvider.isLabelProperty(element, property);
	}
}
