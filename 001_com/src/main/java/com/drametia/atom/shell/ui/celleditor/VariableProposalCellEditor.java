/*
 * Text cell editor with a proposal popup: the constructor adds an Alt+/ key listener, then builds
 * the proposal adapter, whose listeners track whether the popup is open and insert each accepted
 * proposal themselves, either at the cursor or by replacing the token around it. Focus loss is
 * ignored while the popup is open.
 */
package com.drametia.atom.shell.ui.celleditor;

import com.drametia.basic.ui.grid.celleditor.TextCellEditorEx;
import com.drametia.basic.ui.grid.fieldassist.IVariableContentProposalListener;
import com.drametia.basic.ui.grid.fieldassist.VariableContentAdapter;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposal;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 带内容提示的单元格编辑器
 */
public class VariableProposalCellEditor extends TextCellEditorEx {

	/**
	 * Built by enableContentProposal at the end of the constructor; the key listener reads it only
	 * later, on a key press.
	 */
	private VariableContentAdapter contentProposalAdapter;

	/**
	 * Set and cleared by the popup listeners; read by focusLost.
	 */
	private boolean popupOpen = false;

	/**
	 * 构造器
	 * 
	 * @param parent
	 *            父容器
	 * @param contentProposalProvider
	 *            内容提供者
	 * @param keyStroke
	 *            唤醒组合键
	 */
	public VariableProposalCellEditor(final Composite parent, IContentProposalProvider contentProposalProvider, KeyStroke keyStroke) {
		super(parent);

		text.addKeyListener(new KeyAdapter() {

			/**
			 * 按键按下
			 * 
			 * @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// The event goes to the editor's own key handling first; the popup then opens only
				// when stateMask is exactly ALT, so Alt with another modifier does nothing here.
				VariableProposalCellEditor.this.keyReleaseOccured(e);
				/* Alt + / 打开内容提示 */
				if (e.stateMask == SWT.ALT && e.keyCode == 47) {
					contentProposalAdapter.openProposalPopup();
				}
			}
		});
		/* 添加内容提示监听 */
		enableContentProposal(contentProposalProvider, keyStroke, null);
	}

	/**
	 * 添加内容提示监听
	 * 
	 * @param contentProposalProvider
	 *            内容提供者
	 * @param keyStroke
	 *            唤醒组合键
	 * @param autoActivationCharacters
	 *            自动唤醒字符，如‘.’
	 */
	private void enableContentProposal(IContentProposalProvider contentProposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
		contentProposalAdapter = new VariableContentAdapter(text, new TextContentAdapter(), contentProposalProvider, keyStroke, autoActivationCharacters);
		contentProposalAdapter.addContentProposalListener(new IVariableContentProposalListener() {
			public void proposalPopupOpened(VariableContentAdapter adapter) {
				popupOpen = true;
			}

			public void proposalPopupClosed(VariableContentAdapter adapter) {
				popupOpen = false;
			}
		});
		// PROPOSAL_IGNORE makes the adapter insert nothing itself; the acceptance listener below
		// does all insertion.
		contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);

		contentProposalAdapter.addContentProposalListener(new IContentProposalListener() {
			public void proposalAccepted(IContentProposal proposal) {
				Text text = VariableProposalCellEditor.this.text;
				int curPos = contentProposalAdapter.getControlContentAdapter().getCursorPosition(text);
				if (curPos == 0) {
					/* 光标位于开头，直接插入 */
					contentProposalAdapter.getControlContentAdapter().insertControlContents(text, getProposalContent(proposal), curPos);
				} else {
					// SWT's Text.getText(start, end) includes both ends, so this reads the single
					// character just before the cursor.
					if (".".equals(text.getText(curPos - 1, curPos - 1))) {
						/* 找到点运算符，向点运算符后插入公式 */
						contentProposalAdapter.getControlContentAdapter().insertControlContents(text, getProposalContent(proposal), curPos);
					} else {
						/* 没找到点运算符，实现内容替换 */
						int insertStart = findTokenStart(text.getText(), curPos);// 插入位置左侧
						int insertEnd = findNextTokenStart(text.getText(), curPos);// 插入位置右侧
						int len = text.getText().length();
						String newStr;
						// Example: text "a+bc*d" with the cursor at 4 gives insertStart 1 (the
						// '+') and insertEnd 4 (the '*'), so "bc" is replaced and the text becomes
						// "a+" plus the proposal plus "*d".
						if (insertEnd < len) {
							newStr = text.getText().substring(0, insertStart + 1);
							newStr = newStr + getProposalContent(proposal);
							newStr = newStr + text.getText().substring(insertEnd, len);
						} else {
							newStr = text.getText().substring(0, insertStart + 1);
							newStr = newStr + getProposalContent(proposal);
						}
						text.setText(newStr);
						// The caret goes to the token start plus the proposal's own cursor
						// position.
						text.setSelection(insertStart + 1 + proposal.getCursorPosition());
					}
				}
			}
		});
	}

	/* 获得某个内容提示的源内容 */
	private String getProposalContent(IContentProposal proposal) {
		if (proposal instanceof VariableContentProposal) {
			return ((VariableContentProposal) proposal).getVarCode();
		} else {
			return proposal.getContent();
		}
	}

	/* 找到插入位置左侧 */
	private int findTokenStart(String contents, int position) {
		// position is clamped to the text length; the scan returns the nearest delimiter index
		// before position, or -1 when there is none, so insertStart + 1 is always a valid token
		// start.
		if (position > contents.length()) {
			position = contents.length();
		}
		int i;
		for (i = position - 1; i >= 0; i--) {
			char contChar = contents.charAt(i);
			if ("+-*/×÷^)[]{},.".indexOf(contChar) >= 0) {
				break;
			}
		}
		return i;
	}

	/* 找到插入位置右侧 */
	private int findNextTokenStart(String contents, int position) {
		// Scans from position itself and returns the first delimiter index at or after it, or the
		// text length when there is none.
		if (position > contents.length()) {
			position = contents.length();
		}
		int i;
		for (i = position; i < contents.length(); i++) {
			char contChar = contents.charAt(i);
			if ("+-*/×÷^)[]{},.".indexOf(contChar) >= 0) {
				break;
			}
		}
		return i;
	}

	public VariableContentAdapter getContentProposalAdapter() {
		return contentProposalAdapter;
	}

	/**
	 * 失去焦点
	 */
	@Override
	protected void focusLost() {
		// Skipping super.focusLost while the popup is open keeps the editor active when focus
		// moves into the popup.
		if (!popupOpen) {
			super.focusLost();
		}
	}

	/**
	 * 返回false
	 */
	protected boolean dependsOnExternalFocusListener() {
		// In JFace, false means the viewer adds no focus listener of its own, leaving deactivation
		// on focus loss to focusLost above.
		return false;
	}
}
