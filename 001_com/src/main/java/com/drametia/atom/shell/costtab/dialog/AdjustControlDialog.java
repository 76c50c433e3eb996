/*
 * Shows a dialog that spreads a target safety and civilized construction fee over the project tree
 * in proportion to each part's cost. createDialogArea builds a text that explains the rule and an
 * AdjustControlComposite that holds the editable table. The button bar adds two action buttons and
 * a precision spinner, and the spinner's value is pushed into that composite. One button applies
 * the amounts typed into the composite and the other computes minimum amounts from the contracted
 * building area; neither button closes the dialog.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * <p>按比例调整限价对话框 </p>
 */
public class AdjustControlDialog extends CommonDialog{

	/**
	 * Custom button ids, 41 and 42, that buttonPressed dispatches on.
	 */
	private static int ADJUST_ID = 40 + 1;
	private static int ADJUST_LOWERCOST = 40 + 2;
	/**
	 * Set in createDialogArea. JFace builds the dialog area before the button bar, so the spinner
	 * listeners and the button handlers find it already assigned.
	 */
	private AdjustControlComposite controlComposite;
	
	/**
	 * Passed to the composite as its data source, and its root Project supplies the spinner's
	 * initial precision; may be null.
	 */
	private CostItem costItem;
	
	
	public AdjustControlDialog(Shell parentShell,CostItem costItem) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE| SWT.MAX);//允许最大化和调整大小
		
		this.costItem = costItem;
	}
	
	/**
	 * 构建说明文字
	 */
	private void createMessagePart(Composite composite){
		Group group = new Group(composite,SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		group.setLayout(layout);
		
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		group.setLayoutData(layoutData);
		group.setText("计算规则");
		
		Text txtInfo = new Text(group,SWT.BORDER | SWT.V_SCROLL|SWT.MULTI|SWT.WRAP);
		txtInfo.setLayoutData(new GridData(GridData.FILL_BOTH));
		txtInfo.setEditable(false);
		
		Project activeProject = ProjectViewUtils.getActiveProject();
		// The explanation depends on the active project's cost quota. The 2017 variant distributes
		// by the sum of sub-item cost and unit-price measure cost, the other by sub-item cost
		// only.
		if(CostQuotaUtil.is17CostQuota(activeProject)){
			txtInfo.setText("请在限价列输入想要得到的安全文明施工费，软件会自动根据各单位工程的分部费用和单价措施项目费之和进行比例分配。\n"
			+ "注：2017费用定额规定：\n"
			+ "      新建建筑工程（不含扩建工程、单独发包的装饰工程），发包的总建筑面积不小于2000平方米的，其发包范围的安全文明施工费总额按不低于16万元计算；发包的总建筑面积小于2000平方米的，按每平米不低于80元计算。安全文明施工费最低取值按分部分项工程费和单价措施项目费之和进行分配。");	
		}else{
			txtInfo.setText("请在限价列输入想要得到的安全文明施工费，软件会自动根据各单位工程的分部费用进行比例分配。\n"
					+ "注：2016费用定额规定：\n      新建的建筑工程（不含扩建工程、装饰工程），发包的总建筑面积不小于2000平方米的，其发包范围的安全文明施工费总额按不低于16万元计算；发包的总建筑面积小于2000平方米的，按每平米不低于80元计算。安全文明施工费最低取值按分部分项工程费进行分配。");
		}
		txtInfo.setForeground(ColorUtils.COLOR_BLUE);
	}
	
	/**
	 * 创建对话框工作区
	 * 
	 * @param parent
	 *            父级控件
	 * @return 对话框工作区 control
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createMessagePart(composite);
		controlComposite = new AdjustControlComposite(composite,SWT.NONE,costItem);
		controlComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return composite;
	}
	
	/**
	 * 设置shell(主窗口)的标题
	 * 
	 * @param newShell
	 *            shell对象
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("按比例调整限价");
	}
	/**
	 * 设置对话框默认尺寸
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(720, 650);
	}
	
	/**
	 * 重写此方法可以设置dialog的buttonBar布局
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}
	
	/**
	 * 创建按钮
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Buttons are laid out in creation order, so this one sits left of the default apply
		// button, which Enter triggers.
		createButton(parent,ADJUST_LOWERCOST,"根据发包面积自动计算最低限价",false);
		createButton(parent,ADJUST_ID,"按手动设置应用限价",true);
	}
	
	/**
	 * 重写此方法，可以给buttonbar增加控件
	 */
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		
		// The bar's column count is raised just above, so this label-and-spinner pair gets its own
		// cell instead of wrapping.
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout(2,false);
		composite.setLayout(layout);
		
		Label label = new Label(composite,SWT.NONE);
		label.setText("限价精度");
		createPreSpiner(composite);
		
	}
	
	private Spinner createPreSpiner(Composite parent){
		final Spinner spinner= new Spinner(parent,SWT.RIGHT|SWT.BORDER);
		// Precision is limited to 0 through 7 decimal places.
		spinner.setMaximum(7);
		spinner.setMinimum(0);
		spinner.setIncrement(1);
		
		initSpinnerValue(spinner);
		buildSpinnerListener(spinner);
		return spinner;
	}
	
	private void initSpinnerValue(Spinner spinner){
		// Without a cost item, or without a Project at the root, a fixed fallback is used instead
		// of the project precision.
		if(costItem == null){
			spinner.setSelection(-2);
			return;
		}
		
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)){
			spinner.setSelection(-2);
			return;
		}
		
		Project project = (Project)root;
		IProjectParam projectParam = project.getProjectParam();
		// The stored precision may be negative, and Math.abs turns it into a decimal count; for
		// example, -2 becomes 2.
		int dec = projectParam.getPrecision("StepCost.Total");
		spinner.setSelection(Math.abs(dec));
	}
	
	private void buildSpinnerListener(final Spinner spinner){
		// A new precision is committed only when focus leaves the spinner or Enter is pressed, not
		// on each arrow click.
		spinner.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				doSetValue(spinner.getText().trim());
			}
		});
		
		spinner.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.character==SWT.CR){
					doSetValue(spinner.getText().trim());
				}
			}
		});
	}
	
	private void doSetValue(String value){
		// The spinner text is parsed as an integer and handed to the composite as its decimal
		// count.
		controlComposite.setDec(Integer.valueOf(value));
	}
	
	/**
	 * 可对点击对话框的按钮时进行回调，在此方法中可以控制是否关闭对话框
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Only the two custom ids are handled and the superclass is not called, so pressing either
		// button leaves the dialog open.
		if(ADJUST_ID == buttonId){
			doAdjustControl();
		}else if(ADJUST_LOWERCOST == buttonId){
			autoAdjust();
		}
	}
	//自动调整
	private void autoAdjust(){
		// Works on the active project from ProjectViewUtils rather than on the root of costItem.
		Project activeProject = ProjectViewUtils.getActiveProject();
		AQWMSGFLowerCost lowerCost = new AQWMSGFLowerCost(activeProject);
		// The minimums are checked at the current precision; when the check fails, getInfo
		// supplies the message shown to the user.
		if(lowerCost.checkLowerCost(controlComposite.getDec())){
			lowerCost.clearAllCtrlTotal(); //先清空控制限价
			// Existing control totals are cleared first and the minimums are then applied. After
			// that, both the dialog table and the focused tab are refreshed to show the new
			// values.
			lowerCost.applyLowerCosts(true);
			controlComposite.refreshData();
			ProjectViewUtils.refreshFocusTabItem();
			openInformation("已自动调整完毕");
		}else{
			openInformation(lowerCost.getInfo());
		}
	}
	
	//执行调整
	private void doAdjustControl(){
		// "RevNo" means no reverse-calculation type has been chosen, so the adjustment is refused
		// until one is picked.
		if("RevNo".equals(controlComposite.getReverseType())){
			openInformation("请设置反算类型");
			return;
		}
		
		controlComposite.adjustControl();
		String msg = "应用成功！";
		// The note is added when the composite is set not to back-calculate rates that fall below
		// the standard rate.
		if(controlComposite.isNotReverseWhenLower()){
			msg = msg + "\n反算费率低于标准费率时将不反算";
		}
		DialogAssistant.openInfomation(msg);
	}
}
