/*
 * Grid of Listing rows for one cost item, in which each listing's calculation category, one of the
 * ZBJSLB_STR strings, is set in one of three ways: a combo cell editor, batch buttons acting on
 * the selected rows, or automatic marking through ZBListingAnalyzeUtil. setCostItem stores the
 * input and loads its listings through YJBAHelper. The automatic path works from that input, on
 * either the whole root project or the input alone, and first asks for jkzhUnit when any caption
 * or spec listing in range uses the template named 基坑支护工程. jkzhUnit keeps its value between runs.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.basic.ui.dilaog.SingleSelectOptionDialog;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.zbfx.basic.analyze.ZBListingAnalyzeUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SetListingFeatureComposite extends BaseGridComposite {

    private static final String SCHEME = "yjbaListingGridScheme.xml";
    /**
     * The index order is the combo's item order. getValue maps a stored string to its index, and
     * setValue maps the chosen index back: index 2 stores "量价", and index 0, the empty string,
     * means no category.
     */
    private static final String[] ZBJSLB_STR = {"", "价", "量价", "量"};

    /**
     * Set by setCostItem. While it is null, both apply methods return without changing anything.
     */
    private CostItem input;

	/**
	 * Default unit and the preselection of the unit dialog. It is replaced only when that dialog
	 * closes with OK.
	 */
	private String jkzhUnit="m³";

	public SetListingFeatureComposite(Composite parent, Project project) {
		super(parent, SCHEME, SWT.NONE);
		// Listing rows show their feature text in the "features" column, with null shown as empty
		// text. Other fields use the default lookup, and rows that are not listings show empty
		// text everywhere.
		registDataViewer(new EasyDataViewer(){
			public Object getFieldValue(Object obj, String fieldName) {
				if(!(obj instanceof Listing)){
					return "";
				}

				if("features".equalsIgnoreCase(fieldName)){
					Listing listing=(Listing)obj;
					String feature=listing.getFeature();
					if(feature==null){
						return "";
					}else{
						return feature;
					}
				}else{
					return super.getFieldValue(obj, fieldName);
				}
			}
		},new Class[]{Listing.class});
		// Registered after the data viewer, because the editing support is built from the
		// generator's data viewers.
		setZBJSLBEditor(columnGenerator,"zbjslb");
	}
	

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// Five columns, one for each button, so all buttons sit on one row.
		comp.setLayout(new GridLayout(5, false));
		comp.setBackground(parent.getBackground());
		Button priceBt=new Button(comp, SWT.PUSH);
		priceBt.setText("批量设置价");
		priceBt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSetZBJSLB("价");
			}
		});

		Button qtyBt=new Button(comp, SWT.PUSH);
		qtyBt.setText("批量设置量");
		qtyBt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSetZBJSLB("量");
			}
		});
		Button qtyPriceBt=new Button(comp, SWT.PUSH);
		qtyPriceBt.setText("批量设置量价");
		qtyPriceBt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSetZBJSLB("量价");
			}
		});

		Button emptyBt=new Button(comp, SWT.PUSH);
		emptyBt.setText("批量清空计算类别");
		emptyBt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The empty string equals combo index 0, so cleared rows show the blank entry.
				batchSetZBJSLB("");
			}
		});

		Button autoBtn=new Button(comp, SWT.PUSH);
		autoBtn.setText("自动设置计算类别");
		autoBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				autoSetJSLB();
			}
		});

		return comp;
	}

	private void checkJKZHUnits(){
		// A Cancel keeps the previous jkzhUnit, which is then passed to autoMarkListing unchanged.
		List<String> opt=new ArrayList<String>();
		opt.add("m3");
		opt.add("m2");
		opt.add("m");

		SingleSelectOptionDialog optionDialog=new SingleSelectOptionDialog(getShell(), "自动设置计算类别", "选择基坑支护的指标计量单位", opt);
		// Preselects the current unit only when one is set.
		if(!StringUtil.isStringEmptyOrNull(jkzhUnit)){
			optionDialog.setSelected(jkzhUnit);
		}
		if(optionDialog.open()==SingleSelectOptionDialog.OK){
			jkzhUnit=optionDialog.getSelected();
		}
	}

	/**
	 * 自动设置指标计算类别
	 */
	protected void autoSetJSLB(){
		// Cancel does nothing at all. After an OK, any choice other than the whole-project option
		// applies to the input item only, and the grid is refreshed to show the new categories.
		List<String> opt=new ArrayList<String>();
		opt.add("整个工程");
		opt.add("当前节点");

		SingleSelectOptionDialog optionDialog=new SingleSelectOptionDialog(getShell(), "自动设置计算类别", "选择设置范围", opt);
		if(optionDialog.open()==SingleSelectOptionDialog.OK){
			String result=optionDialog.getSelected();
			if("整个工程".equals(result)){
				applyToProject();
			}else{
				applyToCurrent();
			}

			gridTreeViewer.refresh();
		}
	}

	protected void applyToProject(){
		// There is no input before setCostItem, so there is nothing to walk.
		if(input==null){
			return;
		}
		IBaseItem root=input.getRoot();
		// Whole-project marking needs the input's root to be a Project; otherwise no listing is
		// changed.
		if(!(root instanceof Project)){
			return;
		}
		Project project=(Project)root;
		autoSetListing(project);
	}

	protected void applyToCurrent(){
		if(input==null){
			return;
		}
		autoSetListing(input);
	}


	/**
	 * Only the template named 基坑支护工程 gets a unit. Every other template passes null to
	 * autoMarkListing.
	 */
	private String getZBMBUnit(String zbmbName){
		if("基坑支护工程".equals(zbmbName)){
			return jkzhUnit;
		}
		return null;
	}

	private void autoSetListing(CostItem rangeItem){
		//如果不存在工程项目，直接返回
		IBaseItem root=rangeItem.getRoot();
		if(!(root instanceof Project)){
			return;
		}

		// Set by a scan that runs before any marking, so the unit dialog opens at most once per
		// run and only when the range needs it.
		boolean needCheckJKZH=false;

		Project prj=(Project)root;
		// Unit-cost projects are walked through Caption items, and all other projects through
		// SpecListing items.
		if(prj.isUnitCost()){
			//遍历所有的指标
			List<Caption> captions=rangeItem.getChildrenByClass(Caption.class);
			// When the range has no Caption children, the range item itself is used if it is a
			// Caption, for example when marking only the current caption. Otherwise nothing is
			// marked.
			if(CollectionUtil.isEmpty(captions)){
				if(!(rangeItem instanceof Caption)){
					return;
				}
				captions=new ArrayList<Caption>();
				captions.add((Caption)rangeItem);
			}

			for(Caption caption:captions){
				if("基坑支护工程".equals(caption.getZbTempName())){
					needCheckJKZH=true;
					break;
				}
			}

			if(needCheckJKZH){
				checkJKZHUnits();
			}

			for(Caption caption:captions){
				// Only captions at level 0 are passed to autoMarkListing; deeper captions are
				// skipped.
				if(caption.getLevel()>0){
					continue;
				}
				List<Listing> listings=YJBAHelper.getListingByCostItem(caption);
				// Listings under a caption owned by a StepCost are marked with the flag set to
				// true.
				boolean isCS=caption.getOwner() instanceof StepCost;
				ZBListingAnalyzeUtil.autoMarkListing(caption.getZbTempName(), this.getZBMBUnit(caption.getZbTempName()), isCS, listings);

			}
		}else{
			List<SpecListing> speclistings=rangeItem.getChildrenByClass(SpecListing.class);
			if(CollectionUtil.isEmpty(speclistings)){
				if(!(rangeItem instanceof SpecListing)){
					return;
				}
				speclistings=new ArrayList<SpecListing>();
				speclistings.add((SpecListing)rangeItem);
			}

			for(SpecListing specListing:speclistings){
				if("基坑支护工程".equals(specListing.getZbTempName())){
					needCheckJKZH=true;break;
				}
			}
			if(needCheckJKZH){
				checkJKZHUnits();
			}
			for(SpecListing specListing:speclistings){
				// For each spec listing, the "FX" object, when it is a GrpListing, supplies
				// listings marked with the flag false. The "CS" object, when it is a StepCost,
				// supplies listings marked with true.
				IScript fb=specListing.getObjectByName("FX");
				if(fb instanceof GrpListing){
					List<Listing> listings=((GrpListing)fb).getChildrenByClass(Listing.class);
					ZBListingAnalyzeUtil.autoMarkListing(specListing.getZbTempName(), this.getZBMBUnit(specListing.getZbTempName()), false, listings);
				}
				IScript cs=specListing.getObjectByName("CS");
				if(cs instanceof StepCost){
					List<Listing> listings=((StepCost)cs).getChildrenByClass(Listing.class);
					ZBListingAnalyzeUtil.autoMarkListing(specListing.getZbTempName(), this.getZBMBUnit(specListing.getZbTempName()), true, listings);
				}
			}
		}
	}

	protected void batchSetZBJSLB(String zbjslb){
		GridItem[] items=getSelectGridItems();
		// An empty selection shows a message and changes nothing. Selected rows that are not
		// listings are skipped.
		if(CollectionUtil.isEmpty(items)){
			DialogAssistant.openInfomation("请选择一个或多个清单");
			return;
		}
		for(GridItem item:items){
			Object obj=item.getData();
			if(obj instanceof Listing){
				Listing listing=(Listing)obj;
				listing.setZbjslb(zbjslb);
			}
		}
		this.gridTreeViewer.refresh();
	}

    /**
     * 设置指标计算类别编辑
     *
     * @param generator
     */
    private void setZBJSLBEditor(ColumnGenerator generator, String fieldName) {

        DefaultEditingSupport editingSupport = new DefaultEditingSupport(this.gridTreeViewer, fieldName, generator.getDataViewers()) {
            @Override
            public boolean canEdit(Object element) {
                // Every row reports itself editable, but setValue and getValue ignore elements
                // that are not listings.
                return true;
            }
            @Override
            public void setValue(Object element, Object value) {
				if(!(element instanceof Listing)){
					return;
				}
				// The combo hands back the chosen index as an Integer, which is then used as a
				// position in ZBJSLB_STR.
				if(!(value instanceof Integer)){
					return;
				}

				int index=((Integer)value).intValue();
                Listing listing = (Listing) element;
                listing.setZbjslb(ZBJSLB_STR[index]);
                SetListingFeatureComposite.this.gridTreeViewer.refresh();
            }
            @Override
            public Object getValue(Object element) {
				if(!(element instanceof Listing)){
					return 0;
				}
				String zbjslb=((Listing)element).getZbjslb();
				// A missing or unrecognised category maps to index 0, the blank entry. The match
				// ignores case.
				if(StringUtil.isStringEmptyOrNull(zbjslb)){
					return 0;
				}

				for(int i=0;i<ZBJSLB_STR.length;i++){
					if(ZBJSLB_STR[i].equalsIgnoreCase(zbjslb)){
						return i;
					}
				}

                return 0;
            }

            @Override
            public CellEditor getCellEditor(Object element) {
                // A new read-only combo is built for each edit, so only the ZBJSLB_STR entries can
                // be picked.
                ComboBoxCellEditorEx combo = new ComboBoxCellEditorEx(SetListingFeatureComposite.this.grid, ZBJSLB_STR, SWT.READ_ONLY);
                return combo;
            }
        };

        generator.setEditingSupport(fieldName, editingSupport);
    }

	/**
	 * 设置指定工料清单定义
	 *
	 * @param item
	 */
	public void setCostItem(CostItem item){
		// Stored before the grid loads, so the apply methods work on the same item the grid shows.
		// A null item shows an empty grid.
		this.input=item;
		if(item==null){
			super.setInput(new ArrayList<Object>());
		}else{
			List<Listing> listings=YJBAHelper.getListingByCostItem(item);
			super.setInput(listings);
		}
	}

	/**
	 * @return the jkzhUnit
	 */
	public String getJkzhUnit() {
		return jkzhUnit;
	}

}
