/*
 * Edits one percent adjustment on a quota. The form shows the chosen content's code, name and spec
 * read-only, plus a count / do-not-count radio pair. Those values become an AdjustPercent
 * expression, which QuotaDetailCommand runs. The quota is set first, then either a content or an
 * existing adjustment through notifyRelativeComposite. adjIndex and currentAdjust carry the edit
 * target between calls, and validation needs a content that is still among the quota's children.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AdjustPercent;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * 计入%换算:设置定额中所选含量的材料是否按百分比计算,生成换算式 %+[材料编码] 或 %-[材料编码]。
 */
public class AdjustPercentComposite extends CommandComposite implements IAdjustDetailComposite {

	private HText txtCode;
	private HText txtName;
	private HText txtSpec;
	private Button btnCalcPercent;
	private Button btnNotCalcPercent;

	private Quota quota;
	private Content content;
	/**
	 * -1 means no existing adjustment is being edited, so modifyAdjust adds a new one.
	 */
	private int adjIndex = -1;
	/**
	 * The adjustment last passed to notifyRelativeComposite; modifyAdjust hands it to
	 * QuotaDetailUtil.replaceAdjust together with the rebuilt expression.
	 */
	private AbstractAdjust currentAdjust;

	public AdjustPercentComposite(Composite parent, int style) {
		super(parent, style);
		createAdjustPercentPart(this);
	}

	private void createAdjustPercentPart(Composite parent) {
		Group grpMate = new Group(parent, SWT.NONE);
		// Two columns: a label on the left and its field on the right.
		grpMate.setLayout(new GridLayout(2, false));
		grpMate.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpMate.setText("材料");

		createLabel(grpMate, "编号");
		txtCode = new HText(grpMate, SWT.BORDER);
		txtCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCode.setEditable(false);

		createLabel(grpMate, "名称");
		txtName = new HText(grpMate, SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtName.setEditable(false);

		createLabel(grpMate, "规格");
		txtSpec = new HText(grpMate, SWT.BORDER);
		txtSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSpec.setEditable(false);

		// An empty label fills the left column so the radio pair lines up under the text fields.
		createLabel(grpMate, "");
		Composite cmpRadio = new Composite(grpMate, SWT.NONE);
		cmpRadio.setLayout(new GridLayout(2, false));
		btnCalcPercent = WidgetFactory.createRadioButton(cmpRadio, "计入%", null);
		btnNotCalcPercent = WidgetFactory.createRadioButton(cmpRadio, "不计入%", null);
		// Count is selected by default until a content or an existing adjustment sets it
		// otherwise.
		btnCalcPercent.setSelection(true);
	}

	@Override
	public void setQuota(Quota quota) {
		// The same quota again keeps the chosen content.
		if (this.quota == quota)
			return;
		this.quota = quota;
		// A new quota drops the old content, which belonged to the previous quota, so
		// refreshContent then clears the fields.
		this.content = null;
		refreshContent();
	}

	@Override
	public void setContent(Content content) {
		// Null is ignored and the current content stays; only setQuota clears it.
		if (content == null)
			return;
		this.content = content;
		refreshContent();
	}

	/**
	 * An AdjustPercent being edited selects its content and flag; any other adjustment leaves the
	 * form as it is.
	 */
	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
		// Index and adjustment are stored even for other adjustment types, so a later modifyAdjust
		// still targets that index.
		this.adjIndex = adjIndex;
		this.currentAdjust = adjust;
		if (!(adjust instanceof AdjustPercent) || quota == null) {
			return;
		}
		String expr = adjust.toExpr();
		int start = Math.max(expr.lastIndexOf("%+["), expr.lastIndexOf("%-["));
		int left = start + 2;
		int right = expr.lastIndexOf(']');
		// Without a marker start is -1, and a closing bracket before the marker gives right <
		// left; in both cases the form stays as it is.
		if (start < 0 || right < left) {
			return;
		}
		boolean countFlag = expr.charAt(start + 1) == '+';
		// For "%+[C001]": start is 0, left is 2 and right is 7, so the flag is '+' and mateNo is
		// "C001".
		String mateNo = expr.substring(left + 1, right);
		// Compares with the material number QuotaAdjustDealer builds from code and sub-code. The
		// first match wins; with no match the previous content stays.
		for (Content cont : quota.getChildrenByClass(Content.class)) {
			if (StringUtil.sameStr(mateNo, QuotaAdjustDealer.getAdjustMateriaNo(cont.getCode(), cont.getSubCode()))) {
				this.content = cont;
				break;
			}
		}
		// refreshContent sets the radios from the content's own flag, so the expression's flag is
		// applied afterwards to override it.
		refreshContent();
		btnCalcPercent.setSelection(countFlag);
		btnNotCalcPercent.setSelection(!countFlag);
	}

	@Override
	public boolean modifyAdjust(String remark) {
		// 当adjIndex==-1 时，表示新增
		if (adjIndex == -1) {
			return addAdjust(remark);
		}
		if (!validate())
			return false;
		// The expression is rebuilt from the form with the new remark and passed to replaceAdjust
		// with the adjustment being edited. The description is then built from the result and the
		// quota.
		String adjExpr = QuotaDetailUtil.replaceAdjust(getAdjExpr(remark), currentAdjust);
		String description = QuotaDetailUtil.getDescription(adjExpr, quota);
		// Passes the stored adjIndex, where addAdjust passes -1.
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, description, adjIndex));
		return r.success();
	}

	@Override
	public boolean addAdjust(String remark) {
		if (!validate())
			return false;
		String adjExpr = getAdjExpr(remark);
		// For a content named Cement with count selected, the text is 设置材料[Cement]为计入%.
		String description = new StringBuilder("设置材料[").append(content.getName())
				.append(isCalcPercent() ? "]为计入%" : "]为不计入%").toString();
		Result r = execute(new QuotaDetailCommand(quota, adjExpr, description, -1));
		return r.success();
	}

	private String getAdjExpr(String remark) {
		// Needs a non-null content; both callers run validate first, which ensures one.
		AdjustPercent adjust = new AdjustPercent();
		adjust.setCode(content.getCode());
		adjust.setSubCode(content.getSubCode());
		adjust.setCountFlag(isCalcPercent());
		adjust.setRemark(remark);
		return adjust.toExpr();
	}

	private boolean isCalcPercent() {
		return btnCalcPercent.getSelection();
	}

	private boolean validate() {
		if (quota == null) {
			openInformation("请选择定额");
			return false;
		}
		// The contains check rejects a content left over from another quota or removed from this
		// one.
		if (content == null || !quota.getChildrenByClass(Content.class).contains(content)) {
			openInformation("请选择要设置的材料！");
			return false;
		}
		return true;
	}

	private void refreshContent() {
		if (content == null) {
			// Without a content, QuotaDetailUtil clears the form; the radio buttons are not set
			// here.
			QuotaDetailUtil.clearCompositeTxt(this);
			return;
		}
		Material mate = content.getMaterial();
		txtCode.setText(StringUtil.getStringWetherNull(content.getCode()));
		// Name and spec come from the linked Material when there is one. Without it, the content's
		// own name is shown and null is passed for the spec.
		txtName.setText(StringUtil.getStringWetherNull(mate == null ? content.getName() : mate.getName()));
		txtSpec.setText(StringUtil.getStringWetherNull(mate == null ? null : mate.getMspec()));
		// The radios mirror the content's stored calc-percent flag.
		btnCalcPercent.setSelection(content.isCalcPercent());
		btnNotCalcPercent.setSelection(!content.isCalcPercent());
	}
}
