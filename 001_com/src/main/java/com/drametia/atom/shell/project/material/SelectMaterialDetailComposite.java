/*
 * Builds a scrolled form panel that lists price totals for a list of materials, grouped by
 * material type and by two flags. The constructor stores the list and the quantity id, creates a
 * FormToolkit that is disposed with this composite, and lays out a one-column body. createBody
 * adds a spacer and a titled section. createDataPart fills that section's two-column grid with ten
 * total labels, each summing market price times getAllQty(id) over the matching materials.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * 用于显示选择列表中合价的面板
 */
public class SelectMaterialDetailComposite extends Composite {

	/**
	 * Creates every form widget in this panel and is disposed by the dispose listener below.
	 */
	private FormToolkit toolkit;
	private ScrolledForm form;
	/**
	 * May be null or empty, in which case the section shows no totals.
	 */
	private List<Material> datas;
	/**
	 * Passed to getAllQty for every material when computing quantities.
	 */
	private long id;

	/**
	 *Create the composite
	 *@param parent
	 *@param style
	 *@param datas 材料列表
	 *@param id 计算数量所用的标识
	 */
	public SelectMaterialDetailComposite(Composite parent, int style,List<Material> datas, long id) {
		super(parent, style);
		this.datas = datas;
		this.id = id;
		setLayout(new FillLayout(SWT.VERTICAL));
		toolkit = new FormToolkit(parent.getDisplay());
		// The toolkit holds resources created for the display, so it is released when this
		// composite is disposed.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		form = toolkit.createScrolledForm(this);

		// One column with no margins or horizontal spacing; the spacer label and the section stack
		// vertically.
		TableWrapLayout tableWrapLayout = new TableWrapLayout();
		tableWrapLayout.numColumns = 1;
		tableWrapLayout.verticalSpacing = 5;
		tableWrapLayout.topMargin = 0;
		tableWrapLayout.rightMargin = 0;
		tableWrapLayout.leftMargin = 0;
		tableWrapLayout.horizontalSpacing = 0;
		tableWrapLayout.bottomMargin = 0;
		form.getBody().setLayout(tableWrapLayout);

		createBody(form.getBody());
	}

	private void createBody(Composite parent) {

		// An empty label that grabs spare space beside the section inside the form body.
		Label lblSpace = toolkit.createLabel(parent, "");
		lblSpace.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		TableWrapData tableWrapData = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		tableWrapData.grabVertical = true;
		tableWrapData.grabHorizontal = true;
		section.setLayoutData(tableWrapData);
		section.setText("其中：");
		section.setFont( ResourceManager.getFont("宋体", 9, SWT.NORMAL));
		section.setExpanded(true);

		Composite cmpData = toolkit.createComposite(section);
		// Two equal-width columns, so the ten total labels wrap into five rows of two.
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		cmpData.setLayout(gridLayout);

		createDataPart(cmpData);

		// The section displays cmpData only after it is set as the client, which happens once the
		// labels are built.
		section.setClient(cmpData);
		parent.pack();

	}

	private void createDataPart(Composite parent){
		// Returns before adding the separator, leaving the section empty.
		if(null == datas || datas.size() == 0)
			return;

		// The separator spans both grid columns above the totals.
		Label lblSpe = toolkit.createSeparator(parent, SWT.HORIZONTAL );
		lblSpe.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		double jghj = 0.00;    //甲供材合计
		double rghj = 0.00;    //人工费合计
		double clhj = 0.00;    //材料费合计
		double jxhj = 0.00;    //机械费合计
		double zchj = 0.00;    //主材费合计
		double sbhj = 0.00;    //设备费合计
		double bcphj = 0.00;    //半成品合计
		double spthj = 0.00;    //商品砼合计
		double zyhj = 0.00;    //主要材料合计
		double cszc = 0.00;    //商品砼主材合计

		// Each item's price times quantity is rounded with roundFloatTo before it is added. A
		// material has one RCJ type code, so it adds to at most one type total, but the isJg and
		// isMainMate flags add independently. For example, a "C" material priced 12.5 with
		// quantity 4 adds 50 to clhj, and also adds 50 to jghj if isJg is true. Unlisted or null
		// type codes add only to the flag totals.
		for(Material mate : datas)
		{   
			if("R".equals(mate.getRCJType()))
			{rghj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("C".equals(mate.getRCJType()))
			{clhj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("J".equals(mate.getRCJType()))
			{jxhj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("Z".equals(mate.getRCJType()))
			{zchj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("SB".equals(mate.getRCJType()))
			{sbhj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("CB".equals(mate.getRCJType()))
			{bcphj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("CS".equals(mate.getRCJType()))
			{spthj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if("CZ".equals(mate.getRCJType()))
			{cszc += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if(mate.isJg())
			{jghj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}
			if(mate.isMainMate())
			{zyhj += FuncMath.roundFloatTo(mate.getMarketPrice() * mate.getAllQty(id),-2);}

		}

		// Each sum is rounded again before formatting, because adding rounded doubles can still
		// leave floating-point residue.
		toolkit.createLabel(parent,"人工合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(rghj,-2))));
		toolkit.createLabel(parent,"材料合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(clhj,-2))));
		toolkit.createLabel(parent,"机械合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(jxhj,-2))));
		toolkit.createLabel(parent,"主材合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(zchj,-2))));
		toolkit.createLabel(parent,"设备合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(sbhj,-2))));
		toolkit.createLabel(parent,"半成品合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(bcphj,-2))));
		toolkit.createLabel(parent,"商品砼合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(spthj,-2))));
		toolkit.createLabel(parent,"商品砼主材合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(cszc,-2))));
		toolkit.createLabel(parent,"主要合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(zyhj,-2))));
		toolkit.createLabel(parent,"甲供合价："+StringUtil.formatDecimalByDef(Double.valueOf(FuncMath.roundFloatTo(jghj,-2))));

	}
}
