/*
 * A text widget that offers variable-code proposals taken from a cost tab and splices an accepted
 * proposal into the expression being typed. The constructor builds a proposal provider from the
 * tab, then attaches a content adapter with two listeners: one copies the popup's open or closed
 * state into popupOpen, and the other rewrites the text when a proposal is chosen. Tokens are
 * bounded by the operator and bracket characters listed in the two scanning helpers.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.basic.ui.grid.fieldassist.IVariableContentProposalListener;
import com.drametia.basic.ui.grid.fieldassist.VariableContentAdapter;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposal;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposalProvider;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 包含实例Id联想功能的Text控件.
 */
public class ProposalText extends HText {
	private CostTab costTab;

	private VariableContentProposalProvider costTabVarProvider;

	private VariableContentAdapter contentProposalAdapter;

	/**
	 * 表示 ContentProposal Popup 是否打开.
	 */
	private boolean popupOpen = false;

	/**
	 * The provider has to exist before enableContentProposal runs, because the adapter is given it
	 * when it is created.
	 */
	public ProposalText(Composite parent, CostTab costTab, int style) {
		super(parent, style);
		this.costTab = costTab;
		this.costTabVarProvider = new VariableContentProposalProvider(costTab);
		enableContentProposal();
	}

	private void enableContentProposal() {
		// 对下拉计算代码关联内容进行显示赋值控制
		contentProposalAdapter = new VariableContentAdapter(this,
				new TextContentAdapter(), costTabVarProvider, null, null);
		contentProposalAdapter
				.addContentProposalListener(new IVariableContentProposalListener() {

					public void proposalPopupOpened(
							VariableContentAdapter adapter) {
						popupOpen = true;
					}

					public void proposalPopupClosed(
							VariableContentAdapter adapter) {
						popupOpen = false;
					};
				});

		// 插入由下面的监听器自行处理
		contentProposalAdapter.setProposalAcceptanceStyle(3);

		// 设置变量-表达式对应
		contentProposalAdapter
				.addContentProposalListener(new IContentProposalListener() {

					public void proposalAccepted(IContentProposal proposal) {
						Text text = ProposalText.this;
						int curPos = contentProposalAdapter
								.getControlContentAdapter().getCursorPosition(
										text);
						// At position 0 there is no preceding character to inspect, so the
						// variable code is inserted as is.
						if (curPos == 0) {
							contentProposalAdapter
									.getControlContentAdapter()
									.insertControlContents(text,
											getProposalContent(proposal), curPos);
							return;
						}

						// SWT's getText(start, end) is inclusive, so this reads only the character
						// before the cursor. Right after a dot, the code is inserted at the cursor
						// and the text after it is kept.
						if (".".equals(text.getText(curPos - 1, curPos - 1))) {
							contentProposalAdapter
									.getControlContentAdapter()
									.insertControlContents(text,
											getProposalContent(proposal),
											curPos);
							return;
						}

						// Otherwise the partial token around the cursor is replaced. For "a+bc*d"
						// with the cursor at 4, findTokenStart returns 1 (the '+') and
						// findNextTokenStart returns 4 (the '*'), giving "a+" + code + "*d".
						int insertStart = findTokenStart(text.getText(), curPos);
						int insertEnd = findNextTokenStart(text.getText(),
								curPos);
						int length = text.getText().length();
						String newStr;
						// When no delimiter follows the cursor, insertEnd equals the length and
						// the token runs to the end of the text, so nothing is appended after the
						// code.
						if (insertEnd < length) {
							newStr = text.getText().substring(0,
									insertStart + 1)
									+ getProposalContent(proposal)
									+ text.getText().substring(insertEnd,
											length);
						} else {
							newStr = text.getText().substring(0,
									insertStart + 1)
									+ getProposalContent(proposal);
						}
						text.setText(newStr);

						// The caret goes to the start of the replaced token plus the proposal's
						// own cursor offset.
						text.setSelection(insertStart + 1
								+ proposal.getCursorPosition());
					}
				});

	}

	/**
	 * Variable proposals contribute their variable code rather than their display content; any
	 * other proposal contributes getContent().
	 */
	private String getProposalContent(IContentProposal proposal) {
		if (proposal instanceof VariableContentProposal) {
			return ((VariableContentProposal) proposal).getVarCode();
		} else
			return proposal.getContent();
	}

	/**
	 * 在表达式中查找指定的标志串的开始.
	 * 
	 * <p>
	 * 标志串以操作符为界，标志串中不允许包含操作符，否则返回标志串开始那个位置的前一个位置。
	 * </p>
	 */
	private int findTokenStart(String contents, int position) {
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
		// A position past the end is first clamped to the length. Returns the index of the nearest
		// delimiter before position, or -1 when there is none; callers add 1, so -1 becomes 0. For
		// "abc" with position 3 the result is -1, and the whole text is replaced.
		return i;
	}

	/**
	 * 在表达式中查找指定位置之后的下一个操作符的位置.
	 * 
	 * <p>
	 * 标志串以操作符为界，未找到操作符时返回表达式长度。
	 * </p>
	 */
	private int findNextTokenStart(String contents, int position) {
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
		// Returns the first delimiter at or after position, which can be the character at position
		// itself, or the text length when none is found.
		return i;
	}

	public CostTab getCostTab() {
		return costTab;
	}

	public void setCostTab(CostTab costTab) {
		this.costTab = costTab;
	}

	public VariableContentProposalProvider getCostTabVarProvider() {
		return costTabVarProvider;
	}

	public void setCostTabVarProvider(
			VariableContentProposalProvider costTabVarProvider) {
		this.costTabVarProvider = costTabVarProvider;
	}

	public VariableContentAdapter getContentProposalAdapter() {
		return contentProposalAdapter;
	}

	/**
	 * The acceptance listener reads this field on every accepted proposal, so a replacement
	 * adapter is the one whose control content adapter reads the cursor and inserts text.
	 */
	public void setContentProposalAdapter(
			VariableContentAdapter contentProposalAdapter) {
		this.contentProposalAdapter = contentProposalAdapter;
	}

	public boolean isPopupOpen() {
		return popupOpen;
	}

	public void setPopupOpen(boolean popupOpen) {
		this.popupOpen = popupOpen;
	}

}
