/*
 * Builds an SWT panel that adjusts a quota by a coefficient with a multiply or divide operator,
 * plus check boxes and a list of excluded material codes, and turns it into an AdjustQuota
 * expression that runs as a QuotaDetailCommand. The host binds the quota with setQuota and loads
 * an existing adjustment with notifyRelativeComposite, where index -1 means none. It then saves
 * with addAdjust or modifyAdjust. The fields quota, adjIndex, currentAdjust, adjQuota and
 * curExcludeMates carry state between these calls, and the widgets are read only when the
 * expression is built.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AdjustQuota;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 定额按系数乘除调整的面板
 */
public class QuotaAddComposite extends CommandComposite implements IAdjustDetailComposite{

	private HText txtCoef;
	private HButton btnZCMate, btnEquipment, btnJG;
	private Quota quota;
	private AdjustQuota adjQuota;
	private ToolBar toolBar;
	
	/**
	 * Position of the adjustment being edited; -1 means there is no existing one, so modifyAdjust
	 * falls through to addAdjust.
	 */
	private int adjIndex = -1;
	private AbstractAdjust currentAdjust;
	
	/**
	 * Codes of materials left out of the adjustment. The dialog result replaces the list,
	 * notifyRelativeComposite refills it from an AdjustQuota, and getAdjExpr serialises it with
	 * QuotaAdjustUtil.buildExcludes.
	 */
	private List<String> curExcludeMates = new ArrayList<String>();

	public QuotaAddComposite(Composite parent, int style) {
		super(parent, style);
		createMainPart(this);
	}

