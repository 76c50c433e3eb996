package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.basic.ui.action.HAction;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;

import org.eclipse.swt.widgets.Display;

/**
 * 费用表表格的分组分录等设置
 *
 */
public class CostTabGridSettingAction extends HAction {
	private IGridTreeViewerProvider gridTreeProvider;
	/**
	 * This name selects which saved grid configuration the dialog reads and writes.
	 */
	private String schemeName;// 	IGridTreeViewerProvider的标识


	public CostTabGridSettingAction(IGridTreeViewerProvider gridTreeProvider, String schemeName) {
		super();
		this.gridTreeProvider = gridTreeProvider;
		this.schemeName = schemeName;
	}

	/**
	 * @param gridTreeProvider the gridTreeProvider to set
	 */
	public void setGridTreeProvider(IGridTreeViewerProvider gridTreeProvider) {
		this.gridTreeProvider = gridTreeProvider;
	}

	/**
	 * @param schemeName the schemeName to set
	 */
	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}

	@Override
	public void run() {
		// The provider is read at run time, so one set through the setter is used.
		// Display.getCurrent() is non-null only on the UI thread, so run must be called there.
		GridGroupConfigDialog dialog = new GridGroupConfigDialog(Display.getCurrent().getActiveShell(), gridTreeProvider.getGridTreeViewer(),
				schemeName);
		// The service is used without a null check, so it must be registered before run is called.
		IProgressSettlementService psService = (IProgressSettlementService) ServiceFactory.createService(IProgressSettlementService.class);
		CostItem selItem = ProjectDetailViewUtil.getProjectDetailView().getSelectedItem();
		// 存在合同时按本类区分配置
		if (psService.hasContract(selItem)) {
			// Contract items store their grid layout under this class, apart from the default layout.
			dialog.setBelongCls(CostTabGridSettingAction.class);
		}
		dialog.open();
	}
}
