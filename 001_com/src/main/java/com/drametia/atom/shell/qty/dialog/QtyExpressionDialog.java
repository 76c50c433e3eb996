/*
 * A JFace dialog that edits the quantity formula of one grid element: a Listing, a Quota or a
 * QtyExpression. The caller supplies the project, field name, element, grid and data viewer
 * through the setters before opening. createDialogArea runs initDialgData to build the title,
 * initial text and precision from the element, builds the QtyExpressionComposite, and then wires
 * the Enter key and grid-selection listeners. Selecting another grid row calls setElement, which
 * reloads the same open dialog for that row. Confirming runs doingUpdateQtyExpr, which writes the
 * process text back through the data viewer, recalculates the project and refreshes the grid;
 * needLockUpdate decides whether OK is enabled.
 */
package com.drametia.atom.shell.qty.dialog;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.expr.QtyExprDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * @Title: QtyExpressionDialog.java
 * @Description: 工程量公式编辑对话框
 */
public class QtyExpressionDialog extends CommonDialog {
    
    //=====INSTANCE PROPERTIES===========================
    
    /** 主容器 */
    private QtyExpressionComposite mainContainer;
    
    /** 初始值 */
    private String initValue;
    
    /** 精度 */
    private int precision;
    
    /** 要设置公式的对象 */
    protected Object element;
    
    /** 设置结果的单元格 */
    private AbstractDataViewer gridDataViewer;
    
    /** 当前项目 */
    private Project curProject;
    
    /** 树组件 */
    private GridTreeViewer gridTreeViewer;
    
    /**
     * Supplies the focused viewer and the column generator used by gridSelect; when it is a
     * ListingGridComposite its observers are also notified after a write.
     */
    private IGridTreeViewerProvider gridTreeViewerProvider;
    
    /**
     * The grid whose selection changes rebind the dialog to the focused row; the listener is
     * attached only if this is set before the dialog area is created.
     */
    private Grid grid;
    
    /** 对话框标题 */
    private String dialogTitle = "工程量公式编辑";
    
    /** dialog实例 */
    private static QtyExpressionDialog instance;
    
    /** 确定按钮 */
    private Button okButton;
    
    /** 编辑字段 */
    private String fieldName;
    
    //=====CONSTRUCTOR===================================
    
    /**
     * @param shell
     */
    protected QtyExpressionDialog(Shell shell) {
        super(shell);
    }
    
    //=====CREATE AREA===================================
    
    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        
        container.setLayout(new FillLayout());
        // Must run before initContainerData, because it fills initValue and precision from the
        // current element and field name.
        initDialgData();
        mainContainer = createQtyExprPart(container);
        mainContainer.setCommonDialog(this);
        // Passes true on first construction, whereas reDrawDialog passes false when reloading the
        // same composite for a new element.
        mainContainer.initContainerData(initValue, precision, true);
        