	private void createMainPart(Composite parent) {
		HComposite container = new HComposite(parent,SWT.NONE);
		GridLayout grdQty = new GridLayout();
		// Five columns. Row one holds the label and toolbar from createToolBar, the coefficient
		// text spanning two cells and the exclude button. Row two fills the same five cells with
		// two empty labels and three check boxes.
		grdQty.numColumns = 5;
		container.setLayout(grdQty);
		container.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		
		toolBar = createToolBar(container, "定额", "×", "×", "÷");
		txtCoef = new HText(container, SWT.BORDER | SWT.RIGHT);
		GridData gridData = new GridData(105, SWT.DEFAULT);
		gridData.horizontalSpan = 2;
		txtCoef.setLayoutData(gridData);
		txtCoef.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
		
		WidgetFactory.createButton(container, "设置不调整的材料", new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				
				// Only Content children that carry a non-null Material are offered; other child
				// types are skipped.
				List<Material> mates = new ArrayList<Material>();
				if(quota == null) {
					openInformation("请选择定额");
					return;
				}
				if(quota.subSize() == 0) {
					openInformation("定额中没有材料");
					return;
				}
				
				List<BaseItem> children = quota.getChildren();
				Material m;
				for(BaseItem child : children) {
					if(child instanceof Content) {
						m = ((Content) child).getMaterial();
						if(m != null) {
							mates.add(m);
						}
					}
				}
				ExcludeMateDialog dialog = new ExcludeMateDialog(getShell(), mates, curExcludeMates);
				// The exclusion list changes only on OK, so cancelling keeps the previous
				// selection.
				if(dialog.open() == Window.OK) {
					curExcludeMates = dialog.getExcludeMateCodes();
				}
				
			}
		});
		
		//第二行
		createLabel(container, "");
		createLabel(container, "");
		btnZCMate = WidgetFactory.createCheckButton(container, "含主材", true, null);
		btnEquipment = WidgetFactory.createCheckButton(container, "含设备", null);
		btnJG = WidgetFactory.createCheckButton(container, "不含甲供", null);
		// Called with null because no quota is bound yet, so the JG box starts from the active
		// project.
		initJGStatus(null);
	}
	
	/**
	 * Adds a name label and a radio toolbar with × and ÷ items. An item is enabled when its symbol
	 * appears in unenableChar and selected when it equals selectChar. With the arguments used in
	 * createMainPart, both items are enabled and × is selected. The returned toolbar is later
	 * handed to QuotaDetailUtil to read or set the operator.
	 */
	private ToolBar createToolBar(Composite parent, String name, String selectChar, String... unenableChar){
		Label lblQuota = new HLabel(parent, SWT.NONE);
		lblQuota.setText(StringUtil.getStringWhetherNull(name));
		
		ToolBar toolBar = new ToolBar(parent, SWT.HORIZONTAL);
		
		ToolItem tolItmMulti = new ToolItem(toolBar, SWT.RADIO);
		tolItmMulti.setText("×");
		tolItmMulti.setSelection(true);
		tolItmMulti.setEnabled(charInString("×", unenableChar));
		tolItmMulti.setSelection(StringUtil.sameStr(selectChar, "×"));
		
		ToolItem tolItmDivide = new ToolItem(toolBar, SWT.RADIO);
		tolItmDivide.setText("÷");
		tolItmDivide.setEnabled(charInString("÷", unenableChar));
		tolItmDivide.setSelection(StringUtil.sameStr(selectChar, "÷"));
		
		return toolBar;
	}
	
	/**
	 * Returns true only when enableChar equals one of the given strings; an empty array gives
	 * false.
	 */
	private boolean charInString(String enableChar, String... unenableChar){
		if(CollectionUtil.isEmpty(unenableChar)){
			return false;
		}
		
		for(String item : unenableChar){
			if(StringUtil.sameStr(item, enableChar)){
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void setQuota(Quota quota) {
		// The inputs are reset when the quota is cleared or replaced; re-binding the same quota
		// keeps what the user typed.
		if(quota == null || quota != this.quota){
			resetComposite();
		}
		this.quota = quota;
		initJGStatus(quota);
	}
	
	/**
	 * With no quota the active project is used; otherwise the quota's root is cast to Project. In
	 * a model project the JG box is checked and disabled; elsewhere it is unchecked and editable.
	 */
	private void initJGStatus(Quota quota){
		Project project = null;
		if(quota == null){
			project = ProjectViewUtils.getActiveProject();
		}else{
			IBaseItem root = quota.getRoot();
			project = (Project)root;
		}
		
		btnJG.setEnabled(!project.isInModel());
		btnJG.setSelection(project.isInModel());
		
	}
	
	/**
	 * Restores btnZCMate to checked, btnEquipment to unchecked and the coefficient to empty. The
	 * JG box and the operator are left untouched.
	 */
	private void resetComposite(){
		btnZCMate.setSelection(true);
		btnEquipment.setSelection(false);
		txtCoef.setText("");
	}

	@Override
	public void setContent(Content content) {
		
	}
	
	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
		this.adjIndex = adjIndex;
		currentAdjust = adjust;

		// Cleared before the type check, so an adjustment of another type leaves no exclusions
		// behind.
		curExcludeMates.clear();
		
		resetComposite();
		if(currentAdjust instanceof AdjustQuota) {
				
			// Stored exclusions are split back into codes, so the dialog and the next save start
			// from them.
			curExcludeMates.addAll(QuotaAdjustUtil.splitExclueMates(((AdjustQuota)currentAdjust).getExcludeMates()));
			
			adjQuota = ((AdjustQuota)adjust);
			txtCoef.setText(StringUtil.formatDecimalByDef(adjQuota.getValue()));
			QuotaDetailUtil.setSelectOperator(toolBar, adjQuota.getOperator());
			btnZCMate.setSelection(adjQuota.isIncludeZC());
			btnEquipment.setSelection(adjQuota.isIncludeSB());
			btnJG.setSelection(adjQuota.isExcludeJG());
		}else{
			adjQuota = null;
		}
	}

	@Override
	public boolean modifyAdjust(String remark) {
		
		// No adjustment is selected, so a new one is appended instead.
		if(adjIndex == -1){
			return addAdjust(remark);
		}
		
		if(!validate()){
			return false;
		}
		
		// adjQuota is null when the selected adjustment is of another type; getAdjExpr then builds
		// a fresh AdjustQuota.
		String adjExpr = getAdjExpr(adjQuota, remark);
		adjExpr = QuotaDetailUtil.replaceAdjust(adjExpr, currentAdjust);
		
		String description = QuotaDetailUtil.getDescription(adjExpr, quota);
		
		// adjIndex makes the command target the existing position, whereas addAdjust passes -1.
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, description, adjIndex));
		return r.success();
	}
	
	@Override
	public boolean addAdjust(String remark) {
		if(!validate()){
			return false;
		}
		
		AdjustQuota adjQuota = new AdjustQuota();
		String adjExpr = getAdjExpr(adjQuota, remark);
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, getDescription(), -1));
		return r.success();
	}
	
	/**
	 * Copies every widget value onto the given AdjustQuota, so an edited adjustment is changed in
	 * place, and returns its expression. It is called only after validate has rejected an empty
	 * coefficient.
	 */
	private String getAdjExpr(AdjustQuota adjQuota, String remark){
		if(adjQuota == null){
			adjQuota = new AdjustQuota();
		}
		adjQuota.setOperator(QuotaDetailUtil.getOperator(toolBar));
		adjQuota.setIncludeZC(btnZCMate.getSelection());
		adjQuota.setIncludeSB(btnEquipment.getSelection());
		adjQuota.setExcludeJG(btnJG.getSelection());
		adjQuota.setValue(Double.valueOf(txtCoef.getText()));
		adjQuota.setRemark(remark);
		adjQuota.setExcludeMates(QuotaAdjustUtil.buildExcludes(curExcludeMates));
		
		return adjQuota.toExpr();
	}
	
	/**
	 * Used only for new adjustments; edits take their description from
	 * QuotaDetailUtil.getDescription instead.
	 */
	private String getDescription(){
		StringBuilder description = new StringBuilder();
		description.append("定额【")
				.append(quota.getName())
				.append("】")
				.append("加倍");
		
		return description.toString();
	}
	
	/**
	 * Rejects an empty coefficient, and rejects zero when the operator is "/". For example, ÷ with
	 * 0 fails, while × with 0 passes.
	 */
	private boolean validate(){
		String value = txtCoef.getText();
		if(StringUtil.isEmpty(value)){
			openInformation("清输入调整系数！");
			return false;
		}
		
		double number = Double.valueOf(value);
		if(StringUtil.sameStr(QuotaDetailUtil.getOperator(toolBar), "/")
				&& NumberUtil.doubleIsZero(number)){
			openInformation("除数不能为0！");
			return false;
		}
		
		return true;
	}
}
