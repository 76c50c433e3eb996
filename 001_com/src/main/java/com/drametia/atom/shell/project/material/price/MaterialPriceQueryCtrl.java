/*
 * Drives the price inquiry screen. It takes the widgets from the composite it is given, fills the
 * read-only fields from the content's material, and loads pages of quotes for that material's code
 * from IMatePriceService into the grid and the page bar. It also maps RCJ type codes to display
 * names for the type combo, fills the unit combo from system options, and turns a single selected
 * grid row into the composite's chosen quote. The code saved while filling the fields is the query
 * key for every later page request.
 */
package com.drametia.atom.shell.project.material.price;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IMatePriceService;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public class MaterialPriceQueryCtrl {
	private MaterialPriceQueryComposite composite;
	/**
	 * Maps a type code to its display name. It is built from MaterialTypeUtil.DISPLAY_RCJ_TYPE
	 * through getRCJType, or from the fixed seven entries when that array is null or empty.
	 */
	private Map<String, String> RCJ_TYPES = new HashMap<String, String>();
	private IMatePriceService matePriceService;
	private Text txtNumber;
	private Text txtName;
	private Combo unitCombo;
	private Text txtSpec;
	private Text txtPrice;
	private Combo rcjTypeCombo;
	private PageBarComposite reportPeriodPageBar;
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	/**
	 * Material code used by every page query; while it is null the grid is cleared instead.
	 */
	private String code;
	private Content content;

	public MaterialPriceQueryCtrl(MaterialPriceQueryComposite composite) {
		initQueryService();
		initRCJMap();
		this.composite = composite;
		// The widget fields are filled only when a composite is given, and initData and
		// queryMarketPrice both use them.
		if (this.composite != null) {
			this.txtNumber = this.composite.getTxtNumber();
			this.txtName = this.composite.getTxtName();
			this.unitCombo = this.composite.getUnitCombo();
			this.txtSpec = this.composite.getTxtSpec();
			this.txtPrice = this.composite.getTxtPrice();
			this.rcjTypeCombo = this.composite.getRcjTypeCombo();
			this.content = this.composite.getContent();
			this.reportPeriodPageBar = this.composite.getReportPeriodPageBar();
			this.gridTreeViewer = this.composite.getGridTreeViewer();
			this.grid = this.gridTreeViewer.getGrid();
		}

	}

	void initData() {
		initRcjCombo(this.rcjTypeCombo);
		initUnitCombo(this.unitCombo);
		// An empty Material stands in when there is no content; if the content's getMaterial
		// returns null, the fields are skipped but the query still runs.
		Material material = new Material();
		if (content != null) {
			material = this.content.getMaterial();
		}
		setData2Contrl(material);
	}

	private void setData2Contrl(Material material) {
		if (material != null) {
			code = material.getCode();
			txtName.setText(StringUtil.getStringWhetherNull(material.getName()));// 材料名称
			txtNumber.setText(StringUtil.getStringWhetherNull(material.getCode()));// 材料编号
			txtPrice.setText(String.valueOf(material.getMarketPrice()));// 材料市场价
			// The stored type code is looked up in the map; a code missing from the map looks up
			// null.
			if ((material.getRCJType() != null) && !material.getRCJType().equals("")) {
				rcjTypeCombo.setText(StringUtil.getStringWhetherNull(RCJ_TYPES.get(material.getRCJType())));
			} else {
				rcjTypeCombo.setText("");
			}
			txtSpec.setText(StringUtil.getStringWhetherNull(material.getMspec()));// 材料规格

			// A read-only combo's setText only selects an existing item, so a unit missing from
			// the option list is added first so that it can be shown.
			if (unitCombo.indexOf(StringUtil.getStringWhetherNull(material.getCalcUnit())) == -1) {
				unitCombo.add(StringUtil.getStringWhetherNull(material.getCalcUnit())); // 单位名称
			}
			unitCombo.setText(StringUtil.getStringWhetherNull(material.getCalcUnit()));
		}
		// Runs even without a material; with a null code the else branch in queryMarketPrice
		// clears the grid.
		queryMarketPrice(1);
	}

	private void initQueryService() {
		if (matePriceService == null) {
			matePriceService = ServiceFactory.createService(IMatePriceService.class);
		}
	}

	private void initRCJMap() {
		String[] typeNames = MaterialTypeUtil.DISPLAY_RCJ_TYPE;
		if ((typeNames != null) && (typeNames.length > 0)) {
			for (String name : typeNames) {
				if ((name != null) && !name.equals("")) {
					RCJ_TYPES.put(MaterialTypeUtil.getRCJType(name), name);
				}
			}
		} else {
			RCJ_TYPES.put("R", "人工（R）");
			RCJ_TYPES.put("C", "材料（C）");
			RCJ_TYPES.put("J", "机械（J）");
			RCJ_TYPES.put("S", "设备（S）");
			RCJ_TYPES.put("Z", "主材（Z）");
			RCJ_TYPES.put("CS", "商品砼（CS）");
			RCJ_TYPES.put("CB", "半成品（CB）");
		}
	}

	private void initRcjCombo(Combo comboRcj) {
		// HashMap order decides the item order. setData keeps display name to code, so the code
		// can be recovered from the selected text.
		for (String key : RCJ_TYPES.keySet()) {
			if (key != null) {
				comboRcj.add(RCJ_TYPES.get(key));
				comboRcj.setData(RCJ_TYPES.get(key), key);
			}
		}
	}

	void queryMarketPrice(int pageNo) {
		// Page size comes from the page bar's row count.
		RequestPage requestPage = new RequestPage(reportPeriodPageBar.getRowCount(), pageNo);
		IResponseDataNPage dataNPage = null;
		try {
			dataNPage = matePriceService.queryMatePrices(code, requestPage);
		} catch (Exception e) {
			// On a service failure the page stays null and the grid and page bar are reset below.
			e.printStackTrace();
		}
		if (dataNPage != null && code != null) {
			List<MatePriceDataModel> materialpriceModels = (List<MatePriceDataModel>) dataNPage.getData();
			// Clears the old selection and input before the new list goes in. It then selects row
			// 0, so OK or Enter picks the first quote without a click.
			gridTreeViewer.getGrid().deselectAll();
			gridTreeViewer.setInput(null);
			composite.getGridTreeViewer().setInput(materialpriceModels);
			grid.select(0);
			// The bar shows the page numbers returned by the service rather than the number that
			// was requested.
			reportPeriodPageBar.setTotalPage(dataNPage.getResponsePage().getTotalPage());
			reportPeriodPageBar.setCurrentPage(dataNPage.getResponsePage().getCurrentPage());
		} else {
			gridTreeViewer.setInput(null);
			reportPeriodPageBar.setTotalPage(0);
			reportPeriodPageBar.setCurrentPage(0);
		}
	}

	private void initUnitCombo(Combo comboUnit) {
		if (comboUnit == null) {
			return;
		}
		// Units come from the option named 单位类别 in the 概况信息 list. If either is missing or has no
		// items, the combo keeps only the unit added later from the material.
		OptionList optionList = SystemOption.getOptionList("概况信息");
		if (optionList != null) {
			Option option = optionList.getOptionByName("单位类别");

			if (option == null) {
				return;
			}

			List<OptionItem> optionItemList = option.getOptionItemList();

			if (optionItemList == null || optionItemList.isEmpty()) {
				return;
			}

			for (OptionItem optionItem : optionItemList) {
				if (optionItem != null && optionItem.getName() != null) {
					comboUnit.add(optionItem.getName());
				}
			}
		}
	}

	public void doingSelect() {
		// Only exactly one selected row counts as a pick; zero or several rows show a prompt and
		// store nothing.
		if (grid != null && grid.getSelectionCount() == 1) {
			GridItem selectedItem = grid.getSelection()[0];
			// An item without data stores null, which the dialog's OK treats as no pick.
			MatePriceDataModel measureRuleDataModel = (selectedItem == null) ? null : (MatePriceDataModel) selectedItem.getData();
			composite.setSeletedMatePriceDataModel(measureRuleDataModel);
			// Closes the hosting dialog, if any, right after storing the pick.
			if (composite.getMotherDialog() != null) {
				composite.getMotherDialog().close();
			}
		} else {
			DialogAssistant.openInfomation("请选择市场报价！");
		}
	}
}
