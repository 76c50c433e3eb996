/*
 * Installs cell editing behaviour on the columns of a listing grid. The constructor takes the
 * column generator and tree viewer from the composite and registers one editing support per column
 * key, mostly anonymous subclasses of ListingGridEditingSupport. Each support decides, per row
 * element, whether a cell can be edited, which editor to show and how an edited value is written
 * back. Editors are built lazily on first request, registered with the viewer through
 * addNewCellEditor, then reused and reconfigured for later rows. Lock checks in CheckCellEditable
 * choose between a real editor and a read-only one, and writes call back into the composite to
 * notify observers, refresh data or run commands.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.template.TemplateService;
import com.drametia.atom.shell.command.quota.ModifyQuotaZCSBPriceCommand;
import com.drametia.atom.shell.qty.viewersupport.QtyDialogCellEditor;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.atom.shell.speclisting.ZCToolTip;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.ui.grid.CheckCellEditable;
import com.drametia.atom.shell.ui.grid.SwitchControl;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.ReadOnlyCellDeitor;
import com.drametia.basic.ui.grid.celleditor.TableComboTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.TextAreaCellEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * All behaviour is fixed in the constructor, which is the only public member; the remaining
 * methods are private, protected or package-private helpers used by the supports it registers.
 */
public class EditingSuportForListingGrid {
    
    /**
     * Owning composite; the anonymous supports reach it for the current project, observer
     * notification, data refresh, command execution and the Enter-key switch to the next cell.
     */
    ListingGridComposite listingGridComposite;
    
    /**
     * Taken from the composite at construction; it supplies the column map and the data viewers
     * passed to every support, and addBGJTypeEditingSupport reads this field directly instead of a
     * parameter.
     */
    private ColumnGenerator generator;
    /**
     * Viewer shared by all supports; every lazily built editor is registered on it with
     * addNewCellEditor before it is first returned.
     */
    private GridTreeViewer gridTreeViewer;
    
    /**
     * Both fields must be assigned before customizeEditingSupport runs, because the add methods
     * read gridTreeViewer and the generator field.
     */
    public EditingSuportForListingGrid(ListingGridComposite listingGridComposite) {
        this.listingGridComposite = listingGridComposite;
        
        this.generator = listingGridComposite.getGenerator();
        this.gridTreeViewer = listingGridComposite.getGridTreeViewer();
        // 为各可编辑列设置 editingSupport。
        customizeEditingSupport(generator);
    }

    /**
     * Order matters where two calls use the same column key: addCanEditEditingSupport and
     * addUnitEditingSupport both register under calcUnit, so which support ends up on that column
     * follows from how setEditingSupport treats a key that is set a second time.
     */
    private void customizeEditingSupport(ColumnGenerator generator) {
        addCanEditEditingSupport(generator);
        addCodeEditingSupport(generator);
        addAdjustNoEditingSupport(generator);
        addNameEditingSupport(generator);
        addZCFDJEditingSupport(generator);
        addSBFDJEditingSupport(generator);
        setQtyEditingSupport(generator);
        setEditingSupportForQty(generator);
        addCalcTypeEditingSupport(generator);
        addCostTabEditingSupport(generator);
        addQFLBEditingSupport(generator);
        addUnitEditingSupport(generator);
        addAuditTagEditingSupport(generator);
        addBGJTypeEditingSupport();
        addAuditQtyEditingSupport(generator);
        addAuditPriceEditingSupport(generator);
        addYGTypeEditingSupport(generator);
    }

    /**
     * Attaches the dedicated YGTypeEditingSupport class to the ygType column, sharing the viewer
     * and data viewers like the other supports.
     */
    private void addYGTypeEditingSupport(ColumnGenerator generator) {
        generator.setEditingSupport("ygType", 
                new YGTypeEditingSupport(this.gridTreeViewer, generator.getDataViewers()));
        return;
    }
    
    private void addAuditPriceEditingSupport(ColumnGenerator generator) {
    	generator.setEditingSupport("audit.auditPrice", 
    			new ListingGridEditingSupport(gridTreeViewer, "audit.auditPrice", generator.getDataViewers()) {
    		// Audit price is editable unless either the listing-level or the quota-level audit
    		// price lock reports the element as locked; both checks receive the raw element, so
    		// every row type reaches them.
    		@Override
    		public boolean canEdit(Object element) {
    			if(CheckCellEditable.isListingAuditPriceLock(element) || CheckCellEditable.isQuotaAuditPriceLock(element))return false;
    			return true;
    		}
    	});
	}

    /**
     * 编辑审核工程量
     * @param generator
     */
	private void addAuditQtyEditingSupport(ColumnGenerator generator) {
		// Same pattern as the audit price column but with the audit quantity locks; reading and
		// writing the value are left to ListingGridEditingSupport under the key audit.auditQty.
		generator.setEditingSupport("audit.auditQty", 
				new ListingGridEditingSupport(gridTreeViewer, "audit.auditQty", generator.getDataViewers()) {
			@Override
			public boolean canEdit(Object element) {
				if(CheckCellEditable.isListingAuditQtyLock(element) || CheckCellEditable.isQuotaAuditQtyLock(element))return false;
				return true;
			}
		});
	}
    
	/**
	 * Uses the generator field, which is the same object the constructor assigned and passes to
	 * the other add methods.
	 */
	private void addBGJTypeEditingSupport() {
		generator.setEditingSupport("bgjType", 
				new BGJTypeEditingSupport(this.gridTreeViewer, generator.getDataViewers()));
	}

