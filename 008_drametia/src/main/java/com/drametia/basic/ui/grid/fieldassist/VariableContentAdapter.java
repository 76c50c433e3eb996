/*
 * Extends the JFace content proposal adapter so callers can be told when its proposal popup opens
 * or closes. The constructor registers a single internal IContentProposalListener2 that forwards
 * each event to the listeners added through the IVariableContentProposalListener overload. It
 * passes this adapter as the source, so those listeners receive the VariableContentAdapter type.
 */
package com.drametia.basic.ui.grid.fieldassist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * 变量内容提示适配器：在 JFace 内容提示上增加弹出框打开、关闭的监听，
 * 便于单元格编辑器在弹出框有焦点时不结束编辑。
 */
public class VariableContentAdapter extends ContentProposalAdapter {

	private final List<IVariableContentProposalListener> variableListeners = new ArrayList<IVariableContentProposalListener>();

	public VariableContentAdapter(Control control, IControlContentAdapter controlContentAdapter,
			IContentProposalProvider proposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
		super(control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
		super.addContentProposalListener(new IContentProposalListener2() {
			@Override
			public void proposalPopupOpened(ContentProposalAdapter adapter) {
				// Iterates over a copy, so a listener can add further listeners while being
				// notified without a ConcurrentModificationException.
				for (IVariableContentProposalListener l : new ArrayList<IVariableContentProposalListener>(variableListeners)) {
					l.proposalPopupOpened(VariableContentAdapter.this);
				}
			}

			@Override
			public void proposalPopupClosed(ContentProposalAdapter adapter) {
				for (IVariableContentProposalListener l : new ArrayList<IVariableContentProposalListener>(variableListeners)) {
					l.proposalPopupClosed(VariableContentAdapter.this);
				}
			}
		});
	}

	/**
	 * 添加弹出框打开、关闭的监听
	 */
	public void addContentProposalListener(IVariableContentProposalListener listener) {
		// Duplicates are not filtered, so a listener added twice is notified twice.
		variableListeners.add(listener);
	}
}
