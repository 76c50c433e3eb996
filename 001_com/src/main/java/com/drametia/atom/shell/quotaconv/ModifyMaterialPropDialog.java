/*
 * Shows a dialog for applying a changed material property (`property` with new `value`), such as
 * code, name, spec, unit or market price, either to a scope chosen by radio buttons or by picking
 * a similar material from a grid of project materials. `createDialogArea` stacks the
 * original-material groups, the scope radios, the material radio and the grid. Shared listeners
 * keep the bold font and the grid selection in step with whichever radio is on. `okPressed` stores
 * either the chosen button's `ApplyRange` or the chosen `Material` in `result`, which callers read
 * through `getResult`. The `appToBCP` flag is set by an optional check box shown when
 * `needCheckBCP` holds.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ModifyMaterialPropDialog extends CommonDialog {

	private Text oldPropText;
	private Text newPropText;
	protected Content content;
	private String property;
	private String value;
	private Button selectMaterialButton;
	/**
	 * Maps each supported property name to its display label. A property missing here yields null,
	 * so labels built by concatenation read "null".
	 */
	private Map<String, String> fieldNameMapping = new HashMap<String, String>();
	private GridTreeViewer gridTreeViewer;
	/**
	 * Holds an ApplyRange from a scope button, or a Material from the grid. It stays null until
	 * okPressed succeeds.
	 */
	private Object result;
	/**
	 * Scope radio buttons in creation order. okPressed takes the first one that is selected.
	 */
	protected List<Button> buttons = new ArrayList<Button>();
	private List<Material> materials;
	private boolean appToBCP = false;
	/**
	 * Read once by createRadioButtons, so set it before the dialog area is created.
	 */
	private boolean needShowUnitRange = true;
	public void setNeedShowUnitRange(boolean needShowUnitRange) {
		this.needShowUnitRange = needShowUnitRange;
	}

	/**
	 * Shared by every scope radio and the material radio. SWT fires selection events on the radio
	 * losing selection as well as the one gaining it, so this bolds the new choice and restores
	 * normal weight on the old one.
	 */
	protected SelectionAdapter adapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			Button button = (Button) e.widget;
			if(button.getSelection())
			{
				button.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
			}
			else
			{
				button.setFont(ResourceManager.getFont("宋体",10,SWT.NORMAL));
			}
		}
	};

	/**
	 * When the material radio turns on with no row selected, selects the first row so okPressed
	 * finds a material. Turning it off clears the grid selection.
	 */
	private SelectionAdapter selectItemAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			Button button = (Button) e.widget;
			Grid grid = gridTreeViewer.getGrid();
			if (button.getSelection()) {
				if (grid.getSelectionCount() < 1) {
					grid.select(0);
				}
			} else {
				grid.deselectAll();
			}
		}
	};

	/**
	 * Keeps only Material elements whose market price equals the target within 1e-7, absorbing
	 * floating-point rounding. With target 12.5, 12.50000004 is kept and 12.5001 is dropped.
	 */
	private static class PriceFilter extends ViewerFilter {

		private double price;

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			Material m = (Material) element;
			if(Math.abs(m.getMarketPrice() - price) < 0.0000001) {
				return true;
			}
			return false;
		}

		/**
		 * Double.valueOf throws NumberFormatException for non-numeric or empty text.
		 */
		public void setPrice(String priceText) {
			price = Double.valueOf(priceText);
		}

		public void setPrice(double price) {
			this.price = price;
		}
	}

	/**
	 * One shared instance, so its price is overwritten before each addFilter call.
	 */
	private PriceFilter filter = new PriceFilter();

	/**
	 * content may be null, in which case the original-material groups are skipped. property should
	 * be a key of fieldNameMapping and a field declared on Material.
	 */
	public ModifyMaterialPropDialog(Shell parentShell, Content content,
			String property, String value, List<Material> materials) {
		super(parentShell);
		this.content = content;
		this.property = property;
		this.value = value;
		this.materials = materials;
		fieldNameMapping.put("mateCode", "编码");
		fieldNameMapping.put("name", "名称");
		fieldNameMapping.put("mspec", "规格");
		fieldNameMapping.put("calcUnit", "单位");
		fieldNameMapping.put("marketPrice", "单价");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The single-column layout stacks children top to bottom in the order they are created
		// below.
		container.setLayout(new GridLayout(1, false));
		if (content != null && content.getMaterial() != null) {
			createContentGroup(container);
		}
		createRadioButtons(container);
		selectMaterialButton = new Button(container, SWT.RADIO);
		selectMaterialButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		selectMaterialButton.setText("从以下的工程材料中选择类似材料");
		boolean enablePrjMaterial = true;
		selectMaterialButton.addSelectionListener(adapter);
		selectMaterialButton.addSelectionListener(selectItemAdapter);
		// With no project materials the material radio is disabled, so the grid branch of
		// okPressed cannot be chosen from it.
		if (materials == null || materials.isEmpty()) {
			enablePrjMaterial = false;
			selectMaterialButton.setEnabled(enablePrjMaterial);
		}
		// Created after selectMaterialButton because the grid's listeners select that button.
		createGridTreeViewer(container);
		return container;
	}

	/**
	 * Adds a separator, then same-name and same-price radios, plus a check box bound to appToBCP
	 * when needCheckBCP holds. Call it after createGridTreeViewer, since the listener uses
	 * gridTreeViewer and filter.
	 */
	protected void createFilterButton(Composite container,
			boolean enablePrjMaterial) {
		Label label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 20;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		Button button = new Button(composite, SWT.RADIO);
		button.setText("相同名称");
		button.setSelection(true);
		button.setEnabled(enablePrjMaterial);
		// Only the same-name radio has a listener. Choosing the price radio deselects this one,
		// which fires this handler's else branch and applies the price filter.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				if (button.getSelection()) {
					// 重置过滤器
					gridTreeViewer.resetFilters();
				} else {
					// The target price is the content's current price, unless price itself is
					// being edited; then it is the new value.
					if (!"marketPrice".equals(property)) {
						filter.setPrice(content.getMarketPrice());
					} else {
						filter.setPrice(value);
					}
					gridTreeViewer.addFilter(filter);

				}
			}
		});
		Button priceButton = new Button(composite, SWT.RADIO);
		priceButton.setText("相同单价");
		priceButton.setEnabled(enablePrjMaterial);
		// 需要时提供同步修改半成品组成中材料的选项
		if (needCheckBCP()) {
			// Widens the row by one column so the check box sits beside the two radios.
			gridLayout.numColumns++;
			final Button bcpButton = new Button(composite, SWT.CHECK);
			bcpButton.setText("同步修改半成品组成中的材料");
			bcpButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					appToBCP = bcpButton.getSelection();
				}
			});
		}
	}

	protected void createRadioButtons(Composite container) {
		// For a property of "marketPrice", the prefix gives the new-price label used in every
		// scope button.
		String name = "新" + fieldNameMapping.get(property);
		boolean showOtherLevel = true;
		if (content != null && content.getMaterial() != null) {
			Material mate = content.getMaterial();
			// A non-system material observed by at most one object gets only the project-level
			// button, relabelled as a direct edit and preselected. Otherwise the quota button is
			// preselected, followed by the optional unit-project button and then the project
			// button.
			if (mate.getMateSrc() != MateSource.SYSMate && mate.getObserverList().size() <= 1) {
				showOtherLevel = false;
			}
		}
		if (showOtherLevel) {
			Button button = new Button(container, SWT.RADIO);
			button.setText(name + "应用到当前定额");
			button.setData(ApplyRange.QUOTA);
			button.setSelection(true);
			buttons.add(button);
			button.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
			if(this.needShowUnitRange)
			{
				Button unitButton = new Button(container, SWT.RADIO);
				unitButton.setText(name + "应用到当前单位工程");
				unitButton.setData(ApplyRange.UNITPROJECT);
				buttons.add(unitButton);
			}
		}
		Button button = new Button(container, SWT.RADIO);
		button.setText(name + "应用到当前工程");
		button.setData(ApplyRange.PROJECT);
		buttons.add(button);
		if (!showOtherLevel) {
			button.setSelection(true);
			button.setText("直接修改材料" + fieldNameMapping.get(property));
			button.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
		}
		// Every scope button gets the font adapter and a full-width layout. The material radio is
		// wired separately in createDialogArea.
		for (Button button1 : buttons) {
			button1.addSelectionListener(adapter);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			button1.setLayoutData(data);
		}
	}

	private void createGridTreeViewer(Composite container) {
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		Grid grid = gridTreeViewer.getGrid();
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		data.heightHint = 250;
		grid.setLayoutData(data);
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Column layout comes from a stored scheme file, and the data viewer registered below
		// renders Material rows.
		GridProperty gridProperty = columnPersist.readScheme("modifyMatePriceGridScheme.xml");
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// 用于展现项目材料
		MaterialDataViewer adv = new MaterialDataViewer();
		adv.setId(0L);
		generator.registDataViewer(Material.class, adv);
		gridTreeViewer.setContentProvider(new ViewContentProvider());
		generator.generateColumns();
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		// Picking a row switches the choice to the material radio. setSelection called in code
		// fires no events, so the fonts are updated here by hand.
		grid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridItem[] items = gridTreeViewer.getGrid().getSelection();
				if (items.length < 1) {
					return;
				}
				for (Button button : buttons) {
					button.setFont(ResourceManager.getFont("宋体",10,SWT.NORMAL));
					button.setSelection(false);
				}
				selectMaterialButton.setSelection(true);
				selectMaterialButton.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
			}
		});
		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				GridItem[] items = gridTreeViewer.getGrid().getSelection();
				if (items.length < 1) {
					return;
				}
				selectMaterialButton.setSelection(true);
				// Runs okPressed after the double-click event finishes. The material radio is set
				// first so okPressed takes the grid branch.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						okPressed();
					}
				});
			}
		});
		// Set last, after the content provider and columns exist.
		gridTreeViewer.setInput(materials);
	}

	/**
	 * Shows the original material's code, name, spec, unit and formatted price read-only in a
	 * four-column group. A second group then shows the old and new values of the edited property.
	 */
	private void createContentGroup(Composite container) {
		Group group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group.setText("原材料信息");
		String name = fieldNameMapping.get(property);
		Material m = content.getMaterial();
		Label label = new Label(group, SWT.NONE);
		label.setText("  编码");
		Text text = new Text(group, SWT.READ_ONLY | SWT.BORDER);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		data.widthHint = 150;
		text.setLayoutData(data);
		text.setText(StringUtil.getStringWhetherNull(m.getMateCode()));
		Label label1 = new Label(group, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label1.setText("  名称");
		Text text1 = new Text(group, SWT.READ_ONLY | SWT.BORDER);
		text1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text1.setText(StringUtil.getStringWhetherNull(m.getName()));
		Label label2 = new Label(group, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label2.setText("  规格");
		Text text2 = new Text(group, SWT.READ_ONLY | SWT.BORDER);
		text2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		text2.setText(StringUtil.getStringWhetherNull(m.getMspec()));
		Label label3 = new Label(group, SWT.NONE);
		label3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label3.setText("  单位");
		Text text3 = new Text(group, SWT.READ_ONLY | SWT.BORDER);
		text3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text3.setText(StringUtil.getStringWhetherNull(m.getCalcUnit()));
		Label label4 = new Label(group, SWT.NONE);
		label4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label4.setText("  单价");
		Text text4 = new Text(group, SWT.READ_ONLY | SWT.BORDER | SWT.RIGHT);
		text4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		text4.setText(StringUtil.formatDecimalByDef(m.getMarketPrice()));

		Group modifyGroup = new Group(container, SWT.NONE);
		modifyGroup.setLayout(new GridLayout(4, false));
		modifyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		modifyGroup.setText("修改内容");
		// Right-aligns the old and new values only when the edited property is the price.
		int flag = 0;
		if ("marketPrice".equals(this.property)) {
			flag = SWT.RIGHT;
		}

		Label label5 = new Label(modifyGroup, SWT.NONE);
		label5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label5.setText("旧" + name);

		oldPropText = new Text(modifyGroup, SWT.READ_ONLY | SWT.BORDER | flag);
		GridData data1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		data1.widthHint = 150;
		oldPropText.setLayoutData(data1);
		// oldPropText must exist before setPropText fills it.
		setPropText();

		Label label6 = new Label(modifyGroup, SWT.NONE);
		label6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label6.setText("新" + name);
		label6.setForeground(ResourceManager.getColor(0,0,255));
		newPropText = new Text(modifyGroup, SWT.READ_ONLY | SWT.BORDER | flag);
		newPropText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		newPropText.setText(StringUtil.getStringWhetherNull(value));
	}

	/**
	 * Reads the Material field whose name equals property through reflection. getDeclaredField
	 * finds only fields declared on Material itself, not inherited ones. A null value shows as
	 * empty text. On any reflective failure the stack trace is printed and the text is left unset.
	 */
	private void setPropText() {
		try {
			Field field = Material.class.getDeclaredField(property);
			field.setAccessible(true);
			Material m = content.getMaterial();
			Object value = field.get(m);
			String text = "";
			if (value != null) {
				text = String.valueOf(field.get(m));
			}
			oldPropText.setText(text);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("修改定额含量" + fieldNameMapping.get(property));
		super.configureShell(newShell);
	}

	@Override
	protected void okPressed() {
		// The scope branch leaves result unchanged if no scope button is selected.
		if (!selectMaterialButton.getSelection()) {
			for (Button button : buttons) {
				if (button.getSelection()) {
					result = button.getData();
					break;
				}
			}
		} else {
			Grid grid = gridTreeViewer.getGrid();
			GridItem[] items = grid.getSelection();
			// Keeps the dialog open until a row is chosen.
			if (items == null || items.length < 1) {
				DialogAssistant.openInfomation("请选择一条材料");
				return;
			}
			GridItem item = items[0];
			Material m = (Material) (item.getData());
			result = m;
		}
		super.okPressed();
	}

	/**
	 * Detaches the shared font adapter from every radio and empties buttons before the widgets are
	 * disposed.
	 */
	@Override
	public boolean close() {
		for (Button button : buttons) {
			button.removeSelectionListener(adapter);
		}
		selectMaterialButton.removeSelectionListener(adapter);
		buttons.clear();
		return super.close();
	}

	public Object getResult() {
		return result;
	}

	/**
	 * 检查是否需要判断材料是不是处于人机材的组成材料里
	 */
	protected boolean needCheckBCP() {
		// Applies only to contents owned by a Quota; any other case returns false.
		if (content != null && content.getOwner() instanceof Quota) {
			// 调整单价
			if ("marketPrice".equals(property)) {
				// 材料不是CB什么都不用作
				Material mate = content.getMaterial();
				if (mate == null) {
					return false;
				}
				List<IMessage> obList = mate.getObserverList();
				if (obList == null || obList.isEmpty()) {
					return false;
				}
				for (IMessage ob : obList) {
					if (ob instanceof Content) {
						Content cont = (Content) ob;
						if (cont.getOwner() instanceof Material) {
							Material ownMate = (Material) cont.getOwner();
							// 被CB材料观察
							if ("CB".equals(ownMate.getRCJType())) {
								return true;
							}
						}
					}
				}
				return false;
			} else {
				// 调整含量 要看该定额中是不是含有当前材料组成（同一个材料的父材料）的CB
				// 再判断当前材料是否被CB组成材料引用
				Quota quota = (Quota) content.getOwner();
				for (BaseItem bItem : quota.getChildren()) {
					// Skips the content being edited and any child that is not a Content.
					if (bItem == content || !(bItem instanceof Content)) {
						continue;
					}
					Content qCont = (Content) bItem;
					Material qMate = qCont.getMaterial();
					// 不是CB
					if (!"CB".equals(qMate.getRCJType()) || !qMate.hasChildren()) {
						continue;
					}
					for (BaseItem mcItem : qMate.getChildren()) {
						// 不是组成材料观察者
						if (!(mcItem instanceof Content)
								|| ((Content) mcItem).getMaterial() != content
										.getMaterial()) {
							continue;
						}
						// 是组成材料观察者
						return true;
					}
				}
				return false;
			}

		}
		return false;
	}

	/**
	 * Reflects the check box state, or the last value passed to setAppToBCP.
	 */
	public boolean isAppToBCP() {
		return appToBCP;
	}

	public void setAppToBCP(boolean appToBCP) {
		this.appToBCP = appToBCP;
	}
}