	private void addAuditTagEditingSupport(ColumnGenerator generator) {
		// Only CostItem rows can edit the audit tag; the editor is a two-column table combo whose
		// rows come from the project's audit tag manager each time a cell opens.
		generator.setEditingSupport("audit.tag", new ListingGridEditingSupport(gridTreeViewer, "audit.tag", generator.getDataViewers()) {
			// Built on first need and reused for every CostItem row; stays null until the tag
			// manager returns at least one row of tag info.
			private TableComboTextCellEditor comboxEditor = null;
			@Override
			public boolean canEdit(Object element) {
				if (!(element instanceof CostItem))return false;
				return true;
			}
            // Falls back to the base editor for non-CostItem rows and when the tag table is null
            // or empty. The chain composite, project, AuditAnalizer, AuditTagManager is
            // dereferenced without checks, so a current project with an analyser must exist.
            @Override
            public CellEditor getCellEditor(Object element) {
				if (!(element instanceof CostItem))
	                return super.getCellEditor(element);
                
				Project project = listingGridComposite.getCurProject();
				AuditAnalizer auditAnalizer = project.getAuditAnalizer();
				AuditTagManager tagMgr = auditAnalizer.getTagMgr();
				String[][] auditTagInfo = tagMgr.getAuditTagInfo();
				if(auditTagInfo == null || auditTagInfo.length==0)
					return super.getCellEditor(element); 
				// The editor is built once here and registered with the viewer below, so later
				// rows only refresh its items and value.
				if(this.comboxEditor==null){
					comboxEditor = new TableComboTextCellEditor(grid, new String[]{"标记","说明"}, 2) {

						// Empty override, so whatever the base editor does on activation is
						// skipped for this combo.
						public void activate(ColumnViewerEditorActivationEvent activationEvent) {
                        }
                        
                        // After the base class builds the controls, a key listener is attached to
                        // the combo so Enter hands editing to the next cell and every other key
                        // still reaches the editor.
                        @Override
                        protected Control createContents(Composite cell) {
                            Control createContents = super.createContents(cell);
                            
                            // 增加 KeyListener。
                            comboBox.addKeyListener(new KeyAdapter() {
                                @Override
                                public void keyPressed(KeyEvent e) {
                                    if(e.character == SWT.CR) {
                                        // 当用户编辑完了 Cell 而按回车时，转向下一个 Cell 进行编辑。
                                        SwitchControl.doSwitch(listingGridComposite);
                                    } else {
                                        // 其他按键交给编辑器处理。
                                        keyReleaseOccured(e);
                                    }
                                }
                            });
                            
                            return createContents;
                        }

					};
					gridTreeViewer.addNewCellEditor(comboxEditor);
				}
				// Items are replaced on every call, so tags added to the project since the last
				// edit show up.
				comboxEditor.setItems(auditTagInfo);
				CostItem costItem = (CostItem)element;
				IAudit audit = costItem.getAudit();
				// The current tag is preselected only when the item's audit is a BaseAudit; for
				// any other IAudit no value is set here.
				if(audit instanceof BaseAudit){
					comboxEditor.setValue(((BaseAudit)audit).getTag());
				}
				return comboxEditor;
            }
        });
    }
    
    private void addUnitEditingSupport(ColumnGenerator generator) {
        // Calculation-unit support: locked listings cannot be edited at all, unit locks on
        // listings or quotas show a read-only editor, rows with several possible units get a
        // combo, and all others use the base editor.
        generator.setEditingSupport("calcUnit", new ListingGridEditingSupport(gridTreeViewer, "calcUnit", generator.getDataViewers()) {
            // Shared by all rows of this support; built on first use by getComboEditor.
            private ComboBoxTextCellEditor comboxEditor = null;
            // Shared read-only editor for locked units, built on first use by getLockCellEditor.
            private CellEditor textLockEditor = null;
            @Override
            public boolean canEdit(Object element) {
                if (element instanceof Listing) {
                    if(CheckCellEditable.isListingLock(element))return false;
                } 
                return true;
            }
            
            // The lock check comes first so a locked unit never opens the combo. Example: a quota
            // that is not a system quota makes hasMultiUnit return true, so it gets the combo
            // filled from ListingUtil.getSystemUnits with its current calcUnit preselected.
            @Override
            public CellEditor getCellEditor(Object element) {
                if(CheckCellEditable.isListingUnitLock(element)||CheckCellEditable.isQuotaUnitLock(element))return getLockCellEditor(element);
                    
                if (element instanceof Listing) {
                    Listing listing = (Listing) element;
                    if (EditingSuportForListingGrid.this.hasMultiUnit(listing)) {
                        ComboBoxTextCellEditor comboxEditor = getComboEditor() ;
                        comboxEditor.setItems(EditingSuportForListingGrid.this.getMultiUnits(listing));
                        comboxEditor.setValue(listing.getCalcUnit());
                        return comboxEditor;
                    }
                }else if (element instanceof Quota) {
                    Quota quota = (Quota) element;
                    
                    if (EditingSuportForListingGrid.this.hasMultiUnit(quota)) {
                        ComboBoxTextCellEditor comboxEditor = getComboEditor() ;
                        comboxEditor.setItems(EditingSuportForListingGrid.this.getMultiUnits(quota));
                        comboxEditor.setValue(quota.getCalcUnit());
                        return comboxEditor;
                    }
                }
                // Reached by rows other than Listing and Quota and by listings or quotas for which
                // hasMultiUnit is false.
                return super.getCellEditor(element);
            }

            
            // Lazy builder for the unit combo, with the same empty activate override and
            // Enter-to-next-cell key handling as the audit tag combo.
            private ComboBoxTextCellEditor getComboEditor() {
                if(this.comboxEditor==null){
                    comboxEditor = new ComboBoxTextCellEditor(grid, new String[] {}) {

                        public void activate(ColumnViewerEditorActivationEvent activationEvent) {
                        }
                        
                        @Override
                        protected Control createContents(Composite cell) {
                            Control createContents = super.createContents(cell);
                            
                            // 增加 KeyListener。
                            comboBox.addKeyListener(new KeyAdapter() {
                                @Override
                                public void keyPressed(KeyEvent e) {
                                    if(e.character == SWT.CR) {
                                        // 当用户编辑完了 Cell 而按回车时，转向下一个 Cell 进行编辑。
                                        SwitchControl.doSwitch(listingGridComposite);
                                    } else {
                                        // 其他按键交给编辑器处理。
                                        keyReleaseOccured(e);
                                    }
                                }
                            });
                            
                            return createContents;
                        }

                    };
                    gridTreeViewer.addNewCellEditor(comboxEditor);
                }
                return comboxEditor;
            }
            /**
             * 获取锁定状态时的Editor
             * @param element
             * @return
             */
            private CellEditor getLockCellEditor(Object element) {
                // Built once per support with the grid font from the theme, so locked cells keep
                // the same look as the rest of the grid.
                if(this.textLockEditor == null){
                    textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
                    textLockEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
                    gridTreeViewer.addNewCellEditor(textLockEditor);
                }
                return textLockEditor;
                
            }
        });
    }

