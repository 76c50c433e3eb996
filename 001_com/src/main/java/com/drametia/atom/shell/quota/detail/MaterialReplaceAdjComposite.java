/*
 * Edits one material-replacement adjustment on a quota: the left group shows the original material
 * read-only, and the right group shows the replacement picked through a dialog plus an editable
 * new quantity. The original material comes from setContent (a selected content row) or from
 * notifyRelativeComposite, which looks up both materials of an existing ReplaceMate in the project
 * material list. The dialog hands its pick back through insertSelection. addAdjust and
 * modifyAdjust validate, turn the form into a ReplaceMate expression and run a QuotaDetailCommand.
 * setQuota must precede notifyRelativeComposite and the adjust methods, which dereference quota.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.ReplaceMate;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quotaconv.MaterialSelectDialog;
import com.drametia.atom.shell.speclisting.ExternalMateAddUtil;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 定额属性明细页面，材料替换页面
 */
public class MaterialReplaceAdjComposite  extends CommandComposite  implements IAdjustDetailComposite, ISelectionDialogReceiver {

	/**
	 * Original-material fields; all are read-only and are filled only by refreshOrgMate and
	 * setContent.
	 */
	private HText txtOrgCode;
	private HText txtOrgUnit;
	private HText txtOrgName;
	private HText txtOrgSpec;
	private HText txtOrgQty; 

	/**
	 * Replacement fields; only txtNewQty is editable, and the others are filled by refreshNewMate.
	 */
	private HText txtNewCode;
	private HText txtNewUnit;
	private HText txtNewName;
	private HText txtNewSpec;
	private HText txtNewQty;
	
	private Quota quota;
	/**
	 * Set by setContent or by the project lookup in notifyRelativeComposite; every validation path
	 * compares against it.
	 */
	private Material orgMate;
	/**
	 * Held as Object because it is either a project Material or an external MaterialDataModel;
	 * each consumer branches on these two types and ignores anything else.
	 */
	private Object newMate;
	/**
	 * -1 means no existing adjustment is being edited, so modifyAdjust falls through to addAdjust.
	 */
	private int adjIndex = -1;
	/**
	 * Non-null only while the current adjustment is a ReplaceMate; modifyAdjust writes the form
	 * back into this same object.
	 */
	private ReplaceMate replaceMate;
	private AbstractAdjust currentAdjust;
	
	public MaterialReplaceAdjComposite(Composite parent, int style) {
		super(parent, style);
		createReplaceAdjPart(this);
	}
	
