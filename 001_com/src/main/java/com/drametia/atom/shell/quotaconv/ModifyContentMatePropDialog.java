/*
 * Lets the user choose where a changed property (code, name, spec, unit or price) of a quota
 * content's material should apply: either through a range radio button that carries an ApplyRange
 * value, or by picking an existing project material from a grid. createDialogArea builds the
 * panels in order: the original-material and old/new panels (only when the content has a
 * material), the range radios, the pick-material radio, the filter radios, and last the grid.
 * Shared listeners keep the grid selection, the radio selection and the bold fonts in step.
 * okPressed stores the chosen ApplyRange or Material in result, and the caller reads it, along
 * with isApplyToBCP, once the dialog has closed.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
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

/**
 * 修改定额含量材料的材料编码、名称、规格、单价、单位
 */
public class ModifyContentMatePropDialog extends CommonDialog {
	private Text oldPropText;
	private Text newPropText;
	/**
	 * Content whose material is being changed; it may be null, and then the info panels are
	 * skipped and the price filter does nothing.
	 */
	protected Content content;
	/**
	 * Material field name being changed; it is the key into fieldNameMapping for labels and the
	 * field read by reflection in setPropText.
	 */
	private String property;
	/**
	 * New value as text; it is shown in newPropText, and when property is marketPrice it is parsed
	 * as the price to filter by.
	 */
	private String value;
	private Button selectMaterialButton;
	/**
	 * Set only by the checkbox that createFilterButton adds when mateInBCPContent is true;
	 * otherwise it stays false.
	 */
	private boolean applyToBCP = false;
	private Map<String,String> fieldNameMapping = new HashMap<String,String>();
	private GridTreeViewer gridTreeViewer;
	/**
	 * Either the data of the selected range button or the Material picked in the grid; it stays
	 * null if the dialog is cancelled.
	 */
	private Object result;
	
	/**
	 * Range radios; okPressed takes the data of the first selected one, and a grid row click
	 * deselects all of them.
	 */
	protected List<Button> buttons = new ArrayList<Button>();
	
	/**
	 * Project materials shown in the grid; null or empty disables picking and filtering.
	 */
	private List<Material> materials;