    /**
     * Collects the units offered by the combo. A listing with a non-empty sysUnit gets the list
     * parsed from that string by ListingUtil.getUnitList; otherwise, and for every quota,
     * ListingUtil.getSystemUnits supplies them; any other CostItem yields an empty array.
     */
    final String[] getMultiUnits(CostItem costItem) {
        List<String> units = new ArrayList<String>();
        if(costItem instanceof Listing){
            Listing listing = (Listing) costItem;
            String sysUnit = listing.getSysUnit();
            if(!StringUtil.isStringEmptyOrNull(sysUnit))
                units.addAll(ListingUtil.getUnitList(sysUnit));
            else
                units.addAll(ListingUtil.getSystemUnits(listing));
        }else if(costItem instanceof Quota){
            units.addAll(ListingUtil.getSystemUnits(costItem));
        }
        return units.toArray(new String[0]);
    }
    
    
    /**
     * A listing counts as a system listing when its listing definition string is non-empty.
     */
    private boolean isSysListing(Listing listing) {
        return !StringUtil.isStringEmptyOrNull(listing.getListingDef());
    }

    /**
     * Decides whether the unit combo is offered. A listing is refused only when its sysUnit is
     * empty and it is a system listing: with a definition set and no sysUnit the result is false,
     * while any listing with a sysUnit returns true. A quota qualifies only when it is not a
     * system quota; every other type returns false.
     */
    final boolean hasMultiUnit(CostItem costItem) {
        if(costItem instanceof Listing){
            Listing listing = (Listing)costItem;
            if(StringUtil.isStringEmptyOrNull(listing.getSysUnit()) && isSysListing(listing))
                return false;
            return true;
        }else if(costItem instanceof Quota){
            return !((Quota) costItem).isSysQuota();
        }
        return false;
    }

