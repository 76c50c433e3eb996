/*
 * Shows a dialog with one checkable row per material, checked when its code is in the given list,
 * and on OK replaces that list with the codes of the checked rows. Callers read the result from
 * getExcludeMateCodes once the dialog has closed.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 选择换算时不参与调整的材料:列出定额中的材料,勾选的材料(按编码)不作调整。
 * 确定后由 getExcludeMateCodes 取勾选的材料编码。
 */
public class ExcludeMateDialog extends CommonDialog {

	private List<Material> mates;

	/** 已排除的材料编码(打开时勾选) */
	private List<String> excludeMateCodes;

	private Table table;

	public ExcludeMateDialog(Shell parentShell, List<Material> mates, List<String> excludeMateCodes) {
		super(parentShell);
		// Null inputs become empty lists; the code list is copied, so the caller's list stays
		// unchanged even after OK.
		this.mates = mates == null ? new ArrayList<Material>() : mates;
		this.excludeMateCodes = excludeMateCodes == null ? new ArrayList<String>()
				: new ArrayList<String>(excludeMateCodes);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Label label = new Label(container, SWT.NONE);
		label.setText("勾选的材料不参与调整:");
		table = new Table(container, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = { "编码", "名称", "规格", "单位" };
		int[] widths = { 90, 150, 120, 50 };
		// titles and widths must keep the same length, since they are matched by index.
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		for (Material mate : mates) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { StringUtil.getStringWetherNull(mate.getCode()),
					StringUtil.getStringWetherNull(mate.getName()), StringUtil.getStringWetherNull(mate.getMspec()),
					StringUtil.getStringWetherNull(mate.getCalcUnit()) });
			// The material is kept on the row so okPressed can read its code back.
			item.setData(mate);
			// Rows are matched by code, so materials sharing a code are checked together.
			item.setChecked(excludeMateCodes.contains(mate.getCode()));
		}
		return container;
	}

	@Override
	protected void okPressed() {
		List<String> codes = new ArrayList<String>();
		// Reads the checks before super.okPressed closes the dialog and disposes the table;
		// checked rows add their code in table order, duplicates included.
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				codes.add(((Material) item.getData()).getCode());
			}
		}
		excludeMateCodes = codes;
		super.okPressed();
	}

	/**
	 * @return 勾选的材料编码(确定后);未确定时为打开时传入的编码
	 */
	public List<String> getExcludeMateCodes() {
		return excludeMateCodes;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("排除材料");
	}

	@Override
	protected Point getInitialSize() {
		// The column widths add up to 410, inside this 480 width.
		return new Point(480, 400);
	}
}
