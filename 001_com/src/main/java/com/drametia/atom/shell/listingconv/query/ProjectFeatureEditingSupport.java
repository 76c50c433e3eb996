/*
 * Edits listing feature values in a grid tree. User-defined features get a free-text editor; the
 * rest get a combo box whose options come from the listing service for the feature code.
 * getCellEditor creates each editor lazily, and getValue fills the combo's items before editing.
 * setValue skips unchanged values, writes through the base class, marks the active project view
 * dirty and refreshes. Editing is refused while the active project's listing is locked.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.TextCellEditorEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * ClassName:ProjectFeatureEditingSupport 
 * Function: 工程特征编辑器支持类 
 */
public class ProjectFeatureEditingSupport extends DefaultEditingSupport {
	private GridTreeViewer viewer;
	
	private ComboBoxTextCellEditor comboCellEditor;
	private CellEditor textEditor;
	
	/**
	 * Static, so options fetched by one editor are shared by all instances, keyed by feature code
	 * and cleared when the listing database changes. Null results are not cached and are queried
	 * again.
	 */
	private static Map<Integer, List<String>> featureOptions = new HashMap<Integer, List<String>>();

	/** Listing database code the cached feature options were fetched for. */
	private static String featureOptionsDBCode;

	private IListingService listingService;

	private void initQueryService() {
		listingService = ServiceFactory.createService(IListingService.class);
	}
	
	public ProjectFeatureEditingSupport(GridTreeViewer viewer, String fileName, Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(viewer, fileName, mapDataViewers);
		// Checked only when assertions are enabled; otherwise the viewer is stored as given.
		assert viewer != null;
		this.initQueryService();
		this.viewer = viewer;
	}
	
	@Override
	public boolean canEdit(Object element) {
		// Reads the active project on every call with no null checks, so an active project helper
		// and project must exist.
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		return project.isListingLock() ? false : true;
	}
	
	@Override
	public CellEditor getCellEditor(Object element) {
		if(element instanceof ListingFeature && ((ListingFeature)element).isUser()){
			if(this.textEditor == null){
				textEditor = new TextCellEditorEx(this.viewer.getGrid());
			} 
			return textEditor;
		}
		if(this.comboCellEditor == null){
			this.comboCellEditor = new ComboBoxTextCellEditor(this.viewer.getGrid(), new String[] { "" });
			// Registered with the base viewer once, on first creation; later calls reuse the same
			// combo.
			this.gridTreeViewer.addNewCellEditor(this.comboCellEditor);
		}
		
		return this.comboCellEditor;
	}

	private String getListingDBCode(){
		return ProjectHelperManager.getListingDBDef().getListingDBDef();
	}
	
	@Override
	public Object getValue(Object element) {
		if (element instanceof ListingFeature) {
			ListingFeature lf = (ListingFeature) element;
			String value = lf.getValue();
			if(lf.isUser()) return value;
			// The combo must already exist, so getCellEditor has to have been called for a
			// non-user feature first.
			this.comboCellEditor.setValue(value);
			// Items are reset to one blank entry first, so a feature with no options does not show
			// the previous feature's list.
			this.comboCellEditor.setItems(new String[] { ""});
			String dbCode = this.getListingDBCode();
			// A null-aware comparison. For example, with options cached under code A, a call while
			// code B is active clears the cache and records B. A change to or from null also
			// clears it.
			if (dbCode == null ? featureOptionsDBCode != null : !dbCode.equals(featureOptionsDBCode)) {
				featureOptions.clear();
				featureOptionsDBCode = dbCode;
			}
			// The cache is keyed by the feature code.
			List<String> optionList = featureOptions.get(lf.getCode());
			if (optionList == null) {
				optionList = listingService.getCharaterOptions(dbCode, lf.getCode());
				if (optionList != null) {
					featureOptions.put(lf.getCode(), optionList);
				}
			}
			// An empty list is cached but leaves the combo with its single blank item.
			if (optionList != null && !optionList.isEmpty()) {
				this.comboCellEditor.setItems(optionList.toArray(new String[optionList.size()]));
			}
			return value;
		}
		return "";
	}
	
	@Override
	public void setValue(Object element, Object value) {
		// The element must be a ListingFeature and a non-null value must be a String; both are
		// cast without checks.
		ListingFeature feature = (ListingFeature) element;
		if(value == null) return;
		
		//编辑前后值一致无需操作
		String newValue = ((String) value).trim();
		String oldValue = feature.getValue();
		// Clearing a never-set value counts as no change: a null old value with a blank new value
		// returns early.
		if(oldValue == null && "".equals(newValue)){
			return ;
		}
		// Surrounding spaces are ignored on both sides, so " 10 " against "10" is treated as
		// unchanged; when a change is found, the untrimmed value is what gets stored.
		if(oldValue != null && ((String) value).trim().equals(oldValue.trim())){
			return ;
		}
		
		//给编辑器设置编辑结果值
		if(feature.isUser()){
			this.textEditor.setValue(value);
		}else{
			this.comboCellEditor.setValue(value);
		}
		
		// The project view is marked dirty before the base class writes the value, and the viewer
		// is refreshed afterwards.
		ProjectViewUtils.setActiveDirty(true);
		super.setValue(element, value);
		
		//刷新使修改立即生效
		this.viewer.refresh();
	}
}
