package com.drametia.atom.shell.util.inf;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.basic.ui.util.OperationType;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 以要素、材料、机械、统筹费用为主体的扩展Composite的相关接口，一般是用于维护要素、材料等项目的
 * 扩展信息的，如品牌、扩展字段等。因为这些扩展项目逻辑类似，在UI上也基本一致，作为实现的资源，则根据
 * 不同项目的而各自完全不一致。因此，松耦合这些Composite的设计就在于后期可以更好的维护与扩展。
 */
public interface IExpandExtend {
	
	/**
	 * 创建数据主界面
	 */
	public void createMainArea(Composite parent,int style);
	
	/**
	 * 创建数据主界面
	 */
	public void createMainArea(Composite parent, 
			int style, OptionParams option,OperationType operType);
	
	/**
	 * 基于SelectionDialog扩展套录框，新建项目
	 */
	public void createMainArea(Composite parent, 
			int style, OptionParams option, SelectionDialog dialog);
	
	/**
	 * 获取品牌表界面
	 * @return 无界面则返回null
	 */
	public Composite getBrandComposite();
	/**
	 * 获取扩展字段表界面
	 * @return 如果无，则返回null
	 */
	public Composite getExpandMateComposite();
	/**
	 * 获取品牌表数据
	 * @return 无数据，则返回null
	 */
	public Grid getBrandGrid();
	/**
	 * 获取扩展字段表
	 * @return 如果无，则返回null
	 */
	public Grid getExpandMateGrid();
	
	/**
	 * 通知各个界面数据同步
	 */
	public void synExpandProjects();
	
	/**
	 * 套录框的数据接收者
	 * @param receiver 接收器
	 */
	public void setSelectionDialogReceiver(ISelectionDialogReceiver receiver);
	
	/**
	 * 取套录Grid控件中已选择的数据
	 * @param grid
	 */
	public List<Object> getSelectedElements(Control grid);
	
	/**
	 * 处理Grid控件的双击操作
	 * @param grid
	 * @param operType 操作类型
	 */
	public void doGridDoubleClickAction(Control grid,OperationType operType);
	
	/**
	 * 刷新指定的Grid控件数据<br>
	 * <ul>
	 * <li>If Brand, 则刷新品牌数据
	 * <li>If Expand Mate,则刷新扩展要素数据
	 * </ul>
	 * @param grid
	 */
	public void refreshComposite(Control grid);
	
	/**
	 * 设置操作类型
	 * 
	 * @see OperationType
	 * @param operType 操作类型
	 */
	public void setOperationType(OperationType operType);
	
	/**
	 * 读取操作类型
	 * 
	 * @see OperationType
	 */
	public OperationType getOperationType();
	
}