    /**
     * Fee-category column: only quotas are editable, and because the cell stores text while the
     * combo works with positions, getValue and setValue translate between the two using the
     * combo's current items.
     */
    private void addQFLBEditingSupport(ColumnGenerator generator) {
        // The column is optional; when it is absent neither this support nor the DXXS support is
        // installed, since reBuildDXXSColumn is called only inside this branch.
        GridViewerColumn colTemp = generator.getColumnViewers().get("QFLB");
        if(colTemp != null){
            colTemp.setEditingSupport(new ListingGridEditingSupport(gridTreeViewer, "QFLB", generator.getDataViewers()) {
                private ComboBoxCellReEditor comboxEditor = null;
                @Override
                public boolean canEdit(Object element) {
                    if(element instanceof Quota)return true;
                    return false;
                }
                // Maps the stored text to its position among the items; with items A, B, C a
                // stored B gives 1 and text not in the list gives -1. It reads comboxEditor, which
                // getCellEditor creates and which the viewer requests before reading the value.
                @Override
                public Object getValue(Object element) {
                    String value = String.valueOf(super.getValue(element));
                    for(int i=0;i<comboxEditor.getItems().length;i++){
                        if(value!=null && value.equals(comboxEditor.getItems()[i]))
                            return i;
                    }
                    return -1;
                }
                // Only an Integer inside the item range is written back; the -1 from unmatched
                // text or any out-of-range index leaves the quota unchanged and skips the observer
                // update.
                @Override
                public void setValue(Object element, Object value) {
                    if(!(element instanceof Quota))return;
                    if(value instanceof Integer){
                        Integer val =  (Integer)value;
                        if(val < 0 || val>=comboxEditor.getItems().length)return;
                        // 将Combo的序号转化成对应的字符串
                        super.setValue(element, comboxEditor.getItems()[val]);
                        
                        // 取费类别改变会影响费用代号，通知相关依赖对象。
                        listingGridComposite.getObserverContainer().getQuotaRelativeObservers().updateObservers((Quota)element);
                    }
                }
                // For a quota under a Project the items are rebuilt each time: the quota's
                // conditions are gathered into a fresh CondSet and the fee-category option is
                // looked up with it, so choices can differ per quota. With no cost quota or no
                // sub-options the list is emptied; for other rows the previous items remain.
                @Override
                public CellEditor getCellEditor(Object element) {
                    if(comboxEditor==null){
                        comboxEditor = new ComboBoxCellEditorEx(grid,new String[] {});
                        gridTreeViewer.addNewCellEditor(comboxEditor);
                    }
                    if(element instanceof Quota){
                        if(((Quota)element).getRoot() instanceof Project){
                            Quota quota = (Quota) element;
                            Project project = (Project)quota.getRoot();
                            CostQuota costQuota = project.getCostQuota();
                            if(costQuota != null){
                                // Starts empty; getAllCondSet fills it from the quota before the
                                // option lookup.
                                CondSet cond = new CondSet(null, null);
                                quota.getAllCondSet(cond );
                                Option option = costQuota.getCondOption("取费类别", cond );
                                if(option!=null && option.subSize()>0){
                                    List<String> strList = new ArrayList<String>();
                                    option.getNameList(strList);
                                    String[] options = new String[strList.size()];
                                    strList.toArray(options);
                                    comboxEditor.setItems(options);
                                }else{
                                    comboxEditor.setItems(new String[] {});
                                }
                            }else{
                                comboxEditor.setItems(new String[] {});
                            }

                        }
                    }
                    return comboxEditor;
                }
            });
            reBuildDXXSColumn(generator);
        }
    }
    
    /**
     * 设置地形系数列的编辑支持。
     * @param generator
     */
    private void reBuildDXXSColumn(ColumnGenerator generator) {
        // Applies the same quota-only editing and index-to-text translation as the fee-category
        // column to the DXXS column, when that column exists.
        GridViewerColumn colTemp = generator.getColumnViewers().get("DXXS");
        if(colTemp != null){
            colTemp.setEditingSupport(new ListingGridEditingSupport(gridTreeViewer,  "DXXS", generator.getDataViewers()) {
                private ComboBoxCellReEditor comboxEditor = null;
                @Override
                public boolean canEdit(Object element) {
                    if(element instanceof Quota)return true;
                    return false;
                }
                @Override
                public Object getValue(Object element) {
                    String value = String.valueOf(super.getValue(element));
                    for(int i=0;i<comboxEditor.getItems().length;i++){
                        if(value!=null && value.equals(comboxEditor.getItems()[i]))
                            return i;
                    }
                    return -1;
                }
                @Override
                public void setValue(Object element, Object value) {
                    if(!(element instanceof Quota))return;
                    if(value instanceof Integer){
                        Integer val =  (Integer)value;
                        if(val < 0 || val>=comboxEditor.getItems().length)return;
                        // 将Combo的序号转化成对应的字符串
                        super.setValue(element, comboxEditor.getItems()[val]);
                        
                        // 通知相关依赖对象。
                        listingGridComposite.getObserverContainer().getQuotaRelativeObservers().updateObservers((Quota)element);
                    }
                }
                // The option is looked up with a null condition set, so every quota is offered the
                // same list. Items change only when an option with entries is found or when there
                // is no cost quota; if the option is missing or empty, the items from the previous
                // call remain.
                @Override
                public CellEditor getCellEditor(Object element) {
                    if(comboxEditor==null){
                        comboxEditor = new ComboBoxCellEditorEx(grid,new String[] {});
                        gridTreeViewer.addNewCellEditor(comboxEditor);
                    }
                    if(element instanceof Quota){
                        if(((Quota)element).getRoot() instanceof Project){
                            Quota quota = (Quota) element;
                            Project project = (Project)quota.getRoot();
                            CostQuota costQuota = project.getCostQuota();
                            if(costQuota != null){
                                Option option = costQuota.getCondOption("地形系数", null);
                                if(option!=null && option.subSize()>0){
                                    List<String> strList = new ArrayList<String>();
                                    option.getNameList(strList);
                                    String[] options = new String[strList.size()];
                                    strList.toArray(options);
                                    comboxEditor.setItems(options);
                                }
                            }else{
                                comboxEditor.setItems(new String[] {});
                            }

                        }
                    }
                    return comboxEditor;
                }
            });
        }
    }
    
