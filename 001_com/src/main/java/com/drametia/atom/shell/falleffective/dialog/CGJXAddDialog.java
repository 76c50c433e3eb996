/*
 * Dialog that collects one manual eave-height reduction option through CGJXDetailsComposite and
 * saves it to the stored manual groups. okPressed runs three checks in turn: the name must not be
 * empty, it must be unique among currentSpecOperates, and the composite's own input checks must
 * pass. doAdd then builds the option. If no group was given it creates a new group under the fixed
 * name and number for specCode, otherwise it appends to the given group. Either way it writes the
 * whole group list back through FallEffectService.
 */
package com.drametia.atom.shell.falleffective.dialog;

import com.drametia.atom.shell.falleffective.composite.CGJXDetailsComposite;
import com.drametia.atom.shell.falleffective.model.CGJXHelp;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.model.ManualCGGroupModel;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 新增檐高降效
 */
public class CGJXAddDialog extends CommonDialog {

	private CGJXDetailsComposite detailsComposite;
	private OptionOperate operate;
	/**
	 * Full list of manual groups that doAdd writes back. It is replaced by a fresh read from
	 * FallEffectService when no group was given.
	 */
	private List<ManualCGGroupModel> groupModels;
	/**
	 * Group the new option goes into. Null means no group exists yet for this spec, and doAdd then
	 * creates one and assigns it here.
	 */
	private ManualCGGroupModel groupModel;
	//当前降效条件类型下，已存在的operate
	private List<OptionOperate> currentSpecOperates;
	//规范类型
	private String specCode;
	/**
	 * 构造方法
	 * @param operate 当前被编辑的OptionOperate，如果为null取新增模式
	 * @param groupModel 当前选中的檐高降效条件分组
	 * @param groupModels 全部手编檐高降效条件
	 * @param currentSpecOperates 当前规范下已存在的檐高降效条件(根据名称进行判断)
	 * @param specCode 当前檐高降效条件规范类型
	 */
	public CGJXAddDialog(Shell parentShell,OptionOperate operate,
			ManualCGGroupModel groupModel,List<ManualCGGroupModel> groupModels,
			List<OptionOperate> currentSpecOperates,String specCode) {
		super(parentShell);
		this.operate=operate;
		this.specCode = specCode;
		this.groupModel = groupModel;
		this.groupModels = groupModels;
		this.currentSpecOperates = currentSpecOperates;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginBottom = 10;
		layout.marginLeft = 10;
		layout.marginRight = 5;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The composite receives the edited option and its group, so in edit mode it can show
		// existing values. A null operate means add mode.
		detailsComposite = new CGJXDetailsComposite(composite, SWT.NONE, operate,this.groupModel);
		//设置新增模式下的默认降效条件&降效涂料
		if(operate==null) {
			// Only in add mode are the condition and coating texts prefilled with JXTB.
			detailsComposite.setNewJXTextAndTbText(JXTB);
		}
		
		return composite;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(485, 300);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("新增檐高降效");
	}
	
	@Override
	protected void okPressed() {
		// Each failed check shows a message and returns before super.okPressed, so the dialog
		// stays open for correction.
		if(StringUtil.isStringEmptyOrNull(detailsComposite.getJXName())) {
			DialogAssistant.openInfomation("名称不能为空！");
			return;
		}
		//验证名称的唯一性
		if(!CGJXHelp.nameCanUse(detailsComposite.getJXName(), operate,currentSpecOperates)) {
			DialogAssistant.openInfomation("名称需要和原先已存在檐高降效名称不同！");
			return;
		}
		//验证输入是否存在错误
		if(detailsComposite.isWriteHasWrong()) {
			DialogAssistant.openInfomation(detailsComposite.getWrongMessage());
			return;
		}
		// Saving happens before super.okPressed closes the dialog, so the stored groups are
		// already written when the caller regains control.
		doAdd();
		super.okPressed();
	}

	/**
	 * 进行手编檐高降效值的添加
	 */
	private void doAdd() {
		OptionOperate op = detailsComposite.buildNewOptoinOperate();
		if(this.groupModel==null) {//新增情况下
			// A null result from the store is treated as an empty list, so the very first group
			// can still be added.
			if(FallEffectService.readManualCGJXCond()==null) {
				this.groupModels = new ArrayList<>();
			}else {
				this.groupModels = FallEffectService.readManualCGJXCond();
			}
			List<OptionOperate> conditions = new ArrayList<>();
			conditions.add(op);
			//中台没有建筑物檐高的分组，自己进行构造
			this.groupModel = CGJXHelp.createManualCGGroupModel(CGJX_NAME, this.specCode, CGJX_CONNO, conditions);
			this.groupModels.add(groupModel);
		}else {//修改情况下
			// This adds to the conditions of the group handed in by the caller. The write below
			// saves it only if that group is an element of groupModels.
			groupModel.getConditions().add(op);
		}
		// The whole group list is written, not just the new option.
		FallEffectService.writeManualCGJXCond(groupModels);
	}
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * Default text given to the composite in add mode.
	 */
	private static final String JXTB = "[3709010060080]+0.1434";
	private static final String CGJX_NAME = "建筑物檐高";
	private static final String CGJX_CONNO = "0010";
}