        // Runs after the composite exists, because addListener needs its process text widget.
        addGridListiner();
        return container;
    }
    
    protected void addGridListiner()
    {
        
        // Goes through the static instance rather than this, so setInstance must have been called
        // before the dialog area is built; otherwise the static field is still null.
        instance.addListener();
    }
    
    /**
     * @Title: createQtyExprPart
     * @Description: 创建工程量公式部分
     * @param container
     */
    protected QtyExpressionComposite createQtyExprPart(Composite container) {
        // Hook that subclasses override to supply a composite with extra buttons or a custom
        // result area.
        return new QtyExpressionComposite(container, SWT.NONE);
    }
    
    protected void initDialgData() {
        // The shell text is set here only when a shell already exists (a redraw); on first open,
        // configureShell applies dialogTitle instead.
        dialogTitle = genTitle();
        if (getShell() != null)
            getShell().setText(dialogTitle);
        initValue = genInitValue();
        
        // genPrecision reads curProject's parameters, so setCurProject must precede opening the
        // dialog or any setElement call.
        precision = genPrecision(curProject);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse
     * .swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // 按钮在createButtonBar中创建
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.drametia.basic.ui.util.CommonDialog#createButtonBar(org.eclipse.swt
     * .widgets.Composite)
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        // Replaces the default button bar with three columns: insert-formula, OK and close; the
        // first button grabs the spare width, which pushes the other two to the right.
        Composite cmpbar = new Composite(parent, SWT.NONE);
        cmpbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmpbar.setLayout(new GridLayout(3, false));
        Button btnExpr = WidgetFactory.createButton(cmpbar, "插入公式(&I)", buildExprListener());// 插入公式
        btnExpr.setLayoutData(new GridData(SWT.LEFT, -1, true, false));
        
        // Kept in a field so judgeOKButton can toggle it whenever the element or the lock state
        // changes.
        this.okButton = createButton(cmpbar, IDialogConstants.OK_ID, "确 定(&S)", false);
        createButton(cmpbar, IDialogConstants.CANCEL_ID, "关 闭(&C)", false);
        
        judgeOKButton();
        return cmpbar;
    }
    
    /**
     * 重绘对话框
     * 
     * @Description: 重绘对话框
     * @param element
     */
    private void reDrawDialog(Object element) {
        // Reloads the title, initial value and precision for the new element, then refreshes the
        // shared composite in place instead of rebuilding it.
        this.element = element;
        
        initDialgData();
        mainContainer.initContainerData(initValue, precision, false);
        judgeOKButton();
        
    }
    
    /**
     * Tolerates a missing or disposed button because setElement can run before the button bar
     * exists or after the dialog has closed.
     */
    private void judgeOKButton() {
        if ((okButton != null) && !okButton.isDisposed())
            okButton.setEnabled(!needLockUpdate());
    }
    
    /**
     * Turns each wheel step over a focused grid cell into an ARROW_UP keystroke (positive count)
     * or an ARROW_DOWN keystroke, after cancelling any open cell editor; the wheel event itself is
     * suppressed.
     */
    @SuppressWarnings("unused")
    private static void mouseWheelEventHandle(final GridTreeViewer gridTreeViewer) {
        final Grid table = gridTreeViewer.getGrid();
        table.addListener(SWT.MouseWheel, new Listener() {
            
            @Override
            public void handleEvent(Event event) {
                Point point = table.getFocusCell();
                if (point == null)
                    return;
                event.doit = false;
                gridTreeViewer.cancelEditing();
                Event newEvent = new Event();
                newEvent.type = SWT.KeyDown;
                if (event.count > 0) {
                    newEvent.keyCode = SWT.ARROW_UP;
                }
                else {
                    newEvent.keyCode = SWT.ARROW_DOWN;
                    
                }
        
                table.notifyListeners(SWT.KeyDown, newEvent);
            }
        });
    }
    
    /**
     * Programmatic equivalent of the wheel handler: moves the grid focus one row by sending a
     * synthetic arrow key, and does nothing while no viewer is set.
     */
    void upOrDown(boolean isUp) {
        if (gridTreeViewer == null)
            return;
        gridTreeViewer.cancelEditing();
        Event newEvent = new Event();
        newEvent.type = SWT.KeyDown;
        if (isUp) {
            newEvent.keyCode = SWT.ARROW_UP;
        }
        else {
            newEvent.keyCode = SWT.ARROW_DOWN;
            
        }
        gridTreeViewer.getGrid().notifyListeners(SWT.KeyDown, newEvent);
    }
    
    /**
     * 增加回车和表格选中的监听
     * 
     * @Description: 增加回车和表格选中的监听
     */
    protected void addListener() {
        
        // Enter in the process text is consumed so no line break is inserted, and it confirms only
        // when the element is not locked.
        if ((mainContainer != null) && (mainContainer.getTextProcess() != null)) {
            mainContainer.getTextProcess().addKeyListener(new KeyAdapter() {
                
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.character == '\r') {
                        e.doit = false;
                        if (!QtyExpressionDialog.this.needLockUpdate()) {
                            okPressed();
                        }
                    }
                }
                
            });
            mainContainer.getTextProcess().setToolTipText("按回车可进行确定操作");
        }
        
        if ((grid != null) && !grid.isDisposed())
            grid.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    super.widgetSelected(e);
                    gridSelect();
                }
            });
        
    }
    
    /**
     * 选中grid
     * 
     * @Description: 选中grid
     */
    private void gridSelect() {
        
        // Skipped once the composite is disposed; the focused row, not the full selection, decides
        // the new element.
        if ((mainContainer != null) && !mainContainer.isDisposed()) {
            
            GridTreeViewer gridViewer = gridTreeViewerProvider.getGridTreeViewer();
            GridItem gridItem = gridViewer.getGrid().getFocusItem();
            if (gridItem == null)
                return;
            
            Object data = gridItem.getData();
            // The data viewer is looked up by the row object's runtime class, so listing and quota
            // rows each get their own field setter.
            gridDataViewer = gridTreeViewerProvider.getColumnGenerator().getDataViewer(data.getClass());
            setElement(data);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // The dialog closes only when the update reports success: with no project, or when the
        // result shows the cannot-calculate marker, it stays open.
        if (doingUpdateQtyExpr()) {
            super.okPressed();
        }
        
    }
    
    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets
     * .Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(dialogTitle);
    }
    
    /*
     * (non-Javadoc)
     * @see com.drametia.basic.ui.util.CommonDialog#getInitialSize()
     */
    @Override
    protected Point getInitialSize() {
        // Fixed initial size of 450 by 620 pixels.
        return new Point(450, 620);
    }
    
    //=====OPERATION=====================================
    
    /**
     * executing update quantity to object element
     * 
     * @Description: 把公式或者值设置到界面和对象
     */
    boolean doingUpdateQtyExpr() {
        // check for project STATUS
        if (curProject == null)
            return false;
        
        // Null text is normalized to an empty string before the marker comparison.
        String result = StringUtil.getStringWhetherNull(mainContainer.getTextResult().getText()); // 计算结果
        
        if ("无法计算".equals(result)) {
            DialogAssistant.openInfomation("要设置的计算式无法计算，不能进行工程量设置。");
            return false;
        }
        
        String process = StringUtil.getStringWhetherNull(mainContainer.getTextProcess().getText()); // 计算过程
        
        // When no data viewer or field name is set, nothing is written and no recalculation
        // happens, yet the method still returns true and the dialog closes.
        if (setQtyExprToElement(element, process)) {
            // The project is recalculated before the grid refresh so the refreshed rows show the
            // new derived quantities.
            curProject.calc();
            GridUtil.refreshGrid(gridTreeViewer);// 更新界面
            if (gridTreeViewerProvider instanceof ListingGridComposite)
            {
                ListingGridComposite liscomp = (ListingGridComposite) gridTreeViewerProvider;
                liscomp.updateObservers();
            }
        }
        
        return true;
        
    }
    
    /**
     * 锁定清单不能修改
     * 
     * @Description: 判断当前对象是否锁定而不能修改
     * @return
     */
    public boolean needLockUpdate() {
        // Listings follow the listing lock; quotas are locked if either quota lock flag is set;
        // every other element, including null, counts as locked, which disables OK.
        if (element instanceof Listing) {
            return curProject.isListingLock();
        }
        else if (element instanceof Quota) {
            if (curProject.isQuotaQtyLock() || curProject.isQuotaInputQtyLock()) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reads the current expression for the "qty" field (real expression) or the "totalqty" field
     * (expression string), and returns "" for any other field or element type.
     */
    String getElemetQtyExpr() {
        String qtyExpr;
        if (element instanceof Listing) {
            Listing listing = (Listing) element;
            if ("qty".equals(fieldName)) {
                qtyExpr = listing.getRealQtyExprStr();
            }// 工程量公式
            else if ("totalqty".equals(fieldName))// 总工程量
            {
                qtyExpr = listing.getQtyExprStr();
            }
            else
                qtyExpr = "";
        }
        else if (element instanceof Quota) {
            Quota quota = (Quota) element;
            if ("qty".equals(fieldName)) {
                qtyExpr = quota.getRealQtyExprStr();
            }// 工程量公式
            else if ("totalqty".equals(fieldName))// 总工程量
            {
                qtyExpr = quota.getQtyExprStr();
            }
            else
                qtyExpr = "";
        }
        else {
            qtyExpr = "";
        }
        return qtyExpr;
    }
    
    /**
     * Writes the trimmed text through the grid's data viewer, so the element's own setter logic
     * handles parsing; it returns whether a write happened.
     */
    private boolean setQtyExprToElement(Object element, String result) {
        if ((gridDataViewer != null) && !StringUtil.isStringEmptyOrNull(fieldName))
        {
            gridDataViewer.setFieldValue(element, fieldName, result.trim());
            return true;
        }
        
        return false;
    }
    
    /***************************************************************************
     * @Title: genInitValue
     * @Description: 获取初始值
     * @return
     */
    private String genInitValue() {
        // Selects the source text by element type and field name; an unmatched combination leaves
        // "", and a null from a getter is also turned into "".
        String initValue = "";
        if (element instanceof Listing) {
            Listing listing = (Listing) element;
            if ("qty".equals(fieldName))// 工程量参数
            {// 工程量公式
                initValue = listing.getRealQtyExprStr();
            }
            else if ("totalqty".equals(fieldName))// 总工程量
            {
                initValue = listing.getQtyExprStr();
            }
            else if ("qty.expr".equals(fieldName)) {
                initValue = listing.getFormula().getDispExpr();
            }
        }
        else if (element instanceof Quota) {
            Quota quota = (Quota) element;
            if ("qty".equals(fieldName))// 工程量参数
            {
                initValue = quota.getRealQtyExprStr();
            }// 工程量公式
            else if ("totalqty".equals(fieldName))// 总工程量
            {
                initValue = quota.getQtyExprStr();
            }
            else if ("qty.expr".equals(fieldName)) {
                initValue = quota.getFormula().getDispExpr();
            }
        }
        else if (element instanceof QtyExpression) {
            QtyExpression qtyExpression = (QtyExpression) element;
            if ("sum".equals(fieldName))// 组合定额工程量组成—工程量
            {
                // The composite sum can be the literal QDL or a number; numbers are normalized by
                // getSumValue.
                initValue = getSumValue(qtyExpression.getSum());
            }
            else if ("calc".equals(fieldName))// 组合定额工程量组成—工程量公式
            {
                initValue = qtyExpression.getExpression().getExpr();
            }
        }
        // 返回结果
        return StringUtil.getStringWhetherNull(initValue);
    }
    
    /**
     * 去掉工程量公式末端的0
     * 
     * @Description: 去掉工程量公式末端的0
     * @param sum
     * @return
     */
    private String getSumValue(String sum) {
        // QDL is matched case-insensitively and returned unchanged; otherwise the text is parsed,
        // so "12.500" becomes "12.5" and "100" stays "100" thanks to toPlainString, while
        // non-numeric text throws NumberFormatException, which setElement catches.
        if (StringUtil.sameStr(sum.toUpperCase(), "QDL")) {
            return sum;
        }
        BigDecimal bd = new BigDecimal(sum);
        return bd.stripTrailingZeros().toPlainString();
    }
    
    /**
     * dialog标题
     * 
     * @Description: 增加编码，是否锁定信息
     */
    private String genTitle() {
        // Example for a locked listing: the base title, then the listing code in brackets, then
        // the lock suffix; quotas get their code but never a lock suffix.
        StringBuffer buff = new StringBuffer("工程量公式编辑");
        
        if (element instanceof Listing) {
            Listing listing = (Listing) element;
            buff.append("——清单编码【");
            buff.append(listing.getDispCode());
            buff.append("】");
            if (curProject.isListingLock())
                buff.append("锁定");
        }
        else if (element instanceof Quota) {
            Quota quota = (Quota) element;
            buff.append("——定额编码【");
            buff.append(quota.getCode());
            buff.append("】");
        }
        return StringUtil.getStringWhetherNull(buff.toString());
    }
    
    /**
     * 增加精度控制，按清单或定额的工程量精度取值<br/>
     * 精度不小于10时返回-7<br/>
     * 
     * @Description: 增加精度控制
     * @return
     */
    private int genPrecision(Project project) {
        // Both types' Qty precisions are read, but only the current element's type replaces its
        // default of 10. For example, a Listing with precision 3 gives min(3,10)=3; a Listing with
        // precision 12, or any QtyExpression, gives 10 and so returns -7.
        IProjectParam projectParam = project.getProjectParam();
        int listingPrecision = projectParam.getPrecision(new Listing(), "Qty");
        int quotaPrecision = projectParam.getPrecision(new Quota(), "Qty");
        
        int listingDec = 10, quotaDec = 10;
        
        if (element instanceof Listing) {
            listingDec = listingPrecision;
        }
        else if (element instanceof Quota) {
            quotaDec = quotaPrecision;
        }
        
        int dec = Math.min(listingDec, quotaDec);
        if (dec < 10)
            return dec;
        return -7;
        
    }
    
    //=====GETTER/SETTER=================================
    
    /**
     * @param initValue
     *            the initValue to set
     */
    public void setInitValue(String initValue) {
        this.initValue = initValue;
    }
    
    /**
     * 设置精度
     * 
     * @param precision
     *            the precision to set
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }
    
    /**
     * 设置对象，并重置对话框
     * 
     * @param element
     *            the element to set
     */
    public void setElement(Object element) {
        // The element is assigned before the redraw. If the redraw throws, the element is cleared
        // and OK is disabled; the caller is not told.
        this.element = element;
        try {
            reDrawDialog(this.element);
        }
        catch (Exception ex) {
            // Reached, for example, when getSumValue meets a non-numeric sum; the element is
            // cleared so needLockUpdate reports locked and OK is disabled.
            this.element = null;
            judgeOKButton();
        }
        
    }
    
    /**
     * 设置表格dataviewer
     * 
     * @param gridDatatViwer
     *            the gridDataViewer to set
     */
    public void setGridDataViewer(AbstractDataViewer gridDatatViwer) {
        this.gridDataViewer = gridDatatViwer;
    }
    
    /**
     * 设置GridTreeViewer
     * 
     * @param gridTreeViewer
     *            the gridTreeViewer to set
     */
    public void setGridTreeViewer(GridTreeViewer gridTreeViewer) {
        this.gridTreeViewer = gridTreeViewer;
    }
    
    /**
     * @param gridComposite
     *            the GridTreeViewerProvider to set
     */
    public void setGridComposite(IGridTreeViewerProvider gridComposite) {
        this.gridTreeViewerProvider = gridComposite;
    }
    
    /**
     * 设置Grid对象
     * 
     * @param grid
     *            the grid to set
     */
    public void setGrid(Grid grid) {
        this.grid = grid;
    }
    
    /**
     * @param curProject
     *            the curProject to set
     */
    public void setCurProject(Project curProject) {
        this.curProject = curProject;
    }
    
    /**
     * @param instance
     *            the instance to set
     */
    public static void setInstance(QtyExpressionDialog instance) {
        // Used by addGridListiner to attach listeners; the subclass keeps its own separate static
        // field.
        QtyExpressionDialog.instance = instance;
    }
    
    public String getFieldName() {
        return fieldName;
    }
    
    /**
     * Selects which element property is read and written: "qty", "totalqty" and "qty.expr" for
     * listings and quotas, and "sum" or "calc" for QtyExpression.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    /**
     * 创建监听器
     * 
     * @Title: buildExprListener
     * @Description: 创建监听器
     * @return
     */
    private SelectionListener buildExprListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doInsertExprAction();
            }
        };
    }
    
    /**
     * 插入公式动作
     * 
     * @Title: doInsertExprAction
     * @Description: 插入公式动作
     */
    protected void doInsertExprAction() {
        
        // Opens the nested formula editor; a cancel or a null formula leaves the process text
        // untouched.
        QtyExprDialog dialog = new QtyExprDialog(getShell());// 编辑工程量公式
        if (dialog.open() != Window.OK)
            return;
        
        Formula form = dialog.getFormula();
        if (form == null)
            return;
        
        // 是否显示公式备注
        String expr = CostItemUtil.isExprRemark() ? form.getCalcExprWithRemark() : form.getCalcExpr();
        // The whole process text is replaced by the chosen formula rather than inserted at the
        // caret; remarks are included only when CostItemUtil enables them.
        mainContainer.getTextProcess().setText(StringUtil.getStringWhetherNull(expr));
        
    }
    
}