    private void addCostTabEditingSupport(ColumnGenerator generator) {
        // The cost-table column is optional; without it this method installs nothing.
        GridViewerColumn colCostTab = generator.getColumnViewers().get("costTab");
        if(colCostTab == null) return ;
        colCostTab.setEditingSupport(new ListingGridEditingSupport(gridTreeViewer, "costTab", generator.getDataViewers()) {
            private ComboBoxCellReEditor comboxEditor = null;
            @Override
            public boolean canEdit(Object element) {
                if(element instanceof Quota)return true;
                return false;
            }
            // Same text-to-index translation as the fee-category column; unmatched text yields -1,
            // which setValue then ignores.
            @Override
            public Object getValue(Object element) {
                String value = String.valueOf(super.getValue(element));
                for(int i=0;i<comboxEditor.getItems().length;i++){
                    if(value!=null && value.equals(comboxEditor.getItems()[i]))
                        return i;
                }
                return -1;
            }
            @Override
            public void setValue(Object element, Object value) {
                if(!(element instanceof Quota))return;
                if(value instanceof Integer){
                    Integer val =  (Integer)value;
                    if(val < 0 || val>=comboxEditor.getItems().length)return;
                    // 将Combo的序号转化成对应的字符串
                    super.setValue(element, comboxEditor.getItems()[val]);
                    
                    // 通知相关依赖对象。
                    listingGridComposite.getObserverContainer().getQuotaRelativeObservers().updateObservers((Quota)element);
                }
            }
            // For a quota under a Project, items are replaced with the cost-table template names
            // that TemplateService returns for the project's cost quota and project parameters;
            // the cost quota is passed as found, even when null.
            @Override
            public CellEditor getCellEditor(Object element) {
                if(comboxEditor==null){
                    comboxEditor = new ComboBoxCellEditorEx(grid, new String[] {});
                    gridTreeViewer.addNewCellEditor(comboxEditor);
                }
                if(element instanceof Quota){
                    if(((Quota)element).getRoot() instanceof Project){
                        Project project = (Project) ((Quota) element).getRoot();
                        CostQuota costQuota = project.getCostQuota();
                        comboxEditor.setItems(TemplateService.getCostTabTemplateNames(costQuota, project.getProjectParam()).toArray(new String[0]));
                    }
                }
                return comboxEditor;
            }
        });
    }

    /**
     * Delegates the calculation type column to its own CalcTypeListingGridEditingSupport class.
     */
    private void addCalcTypeEditingSupport(ColumnGenerator generator) {

        generator.setEditingSupport("calcType", new CalcTypeListingGridEditingSupport(this.gridTreeViewer, generator.getDataViewers()));
        
    }

    /**
     * Installs the quantity-expression editor on qty.expr; addEditingSupport fetches that column
     * and calls it without a null check, so the generator must define it.
     */
    private void setEditingSupportForQty(ColumnGenerator generator) {
        addEditingSupport(generator, "qty.expr", "qty");
    }

    /**
     * Builds a support that shows a row's quantity formula in display form and edits it through a
     * QtyDialogCellEditor.
     */
    private void addEditingSupport(ColumnGenerator generator, String fieldName, String mainFieldName) {
        GridViewerColumn colQtyExpr = generator.getColumnViewers().get(fieldName);
        colQtyExpr.setEditingSupport(new ListingGridEditingSupport(gridTreeViewer, fieldName, generator.getDataViewers()) {
            // 定义 两 种 Editor。
            private QtyDialogCellEditor qtyDialogCellEditor;
            private CellEditor textLockEditor;
      
            // Only locked listings are blocked here; locked quotas still pass and are given the
            // read-only editor in getCellEditor.
            @Override
            public boolean canEdit(Object element) {

                if (element instanceof Listing) {
                    if(CheckCellEditable.isListingLock(element))return false;
                } 
                return true;
            }

            // For listings and quotas the cell shows the formula's display expression instead of
            // the plain field value; other rows use the base lookup.
            public Object getValue(Object element) {
                if (!(element instanceof Listing) && !(element instanceof Quota))
                    return super.getValue(element);
                
                if(element instanceof Listing)
                    return ((Listing)element).getFormula().getDispExpr();
                return ((Quota)element).getFormula().getDispExpr();
            };

            // One dialog editor serves every row, so after lazy creation it is reconfigured on
            // each call with the current project, the row, the viewer, the field name, the
            // composite and the data viewer for the row's class.
            public CellEditor getCellEditor(Object element) {
                if (!(element instanceof Listing) && !(element instanceof Quota))
                    return super.getCellEditor(element);
                    
                // 根据锁定状态返回只读 Editor 或 QtyDialogCellEditor。
                if(CheckCellEditable.isListingQtyLock(element)||CheckCellEditable.isQuotaQtyLock(element))
                    return getLockCellEditor(element);
                if (qtyDialogCellEditor == null) {
                    qtyDialogCellEditor = new QtyDialogCellEditor(grid);
                    gridTreeViewer.addNewCellEditor(qtyDialogCellEditor);
                }
                qtyDialogCellEditor.setCurProject(EditingSuportForListingGrid.this.getCurProject());
                qtyDialogCellEditor.setElement(element);
                qtyDialogCellEditor.setGridTreeViewer(gridTreeViewer);
                qtyDialogCellEditor.setFieldName(fieldName);
                qtyDialogCellEditor.setGridTreeViewerProvider(listingGridComposite);

                // Looked up by the row's exact runtime class, unlike the qty support, which uses
                // the Listing and Quota keys.
                AbstractDataViewer dataViewer = generator.getDataViewer(element.getClass());
                qtyDialogCellEditor.setGridDataViewer(dataViewer);
                
                return qtyDialogCellEditor;
            }
            
            private CellEditor getLockCellEditor(Object element) {
                if(this.textLockEditor == null){
                    textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
                    textLockEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
                    gridTreeViewer.addNewCellEditor(textLockEditor);
                }
                return textLockEditor;
            }
        });
    }

    /**
     * qty and totalqty get identical supports that differ only in the field name they pass.
     */
    private void setQtyEditingSupport(ColumnGenerator generator) {
        addQtyEditingSupport(generator, "qty");
        addQtyEditingSupport(generator, "totalqty");
    }