	/**
	 * 选择换算材料
	 * @param parent
	 */
	private void createReplaceAdjPart(Composite parent) {
		// Two columns place the original and new groups side by side.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Group grpOrgMate = new Group(composite, SWT.NONE);
		grpOrgMate.setLayout(new GridLayout(4, false));
		grpOrgMate.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpOrgMate.setText("原材料");
		
		createLabel(grpOrgMate, "编号");
		txtOrgCode = new HText(grpOrgMate, SWT.BORDER);
		txtOrgCode.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false,
				3, 1));		
		txtOrgCode.setEditable(false);
		
		// Shared by name and spec so that each fills the 3 columns after its label in the 4-column
		// group.
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		
		createLabel(grpOrgMate, "名称");
		txtOrgName = new HText(grpOrgMate, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		txtOrgName.setLayoutData(gridData);
		txtOrgName.setEditable(false);
		
		createLabel(grpOrgMate, "规格");
		txtOrgSpec = new HText(grpOrgMate, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		txtOrgSpec.setLayoutData(gridData);
		txtOrgSpec.setEditable(false);

		createLabel(grpOrgMate, "单位");
		txtOrgUnit = new HText(grpOrgMate, SWT.BORDER);
		txtOrgUnit.setEditable(false);
		txtOrgUnit.setLayoutData(new GridData(50, SWT.DEFAULT));

		createLabel(grpOrgMate, "用量");
		txtOrgQty = new HText(grpOrgMate, SWT.RIGHT|SWT.BORDER);
		txtOrgQty.setEditable(false);
		txtOrgQty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group grpNew = new Group(composite, SWT.NONE);
		grpNew.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Five columns fit the quantity row: unit label, unit text, the "新用量" label spanning 2,
		// and the quantity text.
		grpNew.setLayout(new GridLayout(5, false));
		grpNew.setText("新材料");
		
		createLabel(grpNew, "编号");
		createCodePart(grpNew);

		createLabel(grpNew, "名称");
		txtNewName = new HText(grpNew, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		// Name and spec each span the 4 columns after their label.
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 4;
		txtNewName.setLayoutData(gridData);
		txtNewName.setEditable(false);

		createLabel(grpNew, "规格");
		txtNewSpec = new HText(grpNew, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		txtNewSpec.setLayoutData(gridData);
		txtNewSpec.setEditable(false);

		createLabel(grpNew, "单位");
		txtNewUnit = new HText(grpNew, SWT.BORDER);
		txtNewUnit.setLayoutData(new GridData(50, SWT.DEFAULT));
		txtNewUnit.setEditable(false);

		Label lbl = createLabel(grpNew, "新用量");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.horizontalSpan = 2;
		lbl.setLayoutData(gridData);
		txtNewQty = new HText(grpNew, SWT.RIGHT|SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		txtNewQty.setLayoutData(gridData);
		// The key adapter limits typing to number input; the text is still stored raw by
		// getAdjExpr.
		txtNewQty.addKeyListener(QuotaDetailUtil.buildNumberInputAdapter());
	}

	/**
	 * A nested composite spanning 4 columns holds the read-only code text and the "..." button
	 * that opens the selection dialog.
	 */
	private void createCodePart(Group grpNew) {
		Composite composite = new Composite(grpNew, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 5;
		composite.setLayout(layout);
		
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 4;
		composite.setLayoutData(gridData);
		
		txtNewCode = new HText(composite, SWT.BORDER);
		txtNewCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtNewCode.setEditable(false);

		WidgetFactory.createButton(composite, "...", buildSelectMateListener());
	}

	private SelectionListener buildSelectMateListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openReplaceMaterialDialog();
			}
		};
	}
	
	@Override
	public void setQuota(Quota quota) {
		// Re-setting the same quota keeps the form; a different quota clears every text field.
		if (this.quota == quota)
			return;
		this.quota = quota;
		QuotaDetailUtil.clearCompositeTxt(this);
	}

	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
		this.adjIndex = adjIndex;
		this.currentAdjust = adjust;
		// Fields are cleared before reloading, so an adjustment of another type leaves an empty
		// form and validate then rejects it for missing codes.
		QuotaDetailUtil.clearCompositeTxt(this);
		
		if (adjust instanceof ReplaceMate) {
			replaceMate = (ReplaceMate)adjust;
			// Materials are looked up in the quota's root project, falling back to the active
			// project when the root is not one.
			IBaseItem root = quota.getRoot();
			Project project = null;
			if (root instanceof Project)
				project = (Project) root;
			else
				project = ProjectViewUtils.getActiveProject();
			// Lookups use code plus sub-code; a null result leaves that group empty because both
			// refresh methods skip null.
			orgMate = project.getMaterialList().searchMaterial(replaceMate.getOldCode(), replaceMate.getOldSubCode());
			newMate = project.getMaterialList().searchMaterial(replaceMate.getNewCode(), replaceMate.getNewSubCode());
			refreshOrgMate();
			refreshNewMate();
			String value = replaceMate.getNewValue();
			// A non-numeric stored value shows as an empty quantity rather than raw text.
			if (NumberUtil.isDouble(value)) {
				txtNewQty.setText(StringUtil.formatDecimalByDef(Double.valueOf(value)));
			} else {
				txtNewQty.setText("");
			}
		} else {
			replaceMate = null;
		}
	}

	@Override
	public boolean modifyAdjust(String remark) {
		// 当adjIndex==-1 时，表示新增效果，新增
		if (adjIndex == -1) {
			return addAdjust(remark);
		}
		
		// Unlike addAdjust, this path does not run validateMateExist.
		if (!validate())
			return false;

		// 计算表达式
		String adjExpr = getAdjExpr(replaceMate, remark);
		
		adjExpr = QuotaDetailUtil.replaceAdjust(adjExpr, currentAdjust);
		
		// 计算描述
		String description = QuotaDetailUtil.getDescription(adjExpr, quota);
		// adjIndex tells the command which existing entry to replace; addAdjust passes -1 instead.
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, description, adjIndex));
		return r.success();
	}

	@Override
	public boolean addAdjust(String remark) {
		if (!validateMateExist()) {
			return false;
		}
		if (!validate())
			return false;
		// A fresh ReplaceMate keeps the add path from altering any loaded adjustment.
		ReplaceMate replaceMate = new ReplaceMate();
		String adjExpr = getAdjExpr(replaceMate,remark);
		String description = getDescription();
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, description, -1));
		return r.success();
	}

	/**
	 * Mutates the given ReplaceMate (creating one if null) and returns its expression form.
	 */
	private String getAdjExpr(ReplaceMate replaceMate, String remark) {
		if (replaceMate == null) {
			replaceMate = new ReplaceMate();
		}
		
		replaceMate.setOldCode(orgMate.getCode());
		replaceMate.setOldSubCode(orgMate.getSubCode());
		replaceMate.setNewValue(txtNewQty.getText());
		
		replaceMate.setRemark(remark);
		
		if (newMate instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel) newMate;
			replaceMate.setNewCode(model.getNumber());
			// For an external model, the sub-code comes from the pre-added project material, or
			// stays null if none is produced.
			Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(quota, model);
			String subCode = null;
			if (preAddMate != null)
				subCode = preAddMate.getSubCode();
			replaceMate.setNewSubCode(subCode);
		} else if (newMate instanceof Material) {
			Material material = (Material) newMate;
			replaceMate.setNewSubCode(material.getSubCode());
			replaceMate.setNewCode(material.getCode());
		}
		return replaceMate.toExpr();
	}

	private boolean validate() {
		// Cheap field checks run first and the confirmation dialog last, so the user is asked only
		// after every rule passes.
		if (orgMate == null || StringUtil.isEmpty(txtOrgCode.getText())) {
			openInformation("请选择要替换的原材料！");
			return false;
		}
		if (newMate == null || StringUtil.isEmpty(txtNewCode.getText())) {
			openInformation("请选择替换的材料！");
			return false;
		}
		
		if (!quota.hasChildren()) {
			openInformation("未选择需要替换的含量");
			return false;
		}

		if (ReverseCLFUtil.isReverseMate(orgMate)) {
			openInformation(ReverseCLFUtil.REPLACE_MESSAGE);
			return false;
		}
		if (!validateNewMate(newMate)) {
			return false;
		}
		// Stays empty if newMate is neither supported type.
		String newName = "";
		if (newMate instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel) newMate;
			newName = model.getName();
		} else if (newMate instanceof Material) {
			Material material = (Material) newMate;
			newName = material.getName();
		}
		String message = new StringBuilder("确认将材料【").append(orgMate.getName()).append("】替换为【").append(newName).append("】?").toString();
		if (!openConfirm(message)) {			
			return false;
		}
		return true;
	}

	/**
	 * Used only when adding; modifyAdjust derives its description from the expression through
	 * QuotaDetailUtil.
	 */
	private String getDescription() {
		String description = "";
		if (newMate instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel) newMate;
			description = new StringBuilder("替换材料【").append(orgMate.getName()).append("】为【").append(model.getName()).append("】").toString();
		} else if (newMate instanceof Material) {
			Material material = (Material) newMate;
			description = new StringBuilder("替换材料【").append(orgMate.getName()).append("】为").append(material.getName()).toString();
		}
		return description;
	}

	@Override
	public void setContent(Content content) {
		if (content == null)
			return;
		// A content without a material sets orgMate to null and leaves the displayed fields
		// unchanged.
		this.orgMate = content.getMaterial();
		if (orgMate == null)
			return;
		refreshOrgMate();
		// Shows the content's calculated total quantity, which no other method reads back.
		txtOrgQty.setText(StringUtil.formatDecimalByDef(content.getCalcAllQty()));
	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		// Callback from MaterialSelectDialog; it accepts any element and always returns 0.
		this.newMate = element;
		refreshNewMate();
		return 0;
	}
	
	private void refreshOrgMate() {
		if (orgMate == null) 
			return;
		// Shows the mate code, which validateMateExist later compares against each content's mate
		// code.
		txtOrgCode.setTextWithNull2Str(orgMate.getMateCode());
		txtOrgUnit.setTextWithNull2Str(orgMate.getCalcUnit());
		txtOrgName.setTextWithNull2Str(orgMate.getName());
		txtOrgSpec.setTextWithNull2Str(orgMate.getMspec());
	}
	
	private void refreshNewMate() {
		if (newMate instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel)newMate;
			txtNewCode.setTextWithNull2Str(model.getMateNumber());
			txtNewName.setTextWithNull2Str(model.getName());
			txtNewSpec.setTextWithNull2Str(model.getSpec());
			txtNewUnit.setTextWithNull2Str(model.getUnit());
		} else if (newMate instanceof Material) {
			Material material = (Material) newMate;
			txtNewCode.setTextWithNull2Str(material.getMateCode());
			txtNewName.setTextWithNull2Str(material.getName());
			txtNewSpec.setTextWithNull2Str(material.getMspec());
			txtNewUnit.setTextWithNull2Str(material.getCalcUnit());
		}
	}

	/**
	 * 验证新材料是否逆向材料，是否可替换成功
	 * @param element
	 * @return 可替换时为 true
	 */
	private boolean validateNewMate(Object element) {
		// Only project materials get the reverse check; external models go straight to canReplace.
		if (element instanceof Material) {
			Material newMaterial = (Material)element;
			if (ReverseCLFUtil.isReverseMate(newMaterial)) {
				openInformation(ReverseCLFUtil.REPLACE_MESSAGE);
				return false;
			}
		}
		return canReplace(element);
	}

	private boolean canReplace(Object element) {
		boolean result = true;
		String info = "";
		if (element instanceof MaterialDataModel) {
			MaterialDataModel mdm = (MaterialDataModel) element;
			// An external model is rejected when its mate number equals the original's mate code.
			result = !orgMate.getMateCode().equals(mdm.getMateNumber());
			info = "替换材料与被替换材料一致，无法替换";
		} else if (element instanceof Material) {
			Material mate = (Material) element;
			// Example: original A/1 with new A/2 is allowed and new A/1 is rejected; new B/1 while
			// the quota already holds content B/2 is rejected, while new B/2 there passes.
			if (StringUtil.sameStr(orgMate.getCode(), mate.getCode())) {
				result = !StringUtil.sameStr(orgMate.getSubCode(), mate.getSubCode());
			} else {
				Material sameCodeMate = getSameCodeMaterial(mate);
				if (sameCodeMate != null) {
					result = StringUtil.sameStr(sameCodeMate.getSubCode(), mate.getSubCode());
				}
			}
			info = "定额含量中已有同材料";
		}

		if (!result) {
			openInformation(info);
		}
		return result;
	}
	
	/**
	 * Returns the first content material whose code equals the source's code, skipping non-content
	 * children; null if the quota has none.
	 */
	private Material getSameCodeMaterial(Material source) {
		if (!quota.hasChildren())
			return null;
		Material found = null;
		List<BaseItem> children = quota.getChildren();
		for (BaseItem baseItem : children) {
			// 含量才有材料
			if (!(baseItem instanceof Content))
				continue;
			Content content = (Content) baseItem;
			Material material = content.getMaterial();
			if (material != null &&
					material.getCode().equals(source.getCode())) {
				found = material;
				break;
			}
		}
		return found;
	}

	private void openReplaceMaterialDialog() {
		// This composite is the receiver, so the chosen item arrives through insertSelection.
		MaterialSelectDialog dialog = new MaterialSelectDialog(this, orgMate, getShell());
		dialog.open();
	}

	@Override
	public Composite getCurrentComposite() {
		return null;
	}
	
	/**
	 * 验证所替换的原材料是否存在定额含量中
	 * @return 存在时为 true
	 */
	private boolean validateMateExist() {
		// 加非空验证
		if (StringUtil.isEmpty(txtOrgCode.getText())) {
			openInformation("请选择要替换的原材料！");
			return false;
		}
		if (StringUtil.isEmpty(txtNewCode.getText())) {
			openInformation("请选择替换的材料！");
			return false;
		}

		// A missing quota or a quota with no contents fails without a message.
		if (quota == null) {
			return false;
		}
		List<Content> contents = quota.getChildrenByClass(Content.class);
		if (CollectionUtil.isEmpty(contents)) {
			return false;
		}
		// Passes as soon as any content still holds a material whose mate code matches the
		// displayed original code.
		for (Content con : contents) {
			Material mate = con.getMaterial();
			if(mate != null && StringUtil.sameStr(txtOrgCode.getText(), mate.getMateCode())) {
				return true;
			}
		}
		openInformation(new StringBuilder("原材料【").append(txtOrgCode.getText()).append("】已被替换，不能添加换算！").toString());
		return false;
	}

	
}
