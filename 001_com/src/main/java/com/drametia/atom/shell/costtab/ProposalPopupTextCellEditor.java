/*
 * Edits a grid cell through a text field with a content-proposal popup. The edited value is kept
 * in a field and taken as trimmed text when focus leaves, on Enter, or on the up and down arrows.
 * Two flags, popupOpen and textFocus, make focus moves between the text and the popup keep the
 * editor alive. It closes when focus goes elsewhere or when the popup shuts while the text lacks
 * focus. activate reads IMECacheManager's cached input, and doSetFocus then either puts the caret
 * at the end or selects all.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.shell.ui.grid.SwitchControl;
import com.drametia.basic.ui.grid.celleditor.IMECacheManager;
import com.drametia.basic.ui.grid.fieldassist.IVariableContentProposalListener;
import com.drametia.basic.ui.grid.fieldassist.VariableContentAdapter;
import com.drametia.basic.ui.grid.intf.ISwitch;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class ProposalPopupTextCellEditor extends CellEditor {
	// 持有一个文本控件，用于焦点的鉴别
	private Text text;
	// 下拉供选窗体绑定控件
	private VariableContentAdapter contentProposalAdapter;
	// 下拉面板开启状态 true 开启 false 关闭 默认关闭
	private boolean popupOpen = false;
	// 文本获取焦点的鉴别
	private boolean textFocus = false;

	/**
	 * Changes only at commit points, not on every keystroke.
	 */
	private Object value = null;
	// 是否是IME输入
	private boolean IMEInput = false;

	public ProposalPopupTextCellEditor(Composite parent,
			IContentProposalProvider contentProposalProvider, KeyStroke keyStroke) {
		super(parent);
		// The superclass constructor has already built the text control, so the adapter can bind
		// to it.
		enableContentProposal(contentProposalProvider, keyStroke, null);
	}

	/**
	 * 创建文本编辑控件 @see org.eclipse.jface.viewers.CellEditor#createControl(org.
	 * eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createControl(Composite parent) {
		text = new Text(parent, SWT.LEFT);
		addListener2Text(parent);
		return text;
	}

	/**
	 * 给控件添加焦点监听和键盘监听
	 * 
	 * @param cell
	 */
	private void addListener2Text(final Composite cell) {
		text.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// The text is refilled only when the stored value is a String.
				if (doGetValue() instanceof String) {
					// Non-String values leave the text as it is.
					text.setText(String.valueOf(doGetValue()));

				}
				textFocus = true;
				// Opening the popup on focus shows proposals right away; the flag stops a second
				// popup on later focus gains.
				if (contentProposalAdapter != null && !popupOpen) {
					contentProposalAdapter.openProposalPopup();
					popupOpen = true;
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Commits before textFocus is cleared; focusLost itself does nothing while the
				// popup is open.
				defaultTextFocusLost();
				textFocus = false;
			}
		});

		text.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter commits and closes, then walks up from the cell to the first ISwitch
				// ancestor and lets SwitchControl move on. If there is no such ancestor, nothing
				// further happens.
				if (e.character == SWT.CR) {// 输入'\r'
					doSetValue(text.getText().trim());
					focusLost();
					Composite switchComp = cell;
					while (switchComp != null) {
						if (switchComp instanceof ISwitch) {
							SwitchControl.doSwitch((ISwitch) switchComp);
							break;
						}
						switchComp = switchComp.getParent();
					}
				}
				// A space is blocked here; its release then cancels the edit and clears the IME
				// cache.
				if (e.keyCode == SWT.SPACE) {
					e.doit = false;
				}
				// Escape cancels without applying the text.
				if (e.character == SWT.ESC) {
					fireCancelEditor();
				}

					// The up and down arrows apply the trimmed text and close the editor. When the
					// cell is a Grid, the same key is sent to it so the grid can act on it.
					if (e.keyCode == SWT.ARROW_DOWN
							|| e.keyCode == SWT.ARROW_UP) {
						String textStr = text.getText();
						if (textStr != null) {
							doSetValue(textStr.trim());
						}
						fireApplyEditorValue();
						fireCancelEditor();

					if (cell instanceof Grid) {
						Grid grid = (Grid) cell;
						Event newEvent = new Event();
						newEvent.type = SWT.KeyDown;
						newEvent.keyCode = e.keyCode;
						grid.notifyListeners(SWT.KeyDown, newEvent);
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// A fixed Alt key combination reopens the proposal popup by hand.
				if (e.stateMask == SWT.ALT && e.keyCode == 47) {
					contentProposalAdapter.openProposalPopup();
				}
				// 输入空格时，退出当前编辑
				if( e.keyCode == SWT.SPACE){
					fireCancelEditor();
					IMECacheManager.clearCache();
				}
			}
		});
	}

	/**
	 * 增加内容提示信息
	 * 
	 * @param contentProposalProvider
	 * @param keyStroke
	 * @param autoActivationCharacters
	 */
	private void enableContentProposal(
			IContentProposalProvider contentProposalProvider,
			KeyStroke keyStroke, char[] autoActivationCharacters) {
		// No auto-activation characters are passed, so the popup opens only on the key stroke or
		// on focus.
		contentProposalAdapter = new VariableContentAdapter(text,
				new TextContentAdapter(), contentProposalProvider, keyStroke,
				autoActivationCharacters);
		contentProposalAdapter
				.addContentProposalListener(new IVariableContentProposalListener() {
					@Override
					public void proposalPopupOpened(
							VariableContentAdapter presenter) {
						// 记录弹出窗口已打开
						popupOpen = true;
					}

					@Override
					public void proposalPopupClosed(
							VariableContentAdapter presenter) {
						popupOpen = false;
						// 如果关闭选窗后文本没有获取焦点则关闭表格的编辑
						if (!textFocus) {
							focusLost();
						}
					}
				});
		// 设置下拉单击或者回车都是直接提交
		contentProposalAdapter
				.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
		contentProposalAdapter
				.addContentProposalListener(new IContentProposalListener() {
					@Override
					public void proposalAccepted(IContentProposal proposal) {
						text.setText(proposal.getContent());
						text.setFocus();
						text.setSelection(text.getText().length());
					}
				});
	}

	@Override
	protected void focusLost() {
		// 这样可以在弹出窗体打开时当表格失去焦点时不引发单元格关闭 因为弹出选项窗体已经把焦点事件捕获处理了
		if (!popupOpen) {
			super.focusLost();
		}
	}

	/**
	 * 确定CellEditor的值 @see
	 * org.eclipse.jface.viewers.CellEditor#doSetValue(java.lang.Object)
	 */
	@Override
	protected void doSetValue(Object value) {
		this.value = value;
	}

	/**
	 * 返回单元编辑器当前显示的数据 @return 单元编辑器当前显示的数据
	 */
	@Override
	protected Object doGetValue() {
		return value;
	}

	/**
	 * 文本编辑控件失去焦点时，将去掉首尾空格的文本作为值，并调用 focusLost()
	 */
	private void defaultTextFocusLost() {
		doSetValue(text.getText().trim());
		focusLost();
	}

	/**
	 * 确认需要外部的焦点监听器的依赖 @return true 表示需要外部聚焦，反之需要内部自己实现聚焦策略
	 */
	@Override
	protected boolean dependsOnExternalFocusListener() {
		// 返回false，由内部自行处理焦点
		return false;
	}

	@Override
	public void activate(ColumnViewerEditorActivationEvent activationEvent) {
		// A single cached space is discarded. Any other non-empty input marks this activation as
		// IME typing before the cache gets this editor and the event.
		if (" ".equals(IMECacheManager.input)) {
			IMECacheManager.clearCache();
		} else {
			if (IMECacheManager.input != null && !"".equals(IMECacheManager.input)) {
				IMEInput = true;
			}
			IMECacheManager.setValue(this, activationEvent);
		}

	}

	@Override
	protected void doSetFocus() {
		if (text != null && !text.isDisposed()) {
			text.setFocus();
			// After IME typing the caret goes to the end so the typed text stays; otherwise
			// selecting all lets new typing replace the value. The flag is reset so this applies
			// only once.
			if (IMEInput) {
				text.setSelection(text.getText().length());
			} else {
				text.selectAll();
			}
			IMEInput = false;
		}

	}
}
