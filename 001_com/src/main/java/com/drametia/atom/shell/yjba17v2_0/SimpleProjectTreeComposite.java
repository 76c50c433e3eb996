/*
 * Displays a project as a one-column grid tree and exposes its selection through
 * ISimpleProjectTreeProvider. The project is placed under a fresh virtual root so that it shows as
 * the top row, and the tree is fully expanded. Header, row header and grid lines are hidden, and
 * the name column is kept as wide as the grid. Selection changes go to doSelectionChange, an empty
 * hook for subclasses, and the getters read the first selected row.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.project.ISimpleProjectTreeProvider;
import com.drametia.atom.shell.frame.project.ProjectTreeCelllRender;
import com.drametia.atom.shell.frame.project.ProjectTreeGridLabelProvider;
import com.drametia.atom.shell.frame.views.ProjectContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SimpleProjectTreeComposite extends BaseGridComposite implements ISimpleProjectTreeProvider{
	/**
	 * Default layout scheme used by the two-argument constructor.
	 */
	private static final String schemeName = "GridTreeScheme.xml";
	
	private Project project;
	
	public SimpleProjectTreeComposite(Composite parent, Project project) {
		this(parent, project, schemeName);
	}

	public SimpleProjectTreeComposite(Composite parent, Project project, String schemeName) {
		super(parent, schemeName,SWT.NONE);
		// Runs after the superclass constructor has built the grid; the input is set only for a
		// non-null project, otherwise the tree stays empty.
		configNameColumn();
		if (project != null) {
			setTreeInput(project);
		}
	}
	protected void configNameColumn() {
		grid.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// On every resize the single name column is set to the grid's client width, so it
				// spans the whole visible area.
				getNameColumn()
						.setWidth(grid.getClientArea().width);
			}
		});
		// overToggle later reads this renderer back from the name column.
		getNameColumn().setCellRenderer(new ProjectTreeCelllRender());
	}

	public void setTreeInput(Project project) {
		this.project = project;
		if (project == null) {
			setInput(null);
		} else {
			// The viewer does not show its input as a row, so wrapping the project in a new root
			// makes the project itself the visible top row.
			Project virtualRoot = new Project();
			virtualRoot.add(project);
			setInput(virtualRoot);
			// All levels are expanded each time a project is set.
			gridTreeViewer.expandAll();
		}
	}

	public GridColumn getNameColumn() {
		return getColByField("name");
	}

	/**
	 * Empty override, so this tree registers no grid events of its own.
	 */
	@Override
	protected void registerGridEvent() {}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		grid.setHeaderVisible(false);//表头
		grid.setRowHeaderVisible(false);// 行头
		grid.setCellSelectionEnabled(true);
		grid.setLinesVisible(false);// 网格线
		grid.setMouseMoveEnable(false);
	}

	@Override
	protected void createMainArea(Composite parent) {
		super.createMainArea(parent);
		// Listeners are added only after super.createMainArea has returned.
		addTreeViewerListener();
	}

	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// The label provider is set once the grid part has been built.
		setProjectTreeLabelProvider();
	}
	
	protected void setProjectTreeLabelProvider(){
		gridTreeViewer.setLabelProvider(new ProjectTreeGridLabelProvider());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ProjectContentProvider());
	}

	protected void addTreeViewerListener() {
		// 先移除已有的鼠标按下监听，注册鼠标监听后再按原顺序加回
		Listener[] listeners = grid.getListeners(SWT.MouseDown);
		if(!CollectionUtil.isEmpty(listeners)){
			for(Listener listener : listeners){
				grid.removeListener(SWT.MouseDown, listener);
			}
		}
		// SWT notifies listeners in the order they were added, so this listener now runs before
		// every earlier mouse-down listener; its mouseDown does nothing.
		grid.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
			}
		});
		if(!CollectionUtil.isEmpty(listeners)){
			for(Listener listener : listeners){
				grid.addListener(SWT.MouseDown, listener);
			}
		}
		// Every selection change, whether from mouse, keyboard or setSelection, is passed to
		// doSelectionChange.
		gridTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				doSelectionChange(event);
			}
		});
	}

	protected void doSelectionChange(SelectionChangedEvent event) {
	}

	/**
	 * Selects row 0, the project itself under the virtual root, which fires doSelectionChange; does
	 * nothing on an empty grid (no project).
	 */
	public void setFirstSelection() {
		if (grid.getItemCount() == 0) {
			return;
		}
		// The viewer selects by model element, so the first row's data, the project, is passed
		// rather than the GridItem.
		gridTreeViewer.setSelection(new StructuredSelection(grid.getItem(0).getData()));
	}

	/**
	 * @return the first selected row in the order shown; null when nothing is selected
	 */
	public GridItem getFirstSelectGridItem() {
		return GridUtil.getFirstSelectItem(gridTreeViewer);
	}

	/**
	 * @return the first element of a tree selection (the selected project or cost item); null when
	 *         the selection is empty or not structured
	 */
	protected Object getSelectionData(ISelection selection) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return null;
		}
		return ((IStructuredSelection) selection).getFirstElement();
	}

	/**
	 * True only when the point lies on the expand toggle of the given row in the name column; a
	 * null row or point gives false.
	 */
	protected boolean overToggle(Point mousePoint, GridItem mouseItem) {
		if (mouseItem == null || mousePoint == null) {
			return false;
		}
		GridColumn nameColumn = getNameColumn();
		DefaultCellRenderer cellRenderer = nameColumn
				.getCellRenderer();
		return cellRenderer.overToggle(mouseItem, mousePoint);
	}
    
	@Override
	public ISelection getSelection() {
		return gridTreeViewer.getSelection();
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public CostItem getFirstSelectItem() {
		// Returns the first selected row's data cast to CostItem, or null when nothing is
		// selected.
		GridItem firstSelectItem = GridUtil.getFirstSelectItem(gridTreeViewer);
		if(firstSelectItem == null){
			return null;
		}
		return (CostItem) firstSelectItem.getData();
	}

}
