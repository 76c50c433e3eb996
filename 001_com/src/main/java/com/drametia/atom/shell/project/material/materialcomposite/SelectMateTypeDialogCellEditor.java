/*
 * Lets a grid cell change a material's type by picking from a dialog instead of typing. Opening
 * the editor builds a dialog whose list depends on the material's project: the chapter list from
 * MateTypeManager when the project has no material price-fix file name, otherwise the project's
 * price-fix list. A picked chapter writes its code into the material's type, and a picked
 * price-fix entry is applied to the material through setMateFixRate. Either way the material's row
 * is refreshed.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.MateTypeManager;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 选择材料类型的单元格编辑器
 */
public class SelectMateTypeDialogCellEditor extends DialogCellEditorEx {
	private Material material;
	private GridTreeViewer gridTreeViewer;

	public SelectMateTypeDialogCellEditor(GridTreeViewer gridTreeViewer, Material material) {
		super(gridTreeViewer.getGrid());
		this.gridTreeViewer = gridTreeViewer;
		this.material = material;

		// Cancels every key press in the editor's text, so the cell cannot be typed into and the
		// dialog is the only way to change the value.
		defaultText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.doit = false;
			}

		});
	}

	/**
	 * Replaces the material that the next dialog reads its project from and writes the pick into.
	 */
	public void setMaterial(Material material) {
		this.material = material;
	}

	/**
	 * Falls back to the active project whenever the material's root is not a Project, which also
	 * covers a null root because instanceof is false for null.
	 */
	private Project getProject() {
		IBaseItem root = material.getRoot();
		if (!(root instanceof Project)) {
			return ProjectViewUtils.getActiveProject();
		}
		return (Project) root;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		BaseMateTypeDialog baseMateTypeDialog = new BaseMateTypeDialog(cellEditorWindow.getShell()) {
			@Override
			protected List<?> getInputData() {
				Project project = getProject();
				String fixFileName = project.getMatePriceFixFileName();
				// A null or empty file name selects the chapter list; any non-empty name selects
				// the price-fix list.
				if (StringUtil.isStringEmptyOrNull(fixFileName)) {
					return MateTypeManager.getManager().getChapter(project);
				} else {
					return project.getMatePriceFixList();
				}
			}
		};
		baseMateTypeDialog.open();

		Object selObj = baseMateTypeDialog.getSelObj();
		// Any other result, such as null when nothing was picked, leaves the material and the grid
		// untouched.
		if (selObj instanceof Chapter) {
			String chapterCode = ((Chapter) selObj).getChapterCode();
			material.setType(chapterCode);
			gridTreeViewer.refresh(material);
		} else if (selObj instanceof MatePriceFix) {
			MatePriceFix matePriceFix = (MatePriceFix) selObj;
			matePriceFix.setMateFixRate(material);
			gridTreeViewer.refresh(material);
		}

		// The pick has already been written into the material above, so no value is handed back.
		return null;
	}

}
