/*
 * Builds the print-list actions, each bound to the same PrintListComposite, and places them in two
 * views: a context menu and a toolbar. The context menu gets the add, remove, move, selection and
 * scheme-saving actions. The toolbar gets all of those plus the print and export actions. Each
 * print and export action is passed to the function switch under the key "打印", once when the group
 * is built and again whenever refreshMenuStatus is called.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.basic.ui.action.HActionGrp;
import com.drametia.basic.ui.widget.HToolBar;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Holds one instance of each action for its whole life, so the menu and toolbar share the same
 * action objects and any enabled or checked state set on them.
 */
public class PrintListActionGrp extends HActionGrp {

	private AddReport2PrintListAction addAction;
	private RemoveReportAction removeAction;
	private MoveUpAction moveUpAction;
	private MoveDownAction moveDownAction;
	private SaveSchemaAction saveAction;
	private SaveAsSchemaAction saveasAction;
	private SelectAllReportAction selectAllAction;
	private InvertSelectReportAction invertSelectAction;
	private DeSelectAllReportAction deSelectAllAction;

	private PrintReportAction printAction;
	private ExportExcelAction exportExcelAction;
	private ExportDocAction exportDocAction;
	private ExportPdfAction exportPdfAction;
	private ExportDzbsAction exportDzbsAction;

	public RemoveReportAction getRemoveAction() {
		return removeAction;
	}

	/**
	 * Every action receives the same composite, so all of them read and change the same print
	 * list.
	 */
	public PrintListActionGrp(PrintListComposite printListCmp) {
		addAction = new AddReport2PrintListAction(printListCmp);
		moveUpAction = new MoveUpAction(printListCmp);
		moveDownAction = new MoveDownAction(printListCmp);
		removeAction = new RemoveReportAction(printListCmp);
		saveAction = new SaveSchemaAction(printListCmp);
		saveasAction = new SaveAsSchemaAction(printListCmp);
		selectAllAction = new SelectAllReportAction(printListCmp);
		invertSelectAction = new InvertSelectReportAction(printListCmp);
		deSelectAllAction = new DeSelectAllReportAction(printListCmp);

		printAction = new PrintReportAction(printListCmp);
		exportExcelAction = new ExportExcelAction(printListCmp);
		exportDocAction = new ExportDocAction(printListCmp);
		exportPdfAction = new ExportPdfAction(printListCmp);
		exportDzbsAction = new ExportDzbsAction(printListCmp);

		// These five calls are repeated unchanged in refreshMenuStatus; a change to the action set
		// or the "打印" key must be made in both places.
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(printAction,
				"打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(
				exportExcelAction, "打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(exportDocAction,
				"打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(exportPdfAction,
				"打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(exportDzbsAction,
				"打印");
	}

	public void fillContextMenu(IMenuManager menu) {
		// The menu is cleared first, so repeated calls rebuild it instead of appending duplicate
		// entries.
		menu.removeAll();

		// Print and export actions are left out here and appear only on the toolbar.
		menu.add(addAction);
		menu.add(removeAction);
		menu.add(moveUpAction);
		menu.add(moveDownAction);

		menu.add(selectAllAction);
		menu.add(invertSelectAction);
		menu.add(deSelectAllAction);

		menu.add(new Separator());
		menu.add(saveAction);
		menu.add(saveasAction);
	}

	/**
	 * Creates a new toolbar and manager on each call; the caller owns the returned widget.
	 */
	public ToolBar fillActionToolBars(Composite parent, boolean showText,
			int style) {
		HToolBar toolBar = new HToolBar(parent, style);
		ToolBarManager actionBarManager = new ToolBarManager(toolBar);
		actionBarManager.add(createActionContributionItem(addAction));// 添加
		actionBarManager.add(createActionContributionItem(removeAction));// 删除
		actionBarManager.add(createActionContributionItem(moveUpAction));
		actionBarManager.add(createActionContributionItem(moveDownAction));
		actionBarManager.add(createActionContributionItem(saveAction));
		actionBarManager.add(createActionContributionItem(saveasAction));

		actionBarManager.add(new Separator());
		actionBarManager.add(createActionContributionItem(selectAllAction));
		actionBarManager.add(createActionContributionItem(invertSelectAction));
		actionBarManager.add(createActionContributionItem(deSelectAllAction));

		actionBarManager.add(new Separator());
		actionBarManager.add(createActionContributionItem(printAction));
		actionBarManager.add(createActionContributionItem(exportExcelAction));
		actionBarManager.add(createActionContributionItem(exportDocAction));
		actionBarManager.add(createActionContributionItem(exportPdfAction));
		actionBarManager.add(createActionContributionItem(exportDzbsAction));
		// A forced update makes JFace create the SWT tool items for the added contributions;
		// without it the toolbar would stay empty.
		actionBarManager.update(true);
		return toolBar;
	}

	/**
	 * Every toolbar item passes through this override because fillActionToolBars calls it for each
	 * action.
	 */
	@Override
	public ActionContributionItem createActionContributionItem(IAction action) {
		ActionContributionItem contributionItem = super
				.createActionContributionItem(action);
		// Mode 0 clears ActionContributionItem.MODE_FORCE_TEXT, so an item with an icon shows only
		// the icon, and the text is shown only when there is no image.
		contributionItem.setMode(0);
		return contributionItem;
	}

	/**
	 * 刷新菜单
	 */
	public void refreshMenuStatus() {
		// 打印
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(printAction,
				"打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(
				exportExcelAction, "打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(exportDocAction,
				"打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(exportPdfAction,
				"打印");
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(exportDzbsAction,
				"打印");
	}

	public AddReport2PrintListAction getAddAction() {
		return addAction;
	}

	public SaveSchemaAction getSaveAction() {
		return saveAction;
	}

	public SaveAsSchemaAction getSaveasAction() {
		return saveasAction;
	}

	public DeSelectAllReportAction getDeSelectAllAction() {
		return deSelectAllAction;
	}

}