    private void addQtyEditingSupport(ColumnGenerator generator, String fieldName) {
        // Quantity cells of listings and quotas open a shared dialog editor, or a read-only editor
        // when the quantity is locked; other rows use the base editor.
        generator.setEditingSupport(fieldName, new ListingGridEditingSupport(gridTreeViewer,  fieldName, generator.getDataViewers()) {
            
            // 定义 两 种 Editor。
            private QtyDialogCellEditor qtyDialogCellEditor;
            private CellEditor textLockEditor;
            @Override
            public boolean canEdit(Object element) {

                if (element instanceof Listing) {
                    if(CheckCellEditable.isListingLock(element))return false;
                } 
                return true;
            }
            
            // Same lazy creation and per-call reconfiguration as the expression support; the data
            // viewer is picked by instanceof against the Listing and Quota keys, so subclasses map
            // to those two entries, and getFieldName returns the field this support was built
            // with.
            @Override
            public CellEditor getCellEditor(Object element) {
                if(!(element instanceof Listing) && !(element instanceof Quota))
                    return super.getCellEditor(element);
                // 根据锁定状态返回只读 Editor 或 QtyDialogCellEditor。
                if(CheckCellEditable.isListingQtyLock(element)||CheckCellEditable.isQuotaQtyLock(element))
                    return getLockCellEditor(element);
                if(qtyDialogCellEditor==null){
                    qtyDialogCellEditor = new QtyDialogCellEditor(grid);
                    gridTreeViewer.addNewCellEditor(qtyDialogCellEditor);
                }
                qtyDialogCellEditor.setCurProject(EditingSuportForListingGrid.this.getCurProject());
                qtyDialogCellEditor.setElement(element);
                qtyDialogCellEditor.setGridTreeViewer(gridTreeViewer);
                AbstractDataViewer dataViewer = null;
                if(element instanceof Listing) {
                    dataViewer = generator.getDataViewers().get(Listing.class);
                }else if(element instanceof Quota){
                    dataViewer = generator.getDataViewers().get(Quota.class);
                } 
                qtyDialogCellEditor.setGridDataViewer(dataViewer);
                qtyDialogCellEditor.setFieldName(getFieldName());
                qtyDialogCellEditor.setGridTreeViewerProvider(listingGridComposite);
                return qtyDialogCellEditor;
            }
            
            private CellEditor getLockCellEditor(Object element) {
                if(this.textLockEditor == null){
                    textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
                    textLockEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
                    gridTreeViewer.addNewCellEditor(textLockEditor);
                }
                return textLockEditor;
                
            }
        });
    }

    private void addSBFDJEditingSupport(ColumnGenerator generator) {
        // Editable on any row except a Caption; writes go through ModifyZCOrSBUtil with the type
        // SB instead of the base setter.
        generator.setEditingSupport("sbfdj", new ListingGridEditingSupport(gridTreeViewer, "sbfdj", generator.getDataViewers()) {
            
            public boolean canEdit(Object element) {
                if (element instanceof Caption) return false;
                return true;
            }

            // Listing rows are ignored and any open ZCToolTip is disposed first. For a quota whose
            // value is unchanged nothing else runs; otherwise the SB contents are collected,
            // addMateIfWithout handles an empty list, and only when it declines does modifyPrice
            // apply the value. Observer update and refresh follow, also for rows other than
            // Listing, Quota and Caption.
            public void setValue(Object element, Object value) {
                if (element instanceof Listing) return;
                if (ZCToolTip.tip != null)
                    ZCToolTip.tip.dispose();
                if (element instanceof Quota) {
                    Quota quota = (Quota) element;
                    if (ModifyZCOrSBUtil.checkValueChange(quota, (String) value, "SB")) {
                        List<BaseItem> contents = ModifyZCOrSBUtil.getContentList(quota, "SB");
                        if (!EditingSuportForListingGrid.this.addMateIfWithout(value, quota, contents, "SB"))
                            ModifyZCOrSBUtil.modifyPrice(grid, quota, contents, (String) value, "SB");
                    } else {
                        return;
                    }
                }
                EditingSuportForListingGrid.this.updateObservers();
                EditingSuportForListingGrid.this.refreshData();
            }

        });
    }

    private void addZCFDJEditingSupport(ColumnGenerator generator) {
        // Same flow as the sbfdj column, but for the zcfdj column with the type Z.
        generator.setEditingSupport("zcfdj", new ListingGridEditingSupport(gridTreeViewer, "zcfdj", generator.getDataViewers()) {
            
            public boolean canEdit(Object element) {
                if (element instanceof Caption) return false;
                return true;
            }

            public void setValue(Object element, Object value) {
                if (element instanceof Listing) return;
                if (ZCToolTip.tip != null)
                    ZCToolTip.tip.dispose();               
                if (element instanceof Quota) {
                    Quota quota = (Quota) element;
                    if (ModifyZCOrSBUtil.checkValueChange(quota, (String) value, "Z")) {
                        List<BaseItem> zcList = ModifyZCOrSBUtil.getContentList(quota, "Z");
                        if (!EditingSuportForListingGrid.this.addMateIfWithout(value, quota, zcList, "Z"))
                            ModifyZCOrSBUtil.modifyPrice(grid, quota, zcList, (String) value, "Z");
                    } else {
                        return;
                    }
                }
                EditingSuportForListingGrid.this.updateObservers();
                EditingSuportForListingGrid.this.refreshData();
            }

        });
    }

