/*
 * Grid cell editor for a base expression, made of a text field, a dialog button and variable
 * proposals. Enter commits the trimmed text and switches via the nearest ISwitch ancestor. The
 * arrow keys commit and replay the key on a parent Grid, Escape cancels, and space triggers the
 * button instead of typing. Alt+/ opens the proposal popup, and this class splices an accepted
 * proposal around operator characters rather than leaving it to the adapter. popupOpen, kept by
 * the popup listener, stops focusLost from ending the edit while the popup shows.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.shell.costtab.dialog.BaseExpressionDialog;
import com.drametia.atom.shell.ui.grid.SwitchControl;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.IMECacheManager;
import com.drametia.basic.ui.grid.fieldassist.IVariableContentProposalListener;
import com.drametia.basic.ui.grid.fieldassist.VariableContentAdapter;
import com.drametia.basic.ui.grid.intf.ISwitch;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposal;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class BaseExpressionCellEditor extends DialogCellEditorEx {
	
	private Object element;
	private IBaseExpressionComp costTabComposite;
	private BaseExpressionDialog dialog;
	private VariableContentAdapter contentProposalAdapter;
	/**
	 * True between the popup's open and close callbacks, and read by focusLost.
	 */
	private boolean popupOpen = false;
	

	public BaseExpressionCellEditor(Composite parent,
			IContentProposalProvider contentProposalProvider,
			KeyStroke keyStroke) {
		super(parent);
		// Binds the proposal adapter to defaultText with no auto-activation characters, so the
		// popup opens only by keyStroke or Alt+/.
		enableContentProposal(contentProposalProvider, keyStroke, null);
	}

	@Override
	protected Object openDialogBox(final Control cellEditorWindow) {
		dialog = new BaseExpressionDialog(ShellUtils.getPrimaryShell());
		if (dialog == null)
			return null;
		if (cellEditorWindow != null && !cellEditorWindow.isDisposed()) {
			if (costTabComposite != null && costTabComposite.checkComposite()) {

				dialog.setCostTabComposite(costTabComposite);
				dialog.setElement(element);
				dialog.open();
			} 
		}
		// Always returns null, whether or not the dialog opened. The dialog opens only for a live
		// cell window and a composite that passes checkComposite.
		return null;
	}
	
	@Override
	protected void addListener2Text(final Composite cell){
		super.addListener2Text(cell);
		defaultText.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
				// 若换行
				if(e.character == '\r'){
					doSetValue(defaultText.getText().trim());
					// Commits through focusLost first. The loop then climbs from the cell through
					// its parents and calls SwitchControl.doSwitch on the first ISwitch found; if
					// there is none, nothing more happens.
					focusLost();
					Composite switchComp = cell;
					while(switchComp != null){
						if(switchComp instanceof ISwitch){
							SwitchControl.doSwitch((ISwitch) switchComp);
							break;
						}
						switchComp = switchComp.getParent();
					}
				}
				if(e.keyCode==32){  //若按了空格键, 则不操作
					// Clearing doit keeps the space out of the text; keyReleased then cancels the
					// edit, clears the IME cache and calls buttonSelection.
					e.doit=false;
				}
				if(e.character == SWT.ESC){	
					fireCancelEditor();// 取消输入,恢复原来的值
				}
				
				// 上下方向键：提交输入并把按键转发给表格
				if(e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP){
					String text = defaultText.getText();
					if(text != null) doSetValue(text.trim());
					// Applying and then cancelling closes the editor with the trimmed text kept.
					// The synthetic KeyDown with the same keyCode lets a parent Grid handle the
					// arrow as if it had been pressed there.
					fireApplyEditorValue();
					fireCancelEditor();
					
					if(cell.getParent() instanceof Grid){
						Grid grid = (Grid)cell.getParent();
						Event e1 = new Event();
						e1.type = SWT.KeyDown;
						e1.keyCode = e.keyCode;
						grid.notifyListeners(SWT.KeyDown, e1);
					}
				}
				
			}
			public void keyReleased(KeyEvent e){
				//如果是Alt + / 则弹出菜单
				if (e.stateMask == SWT.ALT && e.keyCode == '/'){
					contentProposalAdapter.openProposalPopup();
				}
				//点击空格 激活按钮
				if(e.keyCode == 32){
					fireCancelEditor();
					IMECacheManager.clearCache();
					buttonSelection();
				}
			}
		});
	}
	
	private void enableContentProposal(IContentProposalProvider contentProposalProvider,
			KeyStroke keyStroke, char[] autoActivationCharacters) {
		contentProposalAdapter = new VariableContentAdapter(defaultText,
				new TextContentAdapter(), contentProposalProvider, keyStroke,
				autoActivationCharacters);
		contentProposalAdapter.addContentProposalListener(new IVariableContentProposalListener() {
			
			public void proposalPopupOpened(VariableContentAdapter adapter) {
				popupOpen = true;
			}
			public void proposalPopupClosed(VariableContentAdapter adapter) {
				popupOpen = false;
				defaultText.setFocus();
				defaultText.setSelection(defaultText.getText().length());
			}
		});
		// PROPOSAL_IGNORE leaves insertion to the listener below, which replaces the token at the
		// cursor.
		contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
		contentProposalAdapter.addContentProposalListener(new IContentProposalListener() {
			public void proposalAccepted(IContentProposal proposal) {
				Text text = defaultText;
				int curPos = contentProposalAdapter.getControlContentAdapter().getCursorPosition(text);
				// At position 0 the whole text is replaced by the proposal content.
				if(curPos == 0){
					contentProposalAdapter.getControlContentAdapter().
						setControlContents(text, getProposalContent(proposal), curPos);		
				} else {
					// 如果上一个字符是.，则直接插入，如“1.G*H”后输入F按下Alt+/时，选择F，不应去除上一个*
					String preChar = text.getText(curPos - 1, curPos - 1);
					// The previous line reads the single character before the cursor, since SWT's
					// end index is inclusive.
					if(".".equals(preChar)){
						contentProposalAdapter.getControlContentAdapter().
							insertControlContents(text, getProposalContent(proposal), curPos);	
					} else {
						// 找到第一个运算符前的位置，以便在插入代码后运算符前覆盖其它参数
						int occPos=findTokenStart(text.getText(), curPos);
						//找到下一个运算符开始的位置，如果有则保留此后的字符，主要用于选择F后输入运算符/再选择G，则选中F后，下一次选中G，末尾的/要保留
						int nextOccPos=findNextTokenStart(text.getText(),curPos);
						// For example, with text "A+BC/D" and the cursor at 4, occPos is 1 and
						// nextOccPos is 4, so the result is "A+" plus the proposal plus "/D". With
						// no operator before the cursor, occPos is -1 and the prefix is empty.
						String newStr="";
						if(nextOccPos < text.getText().length()){
							newStr=text.getText().substring(0,occPos+1)+getProposalContent(proposal)+text.getText().substring(nextOccPos,text.getText().length());
						}else{
							newStr=text.getText().substring(0,occPos+1)+getProposalContent(proposal);
						}
						// The caret then goes to occPos + 1 plus the proposal's cursor position,
						// which places it inside the inserted content.
						text.setText(newStr);
						//设置光标
						text.setSelection(occPos + 1+proposal.getCursorPosition());
					}
				}
			}
		});
	}
	
	private String getProposalContent(IContentProposal proposal) {
		// Variable proposals insert their variable code, not their content.
		return proposal instanceof VariableContentProposal ? 
				((VariableContentProposal)proposal).getVarCode() : 
					proposal.getContent();
	}
	
	/*
	 * 从position向前查找运算符的位置，没有则返回-1
	 */
	private int findTokenStart(final String contents, int position) {
		// The start is clamped to the text length, and the scan begins at the character before
		// position. Closing parentheses, brackets, braces, comma and '.' all count as separators.
		if(position > contents.length()) position = contents.length();
		int i=position-1;
		for ( ; i >= 0; i--) {
			char contChar = contents.charAt(i);
			if ("+-*/×÷^)[]{},.".indexOf(contChar) >= 0) {
				break;				
			}
		}
		return i;
	}
	
	/*
	 * 从position向后查找运算符的位置，没有则返回文本长度
	 */
	private int findNextTokenStart(final String contents, int position) {
		// The scan starts at position itself, so an operator right at the cursor returns position
		// unchanged.
		if(position > contents.length()) position = contents.length();
		int i=position;
		for ( ; i < contents.length(); i++) {
			char contChar = contents.charAt(i);
			if ("+-*/×÷^)[]{},.".indexOf(contChar) >= 0) {
				break;				
			}
		}
		return i;
	}
	
	protected boolean dependsOnExternalFocusListener() {
		return false;
	}
	
	@Override
	protected void focusLost() {
		// Focus loss is ignored while the proposal popup is open, so choosing a proposal does not
		// end the edit.
		if (popupOpen == false) {
			super.focusLost();
		}
	}

	/**
	 * @param element the element to set
	 */
	public void setElement(Object element) {
		this.element = element;
	}

	/**
	 * @param costTabComposite the costTabComposite to set
	 */
	public void setCostTabComposite(IBaseExpressionComp costTabComposite) {
		this.costTabComposite = costTabComposite;
	}

	/**
	 * @param dialog the dialog to set
	 */
	public void setDialog(BaseExpressionDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * @return the contentProposalAdapter
	 */
	public VariableContentAdapter getContentProposalAdapter() {
		return contentProposalAdapter;
	}
	
}