	/**
	 * Shared by the range radios and selectMaterialButton, and removed again in close.
	 */
	protected SelectionAdapter adapter = new SelectionAdapter(){
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The selected option shows in bold.
			Button button = (Button)e.widget;
			if(button.getSelection())
				button.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
			else
				button.setFont(ResourceManager.getFont("宋体",10,SWT.NORMAL));
		}
	};
	
	/**
	 * Checking the pick-material radio makes sure a grid row is selected (the first one if none
	 * is), so okPressed finds one; unchecking clears the grid selection.
	 */
	private SelectionAdapter selectItemAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			Button button = (Button)e.widget;
			Grid grid = gridTreeViewer.getGrid();
			if(button.getSelection()){
				if(grid.getSelectionCount() < 1)
					grid.select(0);
			}else{
				grid.deselectAll();
			}
		};
	};
	
	/**
	 * 按单价过滤材料
	 */
	private static class PriceFilter extends ViewerFilter{
		private double price;
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			Material m = (Material)element;
			// Compares with a tolerance of 1e-7 because the prices are doubles; for example, 12.5
			// and 12.50000000001 both pass.
			if(Math.abs(m.getMarketPrice() - price) < 0.0000001)
				return true;
			return false;
		}
		
		/**
		 * Double.valueOf throws NumberFormatException for text that is not a number, for example
		 * an empty string.
		 */
		public void setPrice(String priceText){
			price = Double.valueOf(priceText);
		}
		
		public void setPrice(double price){
			this.price = price;
		}
	}
	
	/**
	 * One instance is reused, and it is given a new price each time the same-price radio is
	 * chosen.
	 */
	private PriceFilter filter = new PriceFilter();
	
	public ModifyContentMatePropDialog(Shell parentShell,Content content,String property,String value,List<Material> materials) {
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
		container.setLayout(new GridLayout(1, false));
		// createContentGroup and setPropText dereference the material, so these panels are built
		// only when it exists.
		if(this.content!=null && this.content.getMaterial()!=null){
			createContentGroup(container);
		}
		createRadioButtons(container);
		
		selectMaterialButton = new Button(container, SWT.RADIO);
		selectMaterialButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		selectMaterialButton.setText("从以下的工程材料中选择同名称的材料");
		
		boolean enablePrjMaterial = true;
		selectMaterialButton.addSelectionListener(adapter);
		selectMaterialButton.addSelectionListener(selectItemAdapter);
		
		// With no project materials, both the pick radio and the two filter radios are disabled.
		if(materials==null || materials.isEmpty()){
			enablePrjMaterial = false;
			selectMaterialButton.setEnabled(enablePrjMaterial );
		}
		
		createFilterButton(container, enablePrjMaterial );
		
		createGridTreeViewer(container);
		return container;
	}
	
	/**
	 * The grid listeners read gridTreeViewer only when an event arrives, so building these buttons
	 * before the grid is fine.
	 */
	protected void createFilterButton(Composite container,boolean enablePrjMaterial){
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
		// Only the first radio has a listener: choosing the second one deselects it, so this
		// listener also runs with getSelection false and applies the price filter.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.widget;
				if(button.getSelection()){
					gridTreeViewer.resetFilters();
				}else{
					// The price is the content's current market price, unless the price itself is
					// the property being changed, in which case the new value is used.
					if(!"marketPrice".equals(property)){
						if(content==null) return;
						filter.setPrice(content.getMarketPrice());
					}
					else//新单价
						filter.setPrice(value);
					gridTreeViewer.addFilter(filter);
				}
			}
		});
		
		Button button1 = new Button(composite, SWT.RADIO);
		button1.setText("相同单价");
		button1.setEnabled(enablePrjMaterial);
		
		// The checkbox appears only when some semi-finished material in the same quota contains
		// this material; the extra column keeps it on the same row (2 becomes 3 columns).
		if(mateInBCPContent()){
			gridLayout.numColumns ++;
			final Button btn = new Button(composite, SWT.CHECK);
			btn.setText("同步修改半成品组成中的材料");
			btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					applyToBCP = btn.getSelection();
				}
			});
		}
	}

	/**
	 * Adds one preselected, bold radio that applies the new value to the current quota
	 * (ApplyRange.QUOTA), then gives every button in the list the font listener and a fill layout.
	 */
	protected void createRadioButtons(Composite container){
		String name = "新"+this.fieldNameMapping.get(property);
		Button button = new Button(container, SWT.RADIO);
		button.setText(name+"应用到当前定额");
		button.setData(ApplyRange.QUOTA);
		button.setSelection(true);
		buttons.add(button);
		button.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
		for(Button button1 : buttons){
			button1.addSelectionListener(adapter);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			button1.setLayoutData(data);
		}
	}
	
	/**
	 * 创建选择材料列表
	 */
	private void createGridTreeViewer(Composite container){
		// SWT.SINGLE allows one selected row, which is what okPressed expects when it reads
		// items[0].
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
		Grid grid = gridTreeViewer.getGrid();
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		data.heightHint = 250;
		grid.setLayoutData(data);
		
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// The column layout comes from the saved scheme file, and Material rows are rendered by
		// MaterialDataViewer.
		GridProperty gridProperty = columnPersist.readScheme("projectMaterialGridScheme.xml");

		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		MaterialDataViewer adv = new MaterialDataViewer();
		adv.setId(0l);
		generator.registDataViewer(Material.class, adv);
		gridTreeViewer.setContentProvider(new ViewContentProvider());
		generator.generateColumns();
		
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		
		// Clicking a row switches the choice to picking a material; setSelection sends no
		// selection events, so the fonts are set by hand here.
		grid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridItem[] items = gridTreeViewer.getGrid().getSelection();
				if(items.length < 1)
					return;
				for(Button button : buttons){
					button.setFont(ResourceManager.getFont("宋体",10,SWT.NORMAL));
					button.setSelection(false);
				}
				selectMaterialButton.setSelection(true);
				selectMaterialButton.setFont(ResourceManager.getFont("宋体",10,SWT.BOLD));
			}
		});
		
		// A double-click selects the pick radio and confirms; asyncExec runs okPressed after the
		// event has been handled, and okPressed takes the Material branch.
		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				GridItem[] items = gridTreeViewer.getGrid().getSelection();
				if(items.length < 1)
					return;
				
				selectMaterialButton.setSelection(true);
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						okPressed();
					}
				});
			}
		});
		
		gridTreeViewer.setInput(this.materials);
	}
	
	/**
	 * 创建原材料信息面板
	 */
	private void createContentGroup(Composite container){
		Group group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group.setText("原材料信息");
		
		String name = this.fieldNameMapping.get(property);

		Material m = content.getMaterial();
		
		Label label = new Label(group, SWT.NONE);
		label.setText("  编码");
		Text text = new Text(group, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		data.widthHint = 150;
		text.setLayoutData(data);
		text.setText(StringUtil.getStringWhetherNull(m.getMateCode()));
		
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("  名称");
		text = new Text(group, SWT.BORDER | SWT.READ_ONLY );
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.setText(StringUtil.getStringWhetherNull(m.getName()));
		
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("  规格");
		text = new Text(group, SWT.BORDER | SWT.READ_ONLY );
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		text.setText(StringUtil.getStringWhetherNull(m.getMspec()));
		
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("  单位");
		text = new Text(group, SWT.BORDER | SWT.READ_ONLY );
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.setText(StringUtil.getStringWhetherNull(m.getCalcUnit()));
		
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("  单价");
		text = new Text(group, SWT.BORDER | SWT.RIGHT| SWT.READ_ONLY );
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The price is formatted with the default decimal format rather than printed raw.
		text.setText(StringUtil.formatDecimalByDef(m.getMarketPrice()));
		
		Group modifyGroup = new Group(container, SWT.NONE);
		modifyGroup.setLayout(new GridLayout(4, false));
		modifyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		modifyGroup.setText("修改内容");
		
		int flag = 0;
		if("marketPrice".equals(property)){
			flag = SWT.RIGHT;
		}
		label = new Label(modifyGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("旧"+name);
		oldPropText = new Text(modifyGroup, SWT.BORDER | SWT.READ_ONLY | flag);
		data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		data.widthHint = 150;
		oldPropText.setLayoutData(data);
		setPropText();
		
		label = new Label(modifyGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("新"+name);
		label.setForeground(ResourceManager.getColor(0,0,255));
		newPropText = new Text(modifyGroup, SWT.BORDER | SWT.READ_ONLY | flag);
		newPropText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		newPropText.setText(StringUtil.getStringWhetherNull(value));
	}
	
	/**
	 * 设置原属性值
	 */
	private void setPropText(){
		try {
			Field field = Material.class.getDeclaredField(property);
			field.setAccessible(true);
			Material m = content.getMaterial();
			Object value = field.get(m);
			String text = "";
			if(value!=null) text = String.valueOf(field.get(m));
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
		newShell.setText("修改定额含量"+this.fieldNameMapping.get(this.property));
		super.configureShell(newShell);
	}

	@Override
	protected void okPressed() {
		if(!selectMaterialButton.getSelection()){
			for(Button button : buttons){
				if(button.getSelection()){
					this.result = button.getData();
					break;
				}
			}
		}else{
			Grid grid = gridTreeViewer.getGrid();
			GridItem[] items = grid.getSelection();
			if(items==null || items.length<1){
				DialogAssistant.openInfomation("请选择一条材料");
				return;
			}
			GridItem item = items[0];
			Material m = (Material)item.getData();
			this.result = m;
		}
		super.okPressed();
	}

	

	@Override
	public boolean close() {
		for(Button button : this.buttons){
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
	 * Tells the caller whether the change should also reach the copies of the material inside
	 * semi-finished compositions.
	 */
	public boolean isApplyToBCP() {
		return applyToBCP;
	}
	

	/**
	 * 1) 判断当前内容的所属对象为定额
	 * 2) 判断父级有CB类型且含组成的其他内容
	 * 3) 判断该组成中有当前定额含量的材料
	 */
	private boolean mateInBCPContent(){
		// Returns true only when the content belongs to a Quota, another content there has a "CB"
		// material with children, and one of those children is a Content holding this same
		// Material instance (compared with ==). For example, content A with material M and content
		// B whose CB material lists a content using M gives true.
		if(content==null || !(content.getOwner() instanceof Quota))
			return false;
		
		Quota quota = (Quota)content.getOwner();
		Content qCont = null;
		Material qMate = null;
		for(BaseItem bItem : quota.getChildren()){
			if(bItem==content || !(bItem instanceof Content)) continue;
			qCont = (Content)bItem;
			qMate = qCont.getMaterial();
			if(qMate==null || !"CB".equals(qMate.getRCJType()) || !qMate.hasChildren())
				continue;
			for(BaseItem mcItem : qMate.getChildren()){
				if(!(mcItem instanceof Content))
					continue;
				if(((Content)mcItem).getMaterial()==content.getMaterial())
					return true;
			}
		}
		return false;
	}
}