    /**
     * Delegates to the composite; called after each price write that gets past the unchanged-value
     * check.
     */
    protected void refreshData() {
        listingGridComposite.refreshData();
    }

    /**
     * Handles a price entered for a quota with no items of the given type. Returns true when the
     * caller must skip modifyPrice. Example: an empty list with "12.5" runs
     * ModifyQuotaZCSBPriceCommand with 12.5 and returns true; "abc" returns true with no change;
     * "12.5,8" or a non-empty list returns false.
     */
    private boolean addMateIfWithout(Object value, Quota quota, List<BaseItem> zcList, String rcjType) {
        if (zcList.size() == 0) {
            // The value is cast to String, so the cell editor must supply text.
            String[] djPricesString = ((String) value).split(",");
            if (djPricesString.length == 1) {
                double newMaterialValue;
                try {
                    newMaterialValue = Double.valueOf(djPricesString[0]).doubleValue();
                } catch (NumberFormatException e) {
                    return true;
                }
                this.listingGridComposite.execute(new ModifyQuotaZCSBPriceCommand(quota, newMaterialValue, rcjType));
                return true;
            }
        }
        return false;
    }

    private void addNameEditingSupport(ColumnGenerator generator) {
        // Name column: the base support reads and writes the value, while this subclass picks the
        // editor by lock state and display mode.
        generator.setEditingSupport("name", new ListingGridEditingSupport(gridTreeViewer, "name", generator.getDataViewers()) {
            private TextAreaCellEditor textAreaCellEditor;
            private CellEditor textLockEditor;
            
            // After the base write, observers are notified so dependents see the new name.
            public void setValue(Object element, Object value) {
                super.setValue(element, value);
                
                EditingSuportForListingGrid.this.updateObservers();
            }
            
            // The lock check comes first. In MULTI project-feature display mode a multi-line text
            // area is used, unless the composite is in feature standard model, which keeps the
            // base editor; every other mode also uses the base editor.
            @Override
            public CellEditor getCellEditor(Object element) {
                
                // 锁定时返回只读 Editor。
                if(CheckCellEditable.isListingNameLock(element)||CheckCellEditable.isQuotaNameLock(element))
                    return getLockCellEditor(element); 
                
                if("MULTI".equals(listingGridComposite.getGlobalShowPrjFeature())){
                    if(listingGridComposite.isFeatureStandardModel())
                        return super.getCellEditor(element);

                    if(textAreaCellEditor == null) {
                        textAreaCellEditor = new TextAreaCellEditor(super.getGrid());
                        gridTreeViewer.addNewCellEditor(textAreaCellEditor);
                    } 
                    return textAreaCellEditor;
                    
                }
                return super.getCellEditor(element);
            }
            
            // Same lazily built, theme-font read-only editor as the other locked columns, held
            // separately by this support.
            private CellEditor getLockCellEditor(Object element) {
                if(this.textLockEditor == null){
                    textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
                    textLockEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
                    gridTreeViewer.addNewCellEditor(textLockEditor);
                }
                return textLockEditor;
            }
        });
    }

    /**
     * Current project from the composite, handed to the quantity dialog editors each time they
     * open.
     */
    protected Project getCurProject() {
        return listingGridComposite.getCurProject();
    }
    
