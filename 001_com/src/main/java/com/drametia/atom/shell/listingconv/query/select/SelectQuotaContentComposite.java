/*
 * Provides the quota table pane that searches the database code its owner sets, through
 * QuotaSearchHandler, with four search fields. Columns come from the grid scheme XML, and the
 * price column is removed unless the SHOW_QUOTA_PRICE parameter is true. The table menu gains an
 * item that turns the selected row, local or cloud model, into a Quota and opens AnalysisDialog.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.analysis.AnalysisDialog;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.QuotaSearchHandler;
import com.drametia.atom.shell.quota.QuotaForger;
import com.drametia.atom.shell.quotaconv.CloudListingQuotaOperateUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.CloudQuotaModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.grid.TableGenerator;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.query.AbstractSearchHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

/**
 * 用于查询定额内容的软件套面板
 * 
 */
public class SelectQuotaContentComposite extends BaseSelectContentComposite {

	private static final String QUOTA_GRID_SCHEME_XML = "controlCompositeQuotaGridScheme.xml";
	/**
	 * Null until setQuotaDBCode is called. Each getHandler call builds a new handler with the
	 * value current at that moment.
	 */
	private String quotaDBCode;

	public SelectQuotaContentComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams, QUOTA_GRID_SCHEME_XML);
		registDataViewer(QuotaDataModel.class, new EasyDataViewer());
	}

	public void setQuotaDBCode(String quotaDBCode) {
		this.quotaDBCode = quotaDBCode;
	}

	@Override
	public AbstractSearchHandler getHandler() {
		return new QuotaSearchHandler(quotaDBCode);
	}

	@Override
	public String[] getSearchFields() {
		return new String[] { "全部", "编号", "名称", "首字母" };
	}

	protected void buildColumnGenerator() {
		GridProperty gridProperty = getColumnProperty();
		// The parameter defaults to false, so the price column is dropped unless it is enabled.
		// The column list returned by getColumns is edited through its iterator.
		if (!GlobalParams.getParams().getBoolParam("SHOW_QUOTA_PRICE", false)) {
			List<ColumnProperty> columns = gridProperty.getColumns();
			Iterator<ColumnProperty> iterator = columns.iterator();
			while (iterator.hasNext()) {
				ColumnProperty columnProperty = iterator.next();
				if ("price".equals(columnProperty.getFieldName())) {
					iterator.remove();
				}
			}
		}
		columnGenerator = new TableGenerator(tableViewer, gridProperty.getColumns());
	}

	/**
	 * 添加菜单项：综合单价分析
	 */
	protected Menu addMenu2Table() {
		Menu menu = super.addMenu2Table();
		// If the base class returns no menu, no analysis item is added.
		if (menu == null) {
			return menu;
		}
		MenuItem menuAnalysis = new MenuItem(menu, SWT.NONE);
		menuAnalysis.setText("综合单价分析");
		menuAnalysis.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doBtnCostAnalysis();
			}
		});

		return menu;
	}

	/**
	 * 分析综合单价
	 */
	private void doBtnCostAnalysis() {
		// An empty table and a missing selection each show a message and stop before any Quota is
		// built.
		if (table.getItemCount() <= 0) {
			DialogAssistant.openInfomation("当前表格中没有定额。");
			return;
		}
		if (table.getSelectionCount() <= 0) {
			DialogAssistant.openInfomation("请选择需要分析综合单价的定额。");
			return;
		}
		QuotaForger quotaForger = new QuotaForger();
		TableItem focusItem = table.getSelection()[0];
		Object data = focusItem.getData();
		Quota focusQuota = null;
		// Row data of any other type leaves focusQuota null when it is passed to the dialog.
		if (data instanceof QuotaDataModel) {
			QuotaDataModel focusModel = (QuotaDataModel) data;
			focusQuota = quotaForger.forgeQuota(focusModel);
		} else if (data instanceof CloudQuotaModel) {
			focusQuota = CloudListingQuotaOperateUtil.forgeQuota((CloudQuotaModel) data);
		}
		// The list starts empty and is given to the dialog. After open returns, the forger
		// detaches owners of whatever quotas the list holds, and the list is then cleared.
		List<Quota> quotas = new ArrayList<Quota>();
		AnalysisDialog analysisDialog = new AnalysisDialog(getShell(), focusQuota, quotas);
		analysisDialog.open();

		quotaForger.disconnectOwner(quotas);
		quotas.clear();
	}
}
