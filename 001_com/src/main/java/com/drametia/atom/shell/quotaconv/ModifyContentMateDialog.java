/*
 * Dialog for changing the material of one content item. It shows the material's current code,
 * name, spec, unit, price and type next to editable new values, and fills in the edited field from
 * the value passed in. When the materials list is non-empty, it also shows a grid of those
 * materials, with name or price filters, so the user can pick one instead. On OK, the dialog
 * either stores the chosen grid row for the caller to read through getSelectedMaterial, or
 * validates the new values and passes a MaterialModifyInfo to ModifyContentHandler. The
 * constructor computes hasSameMateInBCP, which adds a checkbox row and extra dialog height.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ModifyContentMateDialog extends CommonDialog
{
	// The content being edited; material (next field) is that content's material, captured once in
	// the constructor and used as the "old" values throughout.
	private Content content;
	private Material material;
	// Only "name", "mspec" and "calcUnit" are handled by setFieldValue2Control; any other value
	// leaves the new name, spec and unit fields empty.
	private String fieldName;
	private String fieldValue;
	// Passed unchanged to ModifyContentHandler.modifyMateProp when the edit is applied.
	private BaseItem currentItem;//测算对象
	// May be null; when null or empty, the selection radios, filters and grid are not built at
	// all.
	private List<Material> materials;
	
	// Set only by replaceMaterial and reset to null by applyMaterialModify, so after OK a non-null
	// value means the user picked a grid row.
	private Material selectedMaterial;
	
	
	private Text txtOldMateCode;
	private Text txtOldName;
	private Text txtOldSpec;
	private Text txtOldUnit;
	private Text txtOldMarketPricec;
	private Text txtOldRCJType;
	private Text txtNewMateCode;
	private Text txtNewName;
	private Text txtNewSpec;
	private Text txtNewUnit;
	private Text txtNewMarketPrice;
	private Combo cmbNewRCJType;
	private Button btnAddMate;
	private Button btnSelectMate;
	private Button btnApplyToBcp;
	// Mirrors the checkbox state; it only takes effect when hasSameMateInBCP is also true.
	private boolean appToBCP = false;
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	// Computed once in the constructor; it decides whether the checkbox row is built and adds 30
	// pixels to the initial height.
	private boolean hasSameMateInBCP;
	private Button autoCodeButton;
	
	// Throws IllegalArgumentException if content, fieldName, value or currentItem is null;
	// materials alone may be null.
	public ModifyContentMateDialog(Shell parentShell, Content content, String fieldName, String value, BaseItem currentItem, List<Material> materials) {
		super(parentShell);
		if(content == null || fieldName == null || value == null || currentItem == null) {
			throw new IllegalArgumentException("参数不能为null");
		}
		this.content = content;
		this.material = content.getMaterial();
		this.fieldName = fieldName;
		this.fieldValue = value;
		this.currentItem = currentItem;
		this.materials = materials;
		// Computed here, before any controls exist, because both createDialogArea and
		// getInitialSize read it.
		hasSameMateInBCP = mateInBCPContent();
	}

	// Returns true whenever the list has any entry; no names are compared here. The result gates
	// the grid section, the OK branch and the dialog height.
	private boolean hasSameNameMate() {
		
		if(materials == null || materials.isEmpty()) {
			return false;
		}
		
		return true;
	}

	// Walks the sibling contents under the owning Quota. For each sibling whose material has RCJ
	// type "CB" and children, it looks for a child Content whose material is this same instance.
	// Example: siblings A (this) and B, where B's "CB" material has a child content pointing at
	// A's material, gives true. Any owner that is not a Quota gives false.
	private boolean mateInBCPContent() {
		if(content == null) return false;
		if(content.getOwner() instanceof Quota) {
			
			Quota quota = (Quota)content.getOwner();
			for(BaseItem bItem : quota.getChildren()) {
				if(bItem == content) continue;
				if(bItem instanceof Content) {
					Content qCont = (Content)bItem;
					Material qMate = qCont.getMaterial();
					
					if("CB".equals(qMate.getRCJType())
							&& qMate.hasChildren()) {
						
						for(BaseItem mcItem : qMate.getChildren()) {
							if(mcItem instanceof Content) {
								Content mcCont = (Content)mcItem;
								// Identity comparison: an equal but distinct Material object does
								// not count.
								if(mcCont.getMaterial() == this.material) {
									return true;
								}
							}
						}
						
					}
				}
			}
		}
		
		return false;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		// The material group is built first; the grid section follows only when materials exist,
		// so code that touches btnSelectMate, grid or gridTreeViewer must allow for them being
		// absent.
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		createMaterialInfoGroup(composite); //材料信息
		
		if(hasSameNameMate()) {
			createOperateButtons(composite);//操作项
			createSeparatorLabel(composite);
			createFilterButton(composite);
			createGridTreeViewer(composite);
		}
		
		return composite;
		
	}

	private void createMaterialInfoGroup(Composite parent) {
		
		// One slot per editable control; each build*Row call fills its own index from 0 to 5,
		// which fixes the tab order as code, name, spec, unit, price, type.
		Control[] tabControls = new Control[6];
		
		Group group = new Group(parent, SWT.NONE);
		group.setText("材料信息");
		// Each row adds exactly five cells: old label, old field, new label, new field, and a
		// trailing asterisk or empty label. Any added row must keep that count or the later rows
		// shift.
		group.setLayout(new GridLayout(5, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		buildMateCodeRow(tabControls, group); //编码
		buildNameRow(tabControls, group); //名称
		buildSpecRow(tabControls, group); //规格
		buildUnitRow(tabControls, group); //单位
		buildMarketPriceRow(tabControls, group); //单价
		buildRCJTypeRow(tabControls, group); //类型
		
		// Three empty labels move the checkbox into the fourth column, and the final empty label
		// fills the fifth.
		if(hasSameMateInBCP) {
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE);
			
			btnApplyToBcp = new Button(group, SWT.CHECK);
			String mateName = material.getName() == null? "材料":material.getName();
			btnApplyToBcp.setText("同步修改半成品含量中的" + mateName);
			btnApplyToBcp.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					appToBCP = btnApplyToBcp.getSelection();
				}
			});
			
			new Label(group, SWT.NONE);
		}
		
		txtNewMateCode.setFocus();
		
		group.setTabList(tabControls);
		
		// Order matters here. The old values must be in their fields before setFieldValue2Control
		// copies them and looks up the old type text. Listeners are added last, so the prefill
		// setText calls do not trigger them.
		setOldInfo2Control();
		
		setFieldValue2Control();
		
		addTextListener();
	}

	private void buildRCJTypeRow(Control[] tabControls, Group group) {
		Label lblOldRCJType = new Label(group, SWT.NONE);
		lblOldRCJType.setText("原类型");
		
		txtOldRCJType = new Text(group, SWT.BORDER);
		txtOldRCJType.setEditable(false);
		txtOldRCJType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblNewRCJType = new Label(group, SWT.NONE);
		lblNewRCJType.setText("新类型");
		lblNewRCJType.setForeground(ColorUtils.COLOR_BLUE);
		
		// Read-only, so the type can only be one of the texts added by buildCmbNewRCJType.
		cmbNewRCJType = new Combo(group, SWT.READ_ONLY);
		cmbNewRCJType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Slot 5 is the last tab stop.
		tabControls[5] = cmbNewRCJType;
		
		new Label(group ,SWT.NONE);
	}

	private void buildMarketPriceRow(Control[] tabControls, Group group) {
		Label lblOldMarketPrice = new Label(group, SWT.NONE);
		lblOldMarketPrice.setText("原单价");
		
		// SWT.RIGHT right-aligns the numeric text.
		txtOldMarketPricec = new Text(group, SWT.BORDER | SWT.RIGHT);
		txtOldMarketPricec.setEditable(false);
		txtOldMarketPricec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblNewMarketPrice = new Label(group, SWT.NONE);
		lblNewMarketPrice.setText("新单价");
		lblNewMarketPrice.setForeground(ColorUtils.COLOR_BLUE);
		
		txtNewMarketPrice = new Text(group, SWT.BORDER | SWT.RIGHT);
		txtNewMarketPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[4] = txtNewMarketPrice;
		new Label(group ,SWT.NONE);
	}

	private void buildUnitRow(Control[] tabControls, Group group) {
		Label lblOldUnit = new Label(group, SWT.NONE);
		lblOldUnit.setText("原单位");
		
		txtOldUnit = new Text(group, SWT.BORDER);
		txtOldUnit.setEditable(false);
		txtOldUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblNewUnit = new Label(group, SWT.NONE);
		lblNewUnit.setText("新单位");
		lblNewUnit.setForeground(ColorUtils.COLOR_BLUE);
		
		txtNewUnit = new Text(group, SWT.BORDER);
		txtNewUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[3] = txtNewUnit;
		new Label(group, SWT.NONE);
	}

	private void buildSpecRow(Control[] tabControls, Group group) {
		Label lblOldSpec = new Label(group, SWT.NONE);
		lblOldSpec.setText("原规格");
		
		txtOldSpec = new Text(group, SWT.BORDER);
		txtOldSpec.setEditable(false);
		txtOldSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblNewSpec = new Label(group, SWT.NONE);
		lblNewSpec.setText("新规格");
		lblNewSpec.setForeground(ColorUtils.COLOR_BLUE);
		
		txtNewSpec = new Text(group,SWT.BORDER);
		txtNewSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[2] = txtNewSpec;
		
		new Label(group, SWT.NONE);
	}

	private void buildNameRow(Control[] tabControls, Group group) {
		Label lblOldName = new Label(group, SWT.NONE);
		lblOldName.setText("原名称");
		
		txtOldName = new Text(group, SWT.BORDER);
		txtOldName.setEditable(false);
		txtOldName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblNewName = new Label(group, SWT.NONE);
		lblNewName.setText("新名称");
		lblNewName.setForeground(ColorUtils.COLOR_BLUE);
		
		txtNewName = new Text(group, SWT.BORDER);
		txtNewName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[1] = txtNewName;
		
		Label lblNameRemind = new Label(group, SWT.NONE);
		// The red asterisk marks name as required; validateNotNull rejects an empty name.
		lblNameRemind.setText("*");
		lblNameRemind.setForeground(ResourceManager.getColor(255, 0, 0));
	}

	private void buildMateCodeRow(Control[] tabControls, Group group) {
		//材料编码
		Label lblOldMateCode = new Label(group, SWT.NONE);
		lblOldMateCode.setText("原编码");
		
		txtOldMateCode = new Text(group, SWT.BORDER);
		txtOldMateCode.setEditable(false);
		GridData gdOldMateCode = new GridData(GridData.FILL_HORIZONTAL);
		// Both code fields get this minimum width, and every row shares the group's columns, so it
		// sets the width of the value columns for all rows.
		gdOldMateCode.minimumWidth = 209;
		txtOldMateCode.setLayoutData(gdOldMateCode);
		
		Label lblNewMateCode = new Label(group, SWT.NONE);
		lblNewMateCode.setText("新编码");
		lblNewMateCode.setForeground(ColorUtils.COLOR_BLUE);
		
		txtNewMateCode = new Text(group, SWT.BORDER);
		GridData gdNewMateCode = new GridData(GridData.FILL_HORIZONTAL);
		gdNewMateCode.minimumWidth = 209;
		txtNewMateCode.setLayoutData(gdNewMateCode);
		tabControls[0] = txtNewMateCode;
		
		Label lblMateCodeRemind = new Label(group, SWT.NONE);
		lblMateCodeRemind.setText("*");
		lblMateCodeRemind.setForeground(ResourceManager.getColor(255, 0, 0));
	}
	
	private void addTextListener() {
		
		// When the trimmed unit is exactly "%", price and type are reset to the old values and
		// disabled. Any other unit re-enables them but does not restore what was typed before.
		txtNewUnit.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.widget;
				if("%".equals(text.getText().trim())) {
					txtNewMarketPrice.setText(getValue(txtOldMarketPricec.getText()));
					cmbNewRCJType.setText(getValue(txtOldRCJType.getText()));
					
					txtNewMarketPrice.setEnabled(false);
					cmbNewRCJType.setEnabled(false);
				} else {
					txtNewMarketPrice.setEnabled(true);
					cmbNewRCJType.setEnabled(true);
				}
				
			}
		});
		
		// Enter selects the whole price text, so the next typing replaces it; every key is then
		// passed to EventUtil.inputDigit.
		txtNewMarketPrice.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				if(c == '\r'){
					txtNewMarketPrice.selectAll();
					txtNewMarketPrice.setFocus();
				}
				
				EventUtil.inputDigit(e);
			}
		});
	}

	// getValue turns null into "". The type is shown as its display text, which is the same text
	// buildCmbNewRCJType uses as its lookup key.
	private void setOldInfo2Control() {
		txtOldMateCode.setText(getValue(material.getMateCode()));
		txtOldName.setText(getValue(material.getName()));
		txtOldSpec.setText(getValue(material.getMspec()));
		txtOldUnit.setText(getValue(material.getCalcUnit()));
		txtOldMarketPricec.setText(getValue(String.valueOf(material.getMarketPrice())));
		txtOldRCJType.setText(getValue(MaterialTypeUtil.getTypeText(material.getRCJType())));
	}

	// The passed fieldValue replaces only the field named by fieldName; the other two fields copy
	// the old values. The price is always copied from the old price.
	private void setFieldValue2Control() {
		
		if(fieldName.equals("name")){
			txtNewName.setText(fieldValue);
			txtNewSpec.setText(txtOldSpec.getText());
			txtNewUnit.setText(txtOldUnit.getText());
		} else if(fieldName.equals("mspec")) {
			txtNewName.setText(txtOldName.getText());
			txtNewSpec.setText(fieldValue);
			txtNewUnit.setText(txtOldUnit.getText());
		} else if(fieldName.equals("calcUnit")) {
			txtNewName.setText(txtOldName.getText());
			txtNewSpec.setText(txtOldSpec.getText());
			txtNewUnit.setText(fieldValue);
		}
		
		txtNewMarketPrice.setText(txtOldMarketPricec.getText());
		
		// Must run after setOldInfo2Control, because it selects the entry that matches
		// txtOldRCJType's text.
		buildCmbNewRCJType();
		
		// With auto-recoding on, the new code is generated; otherwise the current code is kept.
		if(isAutoRecodeBCMate()) {
			autoCodeMate();
		} else {
			txtNewMateCode.setText(material.getMateCode());
		}
		
	}
	
	// Generates a code only when the material's root is a Project; otherwise the code field is
	// left as it was.
	private void autoCodeMate() {
		IBaseItem root = material.getRoot();
		if(root instanceof Project) {
			Project project = (Project)root;
			String mateCode = MateCodeUtil.getExtraMateCode(project);
			txtNewMateCode.setText(mateCode);
		}
	}

	// Items are added in RCJ_TYPE order, and each display text is mapped to its index. Example: if
	// the old type's text is the third entry, select(2) is called. This relies on the old type's
	// text being one of the listed texts.
	private void buildCmbNewRCJType() {
		String[] rcjType = MaterialTypeUtil.RCJ_TYPE;
		Map<String, Integer> rcjTypeMapping =  new HashMap<String, Integer>();
		for (int index = 0; index < rcjType.length; index++) {
			String type = MaterialTypeUtil.getTypeText(rcjType[index]);
			cmbNewRCJType.add(type);
			rcjTypeMapping.put(type, index);
		}
		cmbNewRCJType.select(rcjTypeMapping.get(txtOldRCJType.getText()));
	}

	private String getValue(String value) {
		return value != null ? value : "";
	}

	private void createSeparatorLabel(Composite parent) {
		Label lblSeparator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		lblSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	// Both radios share one composite, so SWT keeps them mutually exclusive. The selected one is
	// shown in bold.
	private void createOperateButtons(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnAddMate = new Button(composite, SWT.RADIO);
		btnAddMate.setText("补充新材料");
		btnAddMate.setSelection(true);
		btnAddMate.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		btnAddMate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnAddMate.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.widget;
				if(button.getSelection()) {
					button.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
				} else {
					button.setFont(ResourceManager.getFont("宋体", 10, SWT.NORMAL));
				}
			}
		});
		
		btnSelectMate = new Button(composite, SWT.RADIO);
		btnSelectMate.setText("从以下工程材料中选择名称相同的材料");
		btnSelectMate.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnSelectMate.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.widget;
				if(button.getSelection()) {
					button.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
					// Selecting the pick-from-list option selects the first row if none is
					// selected, so OK has a row to use. Switching back clears the grid selection.
					if(grid.getSelectionCount() < 1) {
						grid.select(0);
					}
				} else {
					button.setFont(ResourceManager.getFont("宋体", 10, SWT.NORMAL));
					grid.deselectAll();
				}
			}
		});
	}
	
	// One PriceFilter instance is shared by both radios. "Same name" clears all filters and shows
	// the whole list. "Same price" filters to the content's market price. Both radios switch the
	// operate radios into select mode.
	private void createFilterButton(Composite parent) {
		
		PriceFilter priceFilter = new PriceFilter();
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2, false);
		glComposite.horizontalSpacing = 20;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button btnSameName = new Button(composite, SWT.RADIO);
		btnSameName.setText("相同名称");
		btnSameName.setSelection(true);
		btnSameName.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.widget;
				if(button.getSelection()) {
					gridTreeViewer.resetFilters();
					setOperateButtonStatus();
				}
			}
		});
		
		Button btnSamePrice = new Button(composite, SWT.RADIO);
		btnSamePrice.setText("相同单价");
		btnSamePrice.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.widget;
				if(button.getSelection()) {
					setOperateButtonStatus();
					// The price comes from content.getMarketPrice(), not from the material; the
					// price is set before the filter is added so the refresh uses it.
					priceFilter.setPrice(content.getMarketPrice());
					gridTreeViewer.addFilter(priceFilter);
				}
				
			}
		});
	}
	
	// SWT.SINGLE allows at most one selected row, which matches replaceMaterial's check for
	// exactly one. Column layout is read from the saved scheme file, and Material rows are
	// rendered through MaterialDataViewer.
	private void createGridTreeViewer(Composite parent) {
		
		gridTreeViewer = new GridTreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		grid = gridTreeViewer.getGrid();
		
		ColumnPropertyPersistent columnPropPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPropPersist.readScheme("projectMaterialGridScheme.xml");
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		MaterialDataViewer materialDataViewer = new MaterialDataViewer();
		materialDataViewer.setId(0L);
		columnGenerator.registDataViewer(Material.class, materialDataViewer);
		columnGenerator.generateColumns();
		
		gridTreeViewer.setContentProvider(new ViewContentProvider());
		gridTreeViewer.setInput(materials);
		
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		
		// Choosing any row switches the radios to pick-from-list mode.
		grid.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(grid.getSelectionCount() > 0) {
					setOperateButtonStatus();
				}
			}
		});
		
		// A double-click picks the row and closes the dialog at once, without running the modify
		// validation.
		grid.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				replaceMaterial();
			}
		});
		
	}
	
	// setSelection called from code does not fire selection events, so the fonts the radio
	// listeners would set are applied here directly.
	private void setOperateButtonStatus() {
		btnAddMate.setSelection(false);
		btnAddMate.setFont(ResourceManager.getFont("宋体", 10, SWT.NORMAL));
		
		btnSelectMate.setSelection(true);
		btnSelectMate.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		//创建自动重编码复选按钮
		GridLayout glParent = (GridLayout)parent.getLayout();
		glParent.makeColumnsEqualWidth = false;
		glParent.marginWidth = 7;
		glParent.marginHeight = 0;
		glParent.marginTop = 5;
		glParent.marginBottom = 10;
		glParent.horizontalSpacing = 13;
		createAutoCodeButton(parent, glParent);
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);		
	}
	
	private void createAutoCodeButton(Composite parent, GridLayout glParent) {
		autoCodeButton = new HButton(parent, SWT.CHECK);
		autoCodeButton.setText("自动重编码补充材料");
		glParent.numColumns ++;
		autoCodeButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The checkbox starts from the global CostItemUtil setting, the same one that decided the
		// initial code.
		autoCodeButton.setSelection(isAutoRecodeBCMate());
		autoCodeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.widget;
				changeMaterialCode(button.getSelection());
			}
		});
	}

	private boolean isAutoRecodeBCMate() {
		return CostItemUtil.isAutoBCMateCode();
	}

	// In pick-from-list mode the selected row replaces the material; otherwise the typed values
	// are applied. btnSelectMate is null when the grid section was not built. The dialog closes
	// only if the chosen path calls super.okPressed.
	@Override
	protected void okPressed() {
		
		if(hasSameNameMate()){
			
			if(this.btnSelectMate != null
					&& this.btnSelectMate.getSelection()) {
				
				replaceMaterial();
				
			} else {
				applyMaterialModify();
			}
		} else {
			applyMaterialModify();
		}
		
	}

	// Reads the trimmed fields and turns the combo's display text into a type code, which
	// rectifyNewRcjType may change. A null result means the user declined, and the dialog stays
	// open. After validation, the values go to the handler with range QUOTA, and the BCP flag is
	// true only when the checkbox row exists and is checked. selectedMaterial is cleared before
	// closing.
	private void applyMaterialModify() {
		String newMateCode = txtNewMateCode.getText().trim();
		String newName = txtNewName.getText().trim();
		String newSpec = txtNewSpec.getText().trim();
		String newUnit = txtNewUnit.getText().trim();
		String newMarketPrice = txtNewMarketPrice.getText().trim();
		String newRCJType = MaterialTypeUtil.getRCJType(cmbNewRCJType.getText().trim());
		
		newRCJType = rectifyNewRcjType(newMarketPrice, newRCJType);
		
		if(newRCJType == null) return;
		
		if(validate(newMateCode, newName, newSpec, newUnit, newMarketPrice, newRCJType)) {
			MaterialModifyInfo modifyInfo = new MaterialModifyInfo();
			
			modifyInfo.modifyCode(newMateCode);
			// Each property key is paired with the matching new value: name, spec, unit, price,
			// then type code.
			modifyInfo.property("mc", newName);
			modifyInfo.property("gg", newSpec);
			modifyInfo.property("dw", newUnit);
			modifyInfo.property("jg", newMarketPrice);
			modifyInfo.property("rcj", newRCJType);
			//默认情况下修改材料名称、规格、单位只对当前测算有效
			modifyInfo.range(ApplyRange.QUOTA);
			
			if(modifyInfo != null) {
				ModifyContentHandler handler = new ModifyContentHandler();
				handler.modifyMateProp(this.currentItem, this.material, null,
						 modifyInfo, hasSameMateInBCP && appToBCP);
			}
			
			selectedMaterial = null;
			super.okPressed();
			
		}
	}

	// For type "CB" with a price text different from the old text, the user is asked to confirm.
	// Answer index 0 turns the type into "CS"; any other answer returns null and cancels. The
	// comparison is on text, so old "10" and new "10.0" count as different and trigger the
	// question.
	private String rectifyNewRcjType(String newMarketPrice, String newRCJType) {
		if("CB".equals(
				MaterialTypeUtil.getRCJType(newRCJType))
				&& !txtOldMarketPricec.getText().equals(newMarketPrice)) {
			if(DialogAssistant.openQuestion("半成品材料修改价格将会将材料类型转为商品砼，是否继续？") == 0) {
				return "CS";
			}
			return null;
		}
		
		return newRCJType;
	}

	// Requires exactly one selected row. It stores that row's data as the chosen Material and
	// closes with OK, without building any modify info.
	private void replaceMaterial() {
		if(grid.getSelectionCount() != 1) {
			DialogAssistant.openInfomation("请选择一条材料");
			return;
		}
		GridItem gridItem = grid.getSelection()[0];
		selectedMaterial = (Material)gridItem.getData();
		super.okPressed();
	}
	
	// The checks short-circuit in this order; each shows its own message, and the first failure
	// stops the rest.
	private boolean validate(String mateCode, String name, String spec, String unit, String marketPrice, String RCJType) {
		if(validateNotNull(mateCode, name)
				&& validateMateCodeLegal(mateCode)
				&& validateMateCodeNotExist(mateCode)
				&& validateModify(name, spec, unit, marketPrice, RCJType)) {
			return true;
		}
		return false;
	}

	// With both code and name empty, one dialog shows both messages on two lines.
	private boolean validateNotNull(String mateCode, String name) {
		StringBuffer message = new StringBuffer();
		if(mateCode.equals("")) {
			message.append("材料编码不能为空！");
		}
		if(name.equals("")) {
			if(message.length()>0) {
				message.append("\n");
			}
			message.append("材料名称不能为空！");
		}
		if(message.length()>0) {
			DialogAssistant.openInfomation(message.toString());
			return false;
		}
		return true;
	}
	
	private boolean validateMateCodeLegal(String mateCode) {
		// One or more ASCII letters or digits: "A01" passes, while "A-01" and "" fail.
		if(!mateCode.matches("[\\dA-Za-z]+")){
			DialogAssistant.openInfomation("材料编码无效，只能输入数字和字母！");
			return false;
		}
		return true;
	}
	
	// A code equal to the material's current code passes without any lookup. Any other code must
	// be absent from both the material service and the project's material list.
	private boolean validateMateCodeNotExist(String mateCode) {
		
		if(StringUtil.sameStr(mateCode, material.getMateCode())) {
			return true;
		}
		 
		if(existInDB(mateCode) || existInMateList(mateCode)) {
			DialogAssistant.openInfomation("编号为【" + mateCode + "】的材料已经存在，请修改【新编码】！");
			return false;
		}
		
		return true;
	}
	
	private boolean existInDB(String mateCode) {
		//不能跟数据库中的存在的材料编码一样
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		// Any non-empty result means the code is already taken.
		List<MaterialDataModel> lstSysMates = materialService.queryMaterialsByMateCode(mateCode, MateDestUtil.current('S'));
		if(lstSysMates != null && !lstSysMates.isEmpty()) {
			return true;
		}
		
		return false;
	}
	
	// Only a Project root is searched, among its material list's Material items; any other root
	// returns false. The loop variable hides the material field.
	private boolean existInMateList(String mateCode) {
		
		BaseItem baseItem = (BaseItem)material.getRoot();
		if(baseItem instanceof Project) {
			Project project = (Project)baseItem;
			MaterialList mateList = project.getMaterialList();
			Class[] queryType = {Material.class};
			List<BaseItem> baseItems = mateList.getChildItemByClass(queryType, queryType);
			if(baseItems != null) {
				for(BaseItem item : baseItems) {
					Material material = (Material)item;
					if(material.getMateCode().equals(mateCode)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// The price must parse as a double first. The edit is rejected as unchanged only when name,
	// spec and unit match the old texts, the price is numerically equal to the old one, and the
	// type text matches. Example: old price "12.5" with new "12.50" and nothing else changed is
	// rejected.
	private boolean validateModify(String name, String spec, String unit, String marketPrice, String RCJType){
		
		if(!NumberUtil.isDouble(txtNewMarketPrice.getText().trim())){
			DialogAssistant.openInfomation("输入的【单价】不合法，请重新输入！");
			return false;
		}else if(StringUtil.sameStr(txtOldName.getText(), name)
				&& StringUtil.sameStr(txtOldSpec.getText(), spec)
				&& StringUtil.sameStr(txtOldUnit.getText(), unit)
				&& isPriceModify(marketPrice)
				&& StringUtil.sameStr(cmbNewRCJType.getText(), MaterialTypeUtil.getTypeText(RCJType))
				){
			DialogAssistant.openInfomation("材料名称、规格、单位、单价、类型未被修改！");
			return false;
		}
		
		return true;
	}
	
	// Returns true when the old and new prices are numerically the same according to
	// NumberUtil.sameDouble; both texts are parsed with Double.valueOf.
	private boolean isPriceModify(String marketPrice) {
		return NumberUtil.sameDouble(Double.valueOf(txtOldMarketPricec.getText()), Double.valueOf(marketPrice));
	}
	
	public Material getSelectedMaterial() {
		return selectedMaterial;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("修改材料");
	}
	
	@Override
	protected Point getInitialSize() {
		// Width is always 550; height is 600 with the grid section or 280 without, plus 30 for the
		// checkbox row. Example: a non-empty list with the checkbox row gives 550 by 630.
		int size = hasSameMateInBCP ? 30 : 0;
		if(hasSameNameMate()){
			return new Point(550, 600 + size);
		}
		return new Point(550, 280 + size);
	}
	
	// Keeps only materials whose market price is within 1e-7 of the price set through setPrice.
	private static class PriceFilter extends ViewerFilter{

		private double price;
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			Material material = (Material)element;
			if(Math.abs(material.getMarketPrice() - price) < 0.0000001D) {
				return true;
			}
			return false;
		}

		public void setPrice(double price) {
			this.price = price;
		}
	}

	// Reports the checkbox state to the caller; it stays false when the checkbox row was never
	// built.
	public boolean applMateChangeToBcp() {
		return appToBCP;
	}
	
	// The choice is saved through CostItemUtil only when the root is a Project. Turning it on
	// generates a new code; turning it off restores the current code and discards whatever was
	// typed.
	private void changeMaterialCode(boolean autoCode) {
		IBaseItem root = material.getRoot();
		if(root instanceof Project) {
			CostItemUtil.setAutoBCMateCode(autoCode);
		}
		if(autoCode) {
			autoCodeMate();
		} else {
			txtNewMateCode.setText(material.getMateCode());
		}
	}

}