    private void addAdjustNoEditingSupport(ColumnGenerator generator) {
        
        // Adjustment-number column, editable only on quotas; a new number is accepted only after
        // validation and, where needed, user confirmation.
        generator.setEditingSupport("adjustNo", new ListingGridEditingSupport(gridTreeViewer, "adjustNo", generator.getDataViewers()) {
            public boolean canEdit(Object element) {
                if (element instanceof Quota) return true;
                return false;
            }

            // The value is written only when confirmAndValidate returns true; then the whole
            // viewer is refreshed and observers notified. Values for non-quota rows are dropped.
            public void setValue(Object element, Object value) {
                if (element instanceof Quota) {
                    Quota quota = (Quota)element;
                    if(!confirmAndValidate(quota, (String)value)) 
                        return;
                    super.setValue(element, value);
                    gridTreeViewer.refresh();
                    EditingSuportForListingGrid.this.updateObservers();
                }
            }
            
            /**
             * 校验新值，必要时询问用户是否确认修改。
             * 返回true，则意味着值的修改操作是会进行的。
             * @param quota
             * @param value
             * @return
             */
            private boolean confirmAndValidate(Quota quota, String value) {
                // Non-system quotas never accept an adjustment number.
                if(!quota.isSysQuota()) return false;
                // Empty input means removing the adjustments: allowed only when the quota has some
                // and the question returns 0, which the code takes as consent.
                if(StringUtil.isStringEmptyOrNull(value)) {
                    if(quota.hasAdjusts()) {
                        int flag = DialogAssistant.openQuestion("是否要取消定额换算？");
                        if(flag != 0) return false;
                        return true;
                    } else return false;
                } else {
                    // Re-entering the current number is rejected, so nothing is rewritten or
                    // refreshed.
                    if(value.equals(quota.getAdjustNoString()))return false;
                    
                    // Unparseable text leaves number at 0, so it fails the check below together
                    // with zero and negatives; "abc" and "0" both return false, while "3" goes on
                    // to the sibling search.
                    int number = 0;
                    try {
                        number = Integer.valueOf(value);
                    } catch (NumberFormatException ex) {
                    }
                    
                    if(number < 1) return false;
                    // A number is accepted only if another quota under the same SpecListing
                    // already carries it.
                    Quota adjQuota = findQuotaWithAdjNo(quota, value);
                    if(adjQuota == null) return false;
                    if(quota.hasAdjusts()) { //说明：本方法判断结果也会同时用于判断是否要把输入的值存入Cell.
                    //当值无效时是不会存入的。
                        int flag = DialogAssistant.openQuestion("定额已有换算列表，是否切换为指定编号的换算？");
                        if(flag != 0) return false;
                        return true;
                    } else return true;
                }
            }
            /**
             * 在所属清单下查找编码、定额定义相同且换算编号为指定值的其他定额。
             * @param quota
             * @param value
             * @return
             */
            private Quota findQuotaWithAdjNo(Quota quota, String value) {
                // The same Quota-only array is passed as both type arguments to
                // getChildItemByClass, and the result is filtered and cast to Quota.
                Class[] types = new Class[] {Quota.class};
                SpecListing specListing = (SpecListing)quota.getOwnerItemByClass(SpecListing.class);
                if(specListing==null)return null;
                List<BaseItem> items = specListing.getChildItemByClass(types , types );
                List<Quota> quotas = TypeCastUtil.filterAndCastToType( items, Quota.class);
                Quota adjQuota = null;
                // A null code and a null definition become empty strings, and the definition is
                // trimmed, so a quota without a code matches siblings whose code is the empty
                // string; the sibling's definition is compared untrimmed.
                String code = quota.getCode();
                if(code == null) code="";
                String def = quota.getQuotaDef();
                if(def == null) def = "";
                def = def.trim();
                // The first match wins; the identity check keeps the quota from matching itself.
                for (Quota target : quotas) {
                    if(code.equals(target.getCode())
                            && value.equals(target.getAdjustNoString())
                            && target!=quota 
                            && def.equals(target.getQuotaDef())
                            ) {
                        adjQuota = target;
                        break;
                    }
                }
                return adjQuota;
            }
        });
    }

    /**
     * Delegates to the composite; called after name, price and adjustment-number writes.
     */
    protected void updateObservers() {
        listingGridComposite.updateObservers();
    }

    private void addCodeEditingSupport(ColumnGenerator generator) {
        // Delegates the code column to ListingGridCodeEditingSupport, which also receives the
        // composite.
        generator.setEditingSupport("code", new ListingGridCodeEditingSupport(gridTreeViewer, "code", generator.getDataViewers(), listingGridComposite));
        
    }
    
    /**
     * Besides the calcUnit support with a lock editor, this registers mainCtrlItem, price and
     * ctrlPrice supports that leave reading and writing to the base class.
     */
    private void addCanEditEditingSupport(ColumnGenerator generator) {
        generator.setEditingSupport("calcUnit", new ListingGridEditingSupport(gridTreeViewer, "calcUnit", generator.getDataViewers()) {
            private CellEditor textLockEditor;

            public boolean canEdit(Object element) {
               if (element instanceof Listing) {
                   if(CheckCellEditable.isListingLock(element))return false;
               } 
                return true;
            }

            // Gives the shared read-only editor to listings or quotas whose unit is locked;
            // everything else gets the base editor.
            public CellEditor getCellEditor(Object element) {
                
                // 锁定时返回只读 Editor。
                if(CheckCellEditable.isListingUnitLock(element)||CheckCellEditable.isQuotaUnitLock(element))
                    return getLockCellEditor(element);
                  
                return super.getCellEditor(element);
            } 

            private CellEditor getLockCellEditor(Object element) {
                if(this.textLockEditor == null){
                    textLockEditor = new ReadOnlyCellDeitor(getGrid(), SWT.READ_ONLY);
                    textLockEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
                    gridTreeViewer.addNewCellEditor(textLockEditor);
                }
                return textLockEditor;
                
            }
        });
        generator.setEditingSupport("mainCtrlItem", new ListingGridEditingSupport(gridTreeViewer, "mainCtrlItem", generator.getDataViewers()) {
            // Blocks locked listings and captions; every other row, quotas included, can edit this
            // column.
            public boolean canEdit(Object element) {
                if (element instanceof Listing) {
                    if(CheckCellEditable.isListingLock(element))return false;
                } 
                else if (element instanceof Caption) return false;
                return true;
            }
        });
        generator.setEditingSupport("price", new ListingGridEditingSupport(gridTreeViewer, "price", generator.getDataViewers()) {
            // Same rule for the price column: locked listings and captions cannot edit, all other
            // rows can.
            public boolean canEdit(Object element) {
                if (element instanceof Listing) {
                    if(CheckCellEditable.isListingLock(element))return false;
                } 
                else if (element instanceof Caption) return false;
                return true;
            }
        });
        generator.setEditingSupport("ctrlPrice", new ListingGridEditingSupport(gridTreeViewer, "ctrlPrice", generator.getDataViewers()) {
            // Same rule for the ctrlPrice column, again without a quota-level lock check.
            public boolean canEdit(Object element) {
                if (element instanceof Listing) {
                    if(CheckCellEditable.isListingLock(element))return false;
                } 
                else if (element instanceof Caption) return false;
                return true;
            }
        });
    }
    

}
