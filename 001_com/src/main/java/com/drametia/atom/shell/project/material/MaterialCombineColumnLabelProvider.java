/*
 * Wraps another column label provider and forwards almost every call to it, changing only how one
 * row is drawn. When a ProblemContent is set and its confirm material is the very row element,
 * that row's text is drawn in blue and bold; other rows take colour and font from the wrapped
 * provider. The content is set from outside through setContent and can be replaced or cleared at
 * any time.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.material.ProblemContent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class MaterialCombineColumnLabelProvider extends DefaultColumnLabelProvider {
	
	/**
	 * Receives nearly every call; the field name and viewers handed to super are read only by
	 * getFont when no content is set and by getCellValue.
	 */
	private DefaultColumnLabelProvider labProvider;
	/**
	 * Null means no row is highlighted.
	 */
	private ProblemContent content;
	public MaterialCombineColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers, DefaultColumnLabelProvider labProvider) {
		super(fieldName, dataViewers);
		this.labProvider = labProvider;
	}

	public ProblemContent getContent() {
		return content;
	}

	public void setContent(ProblemContent content) {
		this.content = content;
	}

	@Override
	public String getStyleName(Object element) {
		return labProvider.getStyleName(element);
	}

	@Override
	public void setStyleName(String styleName) {
		labProvider.setStyleName(styleName);
	}

	@Override
	public String getFieldName() {
		return labProvider.getFieldName();
	}

	@Override
	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return labProvider.getDataViewers();
	}

	@Override
	public void setDataViewers(Map<Class<?>, AbstractDataViewer> dataViewers) {
		labProvider.setDataViewers(dataViewers);
	}

	@Override
	public String getText(Object element) {
		return labProvider.getText(element);
	}

	@Override
	public Color getBackground(Object element) {
		return labProvider.getBackground(element);
	}

	@Override
	public Color getForeground(Object element) {
		if (content == null) {
			return labProvider.getForeground(element);
		}
		// Reference comparison, so an equal but distinct object is not highlighted.
		if (content.getConfirmMate() == element) { // 显示蓝色
			return ResourceManager.getColor(0, 0, 255);
		} 
		return labProvider.getForeground(element);
	}

	@Override
	public Font getFont(Object element) {
		if (content == null) {
			// With no content the font comes from this class's own superclass, not from the
			// wrapped provider as in the other branches.
			return super.getFont(element);
		}
		if (content.getConfirmMate() == element) { // 显示粗体
			return ResourceManager.getFont("宋体", 9, SWT.BOLD);
		} 
		return labProvider.getFont(element);
	}

	@Override
	public AbstractDataViewer getDataViewer(Class<?> type) {
		return labProvider.getDataViewer(type);
	}

	@Override
	public Object getCellValue(Object element) {
		// Uses this provider's own field name and viewers rather than the wrapped provider's, so
		// it only matches getText when both were built with the same field.
		return super.getCellValue(element);
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return labProvider.isLabelProperty(element, property);
	}

	
	
}
