/*
 * Management dialog that shows one tab per spec code, each holding a CGJXDesignComposite. Each
 * composite is built for its code with the manual conditions read from FallEffectService when its
 * tab is created. The constructor fills the code list and the code-to-name map, which
 * createDialogArea later relies on to build and title the tabs. Switching tabs asks the selected
 * composite to reset its group models, and the dialog shows no button bar.
 */
package com.drametia.atom.shell.falleffective.dialog;

import com.drametia.atom.shell.falleffective.composite.CGJXDesignComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.commonservice.falleffect.FallEffectService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 檐高降效手编选项管理对话框
 */
public class CGJXManagerDialog extends CommonDialog {

	/**
	 * Created in createTabFolder. createTabItem and the selection listener both use it, so tabs
	 * can only be added after it exists.
	 */
	private CTabFolder tabFolder;
	//需要展示檐高降效管理的规范
	private List<String> specCodes;
	//规范编码和规范名称的map
	private Map<String, String> specNameMap;
	
	/**
	 * Key under which each tab stores its design composite; the stored value is the composite, not
	 * a spec code.
	 */
	private static final String SPEC_CODE="SpecCode";

	public CGJXManagerDialog(Shell parentShell) {
		super(parentShell);
		// Both collections must be filled before the dialog area is built, since createTabFolder
		// iterates specCodes and createTabItem looks up titles.
		initSpeccodes();
		initNameMap();
	}
	
	/**
	 * 初始化需要进行展示的规范
	 */
	private void initSpeccodes() {
		// Tabs appear in this list's order, so TJ17 is the tab that setSelection(0) selects.
		specCodes = new ArrayList<String>();
		specCodes.add("TJ17");
		specCodes.add("TJ05");
		specCodes.add("ZS05");
		
	}
	/**
	 *初始化规范编码和规范名称的map
	 */
	private void initNameMap() {
		// Each code in specCodes needs an entry here; a missing entry leaves the tab title lookup
		// with null.
		specNameMap = new HashMap<>();
		specNameMap.put("TJ17", "闽土建2017");
		specNameMap.put("TJ05", "闽土建2005");
		specNameMap.put("ZS05", "闽装饰2005");
		
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite=(Composite) super.createDialogArea(parent);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		composite.setLayout(layout);
		createTabFolder(composite);
		return composite;
	}
	
	/**
	 * 构造tabFolder
	 */
	private void createTabFolder(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CTabItem tabItem = tabFolder.getSelection();
				// Reads back the composite stored by createTabItem. Every tab in the folder is
				// made there, so the cast holds.
				CGJXDesignComposite designComposite = (CGJXDesignComposite) tabItem.getData(SPEC_CODE);
				// Called on every tab switch, so the newly shown composite resets its group
				// models.
				designComposite.reSetGroupModels();
			}
		});
		//设定选项卡
		for (String specCode : specCodes) {
			createTabItem(specCode);
		}
		tabFolder.setSelection(0);
		
	}
	/**
	 * 构造tabItem
	 */
	private void createTabItem(String specCode) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(specNameMap.get(specCode));
		// Each tab triggers its own read of the stored conditions when it is built.
		CGJXDesignComposite designComposite = new CGJXDesignComposite(tabFolder, SWT.BORDER, specCode, FallEffectService.readManualCGJXCond());
		tabItem.setData(SPEC_CODE, designComposite);
		tabItem.setControl(designComposite);
		
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(680, 420);
	}
	
	/**
	 * 屏蔽按钮
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves out the button bar, so the dialog has no OK or Cancel buttons.
		return null;
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("檐高降效条件");
	}
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle | SWT.RESIZE | SWT.MAX);
	}
}
