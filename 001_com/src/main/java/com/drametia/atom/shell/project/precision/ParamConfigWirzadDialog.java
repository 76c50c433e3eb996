/*
 * Settings wizard dialog for a project, laid out as a single row with a menu on the left and the
 * scrollable ParamConfigContentComposite on the right. After building the right pane, it copies
 * that pane's editors into fields inherited from PrecisionDialog. While the dialog is open, each
 * pane is a property-change listener of the other. close removes both registrations before closing
 * the dialog.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.setting.ISettingDialogContant;
import com.drametia.basic.ui.setting.SettingMenuComposite;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.RowDataFactory;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 设置向导窗口
 * 
 *
 */
public class ParamConfigWirzadDialog extends PrecisionDialog implements ISettingDialogContant{
	
	private SettingMenuComposite compleft;
	
	private ParamConfigContentComposite compRight;

	public ParamConfigWirzadDialog(Shell parentShell,Project project) {
		super(parentShell, project);
	}
	
	@Override
	protected void createContent(Composite composite) {
		
		GridLayoutFactory.fillDefaults().applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		Composite compMain = WidgetFactory.createComposite(composite, SWT.NONE);
		// The row has 10 px horizontal and 5 px vertical margins, and justify spreads the two
		// panes across it.
		RowLayout layoutMain = RowLayoutFactory.fillDefaults().margins(10, 5).justify(true).create();
		compMain.setLayout(layoutMain);
		composite.setBackground(colorDialogBG);
		compMain.setBackground(colorDialogBG);
		
		// 创建详细区域
		createDetailArea(compMain);
	}


	/**
	 * The menu is created first so it sits on the left. The content pane must exist before the
	 * menu is filled from its title list.
	 */
	protected void createDetailArea(Composite composite){
		// 设置内容区
		compleft = createLeftComposite(composite);
		
		// 详细
		compRight = createRightComposite(composite);
		
		// 菜单区域数据填充
		compleft.createContent(compRight.getCompTitleList());
		
		// 注册监听
		compleft.addCompositePropertyChangeListener(compRight);
		compRight.addCompositePropertyChangeListener(compleft);
	}

	
	/**
	 * 内容区域
	 * @param compMain
	 * @return
	 */
	private ParamConfigContentComposite createRightComposite(Composite compMain){
		ParamConfigContentComposite compRight =
				new ParamConfigContentComposite(compMain, SWT.V_SCROLL, project);

		// At 800 x 550 scaled, plus the 190-wide menu and 10 px margins on both sides, the row
		// needs 1010 before spacing and scaling. That fits the 1030 initial width.
		RowDataFactory.swtDefaults().hint(DPIScaleUtils.scaleShellSize(800, 550)).applyTo(compRight);
		
		calcComposite = compRight.getCalcComposite();
		qtyPrecisionComposite = compRight.getQtyPrecisionComposite();
		globaComposite = compRight.getGlobaComposite();
		showSettingComposite = compRight.getShowSettingComposite();
		// These two come from the quantity editor, which ParamConfigContentComposite always
		// builds.
		precisionComposite = qtyPrecisionComposite.getPrecisionComposite();
		unitPreComposite = qtyPrecisionComposite.getUnitPreComposite();
		
		// This is null when the project is not in auditing.
		auditPreComposite = compRight.getAuditPreComposite();
		
		
		return compRight;
	}
	
	/**
	 * 菜单区域
	 * @param compMain
	 * @return
	 */
	private SettingMenuComposite createLeftComposite(Composite compMain){
		
		SettingMenuComposite compleft =
				new SettingMenuComposite(compMain, SWT.NULL);

		RowDataFactory.swtDefaults().hint(DPIScaleUtils.scaleShellSize(190, 550)).applyTo(compleft);

		return compleft;
	}


	/**
	 * The empty body means this dialog draws nothing at this hook.
	 */
	@Override
	protected void paintDialogControl(Composite composite) {}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite createCustomButtonBar = super.createCustomButtonBar(parent);
		ColorUtils.setControlBackground(createCustomButtonBar, colorDialogBG);
		return createCustomButtonBar;
		
	}

	@Override
	protected Point getInitialSize() {
		return DPIScaleUtils.scaleShellSize(1030, 650);
	}
	
	 /*========================== 生命周期管理 ==========================*/
    @Override
    public boolean close() {
    	// 清理监听
    	compleft.removePropertyChangeListener(compRight);
    	compRight.removePropertyChangeListener(compleft);
    	
    	return super.close();
    }
    
}
