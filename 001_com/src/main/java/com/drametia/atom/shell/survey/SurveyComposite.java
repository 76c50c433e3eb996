/*
 * Shows the survey items of the current survey holder as an editable tree grid, and can add a
 * monitored-file list beside it in a split pane. The holder's survey items are flattened into
 * TreeNode rows by a FlatDataProvider, wrapped in a TreeNodeControler and set as the grid input.
 * Edits in the "data.value" column go through an EditingSupportAdapter. It picks a checkbox, date,
 * combo or text editor from the item's class type. On commit it sends items with certain names to
 * handlers that change project-wide state (city and county conditions, cost quota, material
 * library, cost level, calc type); other values are written through the SurveyDataViewer, and the
 * project is then marked dirty. Call setSurveyHolder and setCostItem after construction, because
 * the edit handlers read costItem and its root project.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.atom.cost.business.util.ApplyMonFileHandler;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.cost.extend.policy.RGFZSManager;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.costtab.rule.LockRuleManager;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.atom.shell.fbj.FBJActionUtil;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemSchemePersistent;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.project.equipment.EquipmentComposite;
import com.drametia.atom.shell.project.monfile.composite.MonFileSetComposite;
import com.drametia.atom.shell.project.rate.JGTJJJSetDialog;
import com.drametia.atom.shell.quota.combine.QuotaCombineWizard;
import com.drametia.atom.shell.quota.combine.QuotaCombineWizardDialog;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.UnitGrpListingComposite;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.shell.util.grid.flatgrid.FlatDataProvider;
import com.drametia.atom.shell.util.other.MaterialChangeUtil;
import com.drametia.atom.shell.util.tableviewer.EditingSupportAdapter;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.feerate.service.BatchSetSingleFeeRate;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 工程概况组件。
 *
 */
public class SurveyComposite extends HComposite implements SpecialCharObserver, ICommonActionForView {

  /** 当前造价对象。 */
  private CostItem costItem;

  /** 调查表持有者。 */
  private ISurvey surveyHolder;

  /** 树节点控制。 */
  private TreeNodeControler treeNodeControler;

  /** 工程概况控制器。 */
  private SurveyCompositeCtrl surveyCompositeCtrl;

  /** 工程概况数据提供者。 */
  private SurveyContentProvider surveyContentProvider;

  /** 左控件。 */
  protected Composite cmpLeft;

  /**
   * Viewer over the TreeNode list from treeNodeControler. Edit handlers refresh it after they
   * change data, and it is also registered with the cost audit action.
   */
  private GridTreeViewer gridTreeViewer;

  /**
   * Widget under gridTreeViewer. It gets the delete-key and focus listeners and is the only
   * control offered to the special-character dialog; setGridInput skips work while it is null or
   * disposed.
   */
  private Grid grid;

  /** 文件列表界面。 */
  private MonFileSetComposite monFileSetComposite;

  /** 工程概况数据展示者。 */
  private SurveyDataViewer surveyDataViewer;

  /** 列对象。 */
  private List<ColumnProperty> columnList;

  /** 配置文件名。 */
  private String schemeName = "surveyGridScheme.xml";

  /**
   * constructor。
   *
   * @param parent
   * @param style
   */
  public SurveyComposite(Composite parent, int style) {
    // Starts with no survey holder, so getSurveyItems returns null until setSurveyHolder supplies
    // one.
    this(parent, style, null);
  }

  /**
   * A null or empty schemeName keeps the default "surveyGridScheme.xml" column scheme. With
   * createMon false only the grid is built, monFileSetComposite stays null, and setCostItem then
   * only stores the cost item.
   */
  public SurveyComposite(Composite parent, String schemeName, boolean createMon, int style) {
    super(parent, style);
    if (!StringUtil.isStringEmptyOrNull(schemeName)) {
      this.schemeName = schemeName;
    }
    // No holder is given here; the caller must call setSurveyHolder to fill the grid.
    this.surveyHolder = null;
    // The controller and content provider must exist before any grid is built, because
    // buildGridLicense takes its key listener and popup menu from the controller and
    // createGridTreeViewer installs the provider.
    this.surveyCompositeCtrl = new SurveyCompositeCtrl(this);
    this.surveyContentProvider = new SurveyContentProvider();
    this.setLayout(new FillLayout());
    // Split layout: grid on the left, file list on the right, then the sash weights are applied.
    if (createMon) {
      Composite sashForm = createContainerControl(this);
      createMainArea(sashForm);
      afterCreateContainerControl(sashForm);
    } else {
      createLeftComposite(this);
    }
    //增加特殊字符Observer注册
    SpecialCharDialog.getInstance().registerObserver(this);
  }

  /**
   * Main constructor. The holder is stored before createContentArea so that the first setGridInput
   * already shows its items.
   */
  public SurveyComposite(Composite parent, int style, ISurvey surveyHolder) {
    super(parent, style);
    this.surveyHolder = surveyHolder;
    this.surveyCompositeCtrl = new SurveyCompositeCtrl(this);
    this.surveyContentProvider = new SurveyContentProvider();
    //设置布局管理器
    this.setLayout(new FillLayout());
    //构建内容区
    createContentArea(this);
  }

  /**
   * 构造内容区。
   * 
   * @param composite 父对象容易
   * @return Control
   */
  protected Composite createContentArea(Composite composite) {
    // Container first, then both panes, then the weights. setWeights needs the children to exist,
    // so afterCreateContainerControl must run last.
    Composite sashForm = createContainerControl(composite);
    //构造区域
    createMainArea(sashForm);
    //创建后处理
    afterCreateContainerControl(sashForm);

    //增加特殊字符Observer注册
    SpecialCharDialog.getInstance().registerObserver(this);

    // Returns the sash container so callers and subclasses can keep working with it.
    return sashForm;
  }

  /**
   * 容器创建后设置分栏比例。
   *
   * @param parent 父对象
   */
  protected void afterCreateContainerControl(Composite parent) {
    // The weights apply only when the container is an HSimpleSashForm; a subclass returning
    // another composite from createContainerControl gets no weights.
    if (parent instanceof HSimpleSashForm) {
      HSimpleSashForm sashForm = (HSimpleSashForm) parent;
      // Two children share the width 51:49, so on a 1000 px wide sash the left grid gets about 510
      // px and the file list about 490 px.
      sashForm.setWeights(new int[] { 51, 49 });
    }
  }

  /**
   * 父布局。
   * 
   * @param parent 父控件
   * @return 创建父布局
   */
  protected Composite createContainerControl(Composite parent) {
    // Horizontal sash so the left and right panes sit side by side.
    HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.RIGHT | SWT.HORIZONTAL);
    return sashForm;
  }

  /**
   * 创建主布局。
   *
   * @param parent
   *          父组件
   */
  private void createMainArea(Composite parent) {
    //左布局。
    createLeftComposite(parent);
    //右布局。
    createRightComposite(parent);
  }

  /**
   * 创建左布局。
   *
   * @param parent 父布局
   */
  protected void createLeftComposite(Composite parent) {
    // Zero margins and spacing let the grid fill the left pane edge to edge.
    cmpLeft = new Composite(parent, SWT.NONE);
    GridLayout glCmpLeft = new GridLayout();
    glCmpLeft.marginWidth = 0;
    glCmpLeft.marginHeight = 0;
    glCmpLeft.verticalSpacing = 0;
    cmpLeft.setLayout(glCmpLeft);
    //构建grid复合区。
    createGridTreeViewer(cmpLeft);
    //初始化树节点控制层
    initTreeNodeControler();
    //设置grid的内容。
    setGridInput();
  }

  /**
   * 创建右布局。
   *
   * @param parent 父布局
   */
  private void createRightComposite(Composite parent) {
    // The right pane holds only the monitored-file list, filling all of its space.
    Composite cmpRight = new Composite(parent, SWT.NONE);
    GridLayout glCmpRight = new GridLayout();
    glCmpRight.marginWidth = 0;
    glCmpRight.marginHeight = 0;
    cmpRight.setLayout(glCmpRight);
    //构造文件集合列表界面。
    monFileSetComposite = new MonFileSetComposite(cmpRight, SWT.NONE);
    // Gives the file list a back reference to this composite.
    monFileSetComposite.setSurveyComposite(this);
    monFileSetComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
  }

  /**
   * 构建grid复合区。
   *
   * @param parent 父对象
   */
  private void createGridTreeViewer(Composite parent) {
    // Border plus both scroll bars; rows can be wide and numerous.
    gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    grid = gridTreeViewer.getGrid();
    // Registers the shared custom grid-tree events on the viewer before any columns are created.
    GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
    grid.setLayoutData(new GridData(GridData.FILL_BOTH));
    grid.setLinesVisible(true);
    grid.setHeaderVisible(true);
    // Cell selection plus a row header lets a single value cell take focus, which
    // insertSpecialChar relies on through grid.getFocusCell().
    grid.setCellSelectionEnabled(true);
    grid.setRowHeaderVisible(true);

    //获取列信息。
    ColumnPropertyPersistent columnPropPersist = new ColumnPropertyPersistent();
    // Columns come from the persisted scheme file. columnList keeps them in scheme order so
    // insertSpecialChar can map a focus column index to a field name.
    GridProperty gridProperty = columnPropPersist.readScheme(schemeName);
    columnList = gridProperty.getColumns();

    //列生成器。
    ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);

    //数据访问器。
    surveyDataViewer = new SurveyDataViewer();
    // The same SurveyDataViewer instance reads and writes row values. setValue reaches it again
    // through generator.getDataViewers().get(TreeNode.class).
    columnGenerator.registDataViewer(TreeNode.class, surveyDataViewer);
    //生成列。
    columnGenerator.generateColumns();
    // Editing support must be attached after generateColumns, because it looks up the generated
    // "data.value" column by key.
    handleColumnViewerEditor(columnGenerator);
    //处理单元格颜色
    handleColumnViewerLabelProvider(columnGenerator);
    // The content provider is set before buildGridLicense adds the filter and before any input
    // arrives.
    gridTreeViewer.setContentProvider(surveyContentProvider);
    //构建监听、过滤和菜单。
    buildGridLicense();
    // Expanding here has no effect until input is set; setGridInput expands again after each new
    // input.
    gridTreeViewer.expandAll();
    //注册到审核功能
    addGrid2CostAudit();
  }

  /**
   * 将grid注册到审核功能。
   */
  protected void addGrid2CostAudit() {
    // Lets the cost audit feature reach this grid viewer.
    CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
  }

  /**
   * 构建网格的监听、过滤、菜单系统。将一些和某些界面强相关的操作抽取出来到这里。
   */
  private void buildGridLicense() {
    //构建按键监听。
    grid.addKeyListener(surveyCompositeCtrl.buildGridDelKeyListener());
    // When focus leaves the grid the selection is cleared, so no stale highlighted cell stays
    // after the user moves elsewhere.
    grid.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        ((Grid) e.widget).deselectAll();
      }
    });
    // A SurveyViewerFilter decides which survey rows are visible.
    gridTreeViewer.addFilter(new SurveyViewerFilter());
    surveyCompositeCtrl.buildPopupMenu();
  }

  /**
   * 设置单元格颜色
   * @param generator
   */
  protected void handleColumnViewerLabelProvider(ColumnGenerator generator) {
    // Each generated column gets its own label provider, keyed by the column's field name. The
    // label provider gets all registered data viewers so it can read the row value.
    Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
    for (String key : viewerColumnMap.keySet()) {
      GridViewerColumn contenViewerColumn = viewerColumnMap.get(key);
      SurveyColumnLabelProvider labelProvider = new SurveyColumnLabelProvider(key, generator.getDataViewers());
      //设置列颜色
      labelProvider.setStyleName(generator.getColumnPropertys().get(key).getStyleName());
      contenViewerColumn.setLabelProvider(labelProvider);

    }
  }

  /**
   * handleColumnViewerEditor.
   *
   * @param generator ColumnGenerator
   */
  protected void handleColumnViewerEditor(final ColumnGenerator generator) {
    Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
    // Only the "data.value" column gets editing support; every other column from the scheme stays
    // read only.
    GridViewerColumn contenViewerColumn = viewerColumnMap.get("data.value");
    contenViewerColumn.setEditingSupport(new EditingSupportAdapter(gridTreeViewer, grid) {
      // Lazily created read-only combo, reused for every row of this adapter that needs a
      // selection-only list.
      private ComboBoxTextCellEditor readOnlyCombo;
      // Last element passed to getCellEditor. getComboBoxTextCellEditor has no element parameter,
      // so it reads this field to decide which combo to return.
      private Object element = null;

      @Override
      protected boolean canEdit(Object element) {
        // Delegates to viewerEditorCanEdit so subclasses can narrow which rows are editable.
        return viewerEditorCanEdit(element);
      }

      @Override
      protected CellEditor getCellEditor(Object element) {
        //将element也记住，避免在getComboBoxTextCellEditor()中接收不到element。
        this.element = element;
        // Each row is a TreeNode whose data is a SurveyItem; the editor kind follows the item's
        // class type.
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        SurveyItem.ClassType type = item.getClassType();
        if (type == SurveyItem.ClassType.BOOLEAN) {
          return getCheckboxEditor();
        } else if (type == SurveyItem.ClassType.DATE) {
          return getDatePickerCellEditor();
        } else if (type == SurveyItem.ClassType.OPTION) {
          // City names come from the "city" options of the "工程信息" list, in list order.
          if ("地市".equalsIgnoreCase(item.getName())) {
            //获取市级区域列表。
            OptionList optionList = SystemOption.getOptionList("工程信息");
            List<Option> areaList = optionList.getOptionListByType("city");
            List<String> citys = new ArrayList<String>();
            for (Option o: areaList) {
              citys.add(citys.size(), o.getName());
            }
            //这里设置选项。
            getComboBoxTextCellEditor().setItems(citys.toArray(new String[0]));
          } else if ("材料库".equalsIgnoreCase(item.getName())) {
            //设置材料库对象。
            List<String> dbNames = MateDest.MateDB.getNames();
            // When no material library names exist the combo keeps whatever items it last held.
            if ((dbNames != null) && !dbNames.isEmpty()) {
              getComboBoxTextCellEditor().setItems(dbNames.toArray(new String[dbNames.size()]));
            }
          } else if ("计价方式".equalsIgnoreCase(item.getName())) {
            // The survey's owner decides the choices. Only a Project using the 17 cost quota also
            // gets "模拟清单计价"; every other owner gets the two basic choices.
            IScript owner = item.getOwner().getOwner();
            if (!(owner instanceof Project)) {
              getComboBoxTextCellEditor().setItems(new String[] {"清单计价", "定额计价" });
            } else if (CostQuotaUtil.is17CostQuota((Project) owner)) {
              getComboBoxTextCellEditor().setItems(new String[] {"清单计价", "定额计价", "模拟清单计价" });
            } else {
              getComboBoxTextCellEditor().setItems(new String[] {"清单计价", "定额计价" });
            }
          } else if ("取费层次".equalsIgnoreCase(item.getName())) {
            getComboBoxTextCellEditor().setItems(new String[] {"单位工程取费", "分部工程取费" });
          } else if ("区县".equalsIgnoreCase(item.getName())) {
            // The county list depends on the current "地市" item. An empty city gives an empty list.
            // A city that matches no option leaves the combo items unchanged, because no branch
            // sets them.
            OptionList optionList = SystemOption.getOptionList("工程信息");
            List<Option> areaList = optionList.getOptionListByType("city");
            //查询设置父类。
            Survey survey = item.getOwner();
            SurveyItem surveyCity = survey.getItemByName("地市");
            if ((surveyCity == null) || StringUtil.isStringEmptyOrNull(surveyCity.getValue())) {
              getComboBoxTextCellEditor().setItems(new String[] {});
            } else {
              //在areaList中查找父类的信息。
              for (Option option: areaList) {
                if (surveyCity.getValue().equals(option.getName())) {
                  List<String> country = new ArrayList<String>();
                  for (OptionItem o: option.getOptionItemList()) {
                    country.add(country.size(), o.getName());
                  }

                  //这里设置选项。
                  getComboBoxTextCellEditor().setItems(country.toArray(new String[0]));
                  // City names are matched exactly; the first match supplies its counties and the
                  // search stops.
                  break;
                }
              }
            }
          } else if ("费用定额".equalsIgnoreCase(item.getName())) {
            // Cost quota file names come from the cost quota file service; getCostQuotaFiles
            // returns an empty array rather than null.
            String[] items = getCostQuotaFiles();
            getComboBoxTextCellEditor().setItems(items);
          } else if ("合同形式".equalsIgnoreCase(item.getName())) {
            List<String> values = new ArrayList<String>();
            // Fixed three contract forms, shown in this order.
            Collections.addAll(values, new String[] {"总价包干", "单价包干", "标后单价包干" });
            //这里设置选项。
            getComboBoxTextCellEditor().setItems(values.toArray(new String[0]));
          } else if ("编制类型".equalsIgnoreCase(item.getName()) || "结构质式".equalsIgnoreCase(item.getName())) {
            //编制类型设置。
            boolean is17CostQuota = CostQuotaUtil.is17CostQuota(costItem);
            // The option key is the item name, prefixed for 17 cost quotas; for example "结构质式"
            // becomes "2017结构质式".
            String editType = getEditType(item, is17CostQuota);
            //设置编制类型或结构质式属性。
            OptionList optionList = SystemOption.getOptionList("概况信息");
            if (optionList != null) {
              getComboBoxTextCellEditor().setItems(SystemOption.getOptionItems(optionList, editType));
            }
          } else {
            //设置概况的选项。
            OptionList optionList = SystemOption.getOptionList("概况信息");
            if (optionList != null) {
              // Other option items use their edit value as the key into the "概况信息" options.
              getComboBoxTextCellEditor().setItems(SystemOption.getOptionItems(optionList, item.getEditValue()));
            }
          }
          // A null item value is shown as an empty combo text.
          String value = item.getValue();
          if (value == null) {
            value = "";
          }
          // The combo is seeded with the stored value so getValue, which reads the combo, returns
          // it unchanged until the user picks another entry.
          getComboBoxTextCellEditor().setValue(value);
          return getComboBoxTextCellEditor();
        } else {
          // Text editor for all other class types, made read-only when the item is read only.
          return super.getTextEditor(item.isReadOnly());
        }
      }

      @Override
      public ComboBoxTextCellEditor getComboBoxTextCellEditor() {
        // Rows with one of the seven names below get the shared selection-only combo; all other
        // rows get the base adapter's combo.
        if ((element != null) && (element instanceof TreeNode)) {
          TreeNode node = (TreeNode) element;
          SurveyItem item = (SurveyItem) node.getData();
          String name = item.getName();
          if (("碎砾石".equals(name)) || ("编制类型".equals(name))
              || ("材料库".equals(name)) || ("费用定额".equals(name))
              || ("取费层次".equals(name)) || ("地市".equals(name))
              || ("区县".equals(name))) {
            if (readOnlyCombo == null) {
              //只读下拉框，只能选择。
              readOnlyCombo = new ComboBoxTextCellEditor(grid, new String[0], SWT.READ_ONLY) {
                @Override
                public void activate(ColumnViewerEditorActivationEvent activationEvent) {
                  //不做激活处理。
                }
              };
            }
            return readOnlyCombo;
          }
        }
        return super.getComboBoxTextCellEditor();

      }

      @Override
      protected Object getValue(Object element) {
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        String value = item.getValue();
        // The "发包价合计" value must parse as a double; it is shown with the default decimal
        // formatting.
        if ("发包价合计".equals(item.getName())) {
          //按默认精度格式化。
          return StringUtil.formatDecimalByDef(Double.valueOf(value));
        } else if (item.getClassType() == SurveyItem.ClassType.OPTION) {
          // For option rows the editor value comes from the combo, which getCellEditor seeded with
          // the stored value.
          return getComboBoxTextCellEditor().getValue();
        } else if (item.getClassType() == SurveyItem.ClassType.BOOLEAN) {
          // Boolean rows are stored as "是" or "否"; only "是" ticks the checkbox.
          return value.equals("是");
        } else if (item.getClassType() == SurveyItem.ClassType.EXPRESSION) {
          // Expression rows show the computed value when read only and the editable expression
          // text otherwise.
          if (item.isReadOnly()) {
            return item.getValue();
          } else {
            return item.getEditValue();
          }
        }
        return value;
      }

      @Override
      protected void setValue(Object element, Object value) {
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        // Read-only items are never changed, even if an editor was opened for them.
        if (item.isReadOnly()) {
          //只读则不处理。
          return;
        }
        String sItemName = item.getName();
        // The linked-name pairs are handled first; when the helper has written both items it
        // returns true and nothing else runs.
        if (dealSynZJAndZJZXR(generator, value, item, sItemName)) {
          return;
        }
        // City, county, cost quota, material library, cost level and calc type each have their own
        // handler, which does its own update and refresh and then returns before the generic write
        // below.
        if ("地市".equals(sItemName)) {
          dealProjectCity(value, item);
          return;
        }
        if ("区县".equals(sItemName)) {
          dealProjectCountry(value, item);
          return;
        }
        if ("费用定额".equals(sItemName)) {
          //免费用户不能切换费用定额
          if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
          }
          dealChangeCostQuota(value, item);
          return;
        }
        if ("材料库".equals(sItemName)) {
          IScript owner = item.getOwner().getOwner();
          // The material library changes only when the survey belongs to a Project; the viewer is
          // refreshed so changed rows show at once.
          if ((owner != null) && (owner instanceof Project)) {
            Project project = (Project) owner;
            MaterialChangeUtil.changeMaterialSurveyItem(project, (String) value);
            getViewer().refresh();
          }
          return;
        }
        if ("取费层次".equals(sItemName)) {
          IScript owner = item.getOwner().getOwner();
          if (!(owner instanceof Project)) {
            return;
          }
          Project project = (Project) owner;
          // The old value is passed so the switch can be skipped when the choice is unchanged.
          switchProjectCostLevel(project, value, item.getValue());
          return;
        }
        if ("计价方式".equals(sItemName)) {
          setCalcType(value, item);
          return;
        }

        // Checkbox values are turned back into the "是"/"否" strings that getValue expects.
        if (value instanceof Boolean) {
          Boolean obj = (Boolean) value;
          value = (obj == true) ? "是" : "否";
        }

        try {
          // An option value equal to the stored one ends the edit here, so the project is not
          // marked dirty.
          if (SurveyItem.ClassType.OPTION == item.getClassType()) {
            String newScreeType = (String) value;
            if (newScreeType.equals(item.getValue())) {
              return;
            }

            // Changing "碎砾石" replaces material types project-wide, so the user must confirm first.
            // The message names the opposite type: picking "砾石" names "碎石" as the type being
            // replaced, and any other pick names "砾石".
            if ("碎砾石".equals(sItemName)) {
              String msg = "是否修改工程碎砾石选项为%s？修改后，工程中所有的%s类型材料将会替换为%s类型材料。";
              String showMsg = "";
              if ("砾石".equals(value)) {
                showMsg = String.format(msg, value, "碎石", value);
              } else {
                showMsg = String.format(msg, value, "砾石", value);
              }
              // Any answer other than 0 cancels the change.
              if (DialogAssistant.openQuestion(showMsg) != 0) {
                return;
              }
              // The value is stored and the stone change applied only when the survey belongs to a
              // Project; otherwise nothing is written.
              IScript owner = item.getOwner().getOwner();
              if ((owner != null) && (owner instanceof Project)) {
                getComboBoxTextCellEditor().setValue(value);
                item.setValue(newScreeType);
                Project project = (Project) owner;
                StoneAdjustDealer.getInstance().doProjectStoneChange(project);
              }
            } else {
              // Other option items store the chosen string; a non-string value is stored as an
              // empty string.
              getComboBoxTextCellEditor().setValue(value);
              if (value instanceof String) {
                item.setValue((String) value);
              } else {
                item.setValue("");
              }
            }
          } else if (SurveyItem.ClassType.EXPRESSION == item.getClassType()) {
            // Expression items keep the typed text as their edit value. Plain text, date and
            // boolean values are written later through the data viewer.
            item.setEditValue(String.valueOf(value));
          }
        } catch (NumberFormatException e) {
          String info = String.format("输入错误，字段“%s”类型为“%s”", sItemName, item.getClassType().getName());
          DialogAssistant.openInfomation(info);
          return;
        } catch (ParseException e) {
          String info = String.format("输入错误，字段“%s”类型为“%s”", sItemName, item.getClassType().getName());
          DialogAssistant.openInfomation(info);
          return;
        }
        //校验工程名称。
        if ("工程名称".equals(sItemName)) {
          // A root Project with a locked name refuses the rename before any value is written
          // through the data viewer.
          IBaseItem root = costItem.getRoot();
          if (root instanceof Project) {
            boolean bLock = ((Project) root).isProjectNameLock();
            if (bLock) {
              DialogAssistant.openInfomation("工程名被锁，无法修改");
              return;
            }
          }
          // Names containing any of \ / : * ? " < > | are refused with a message.
          if (!checkNameLegality((String) value)) {
            DialogAssistant.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
            return;
          }
        }

        // The current-period name and creation time go to setCurrentInfo, which does nothing in
        // this class.
        if ("本期名称".equals(sItemName)
            || "本期创建时间".equals(sItemName)) {
          setCurrentInfo(item, value);
        } else {
          (generator.getDataViewers().get(TreeNode.class))
              .setFieldValue(element, "data.value", value);
          if ("工程名称".equals(sItemName)) {
            refreshRelation((String) value);
          }
          // Refresh, re-expand and mark the project dirty after a successful generic write.
          afterSetValue();
        }
      }

    });
  }

  /**
   * Empty hook for current-period fields; as shown, edits to these two items are dropped.
   */
  protected void setCurrentInfo(SurveyItem item, Object value) {
  }

  /**
   * 设置编制类型或结构质式属性。
   * @param item 属性项
   * @param is17CostQuota 是否是2017定额
   * @return Edittype属性
   */
  protected String getEditType(SurveyItem item, boolean is17CostQuota) {
    // The key is the item name, prefixed with "2017" for 17 cost quotas; for example "编制类型"
    // becomes "2017编制类型".
    String editType = item.getName();
    if (is17CostQuota) {
      editType = "2017" + editType;
    }
    return editType;
  }

  /**
   * Group rows only organise children and are never edited; all other rows are editable here.
   */
  protected boolean viewerEditorCanEdit(Object element) {
    TreeNode node = (TreeNode) element;
    SurveyItem item = (SurveyItem) node.getData();
    if (SurveyItem.ClassType.GROUP == item.getClassType()) {
      return false;
    }
    return true;
  }

  /**
   * Same editing flow as handleColumnViewerEditor, with edits limited to rows named in
   * canEditRows. Compared with that method, "计价方式" always offers the two basic choices, "合同形式"
   * takes its options from the general "概况信息" branch, there is no project-name lock check, the
   * current-period items are not routed to setCurrentInfo, and a rename does not update the
   * project or the view title.
   */
  protected void handleColumnViewerEditorWithRows(final ColumnGenerator generator, final List<String> canEditRows) {
    Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
    GridViewerColumn contenViewerColumn = viewerColumnMap.get("data.value");
    contenViewerColumn.setEditingSupport(new EditingSupportAdapter(gridTreeViewer, grid) {
      private ComboBoxTextCellEditor readOnlyCombo;
      private Object element = null;

      @Override
      protected boolean canEdit(Object element) {
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        if (SurveyItem.ClassType.GROUP == item.getClassType()) {
          return false;
        }
        // A null or empty canEditRows list allows every non-group row.
        if (CollectionUtil.isEmpty(canEditRows)) {
          return true;
        }
        return canEditRows.contains(item.getName());
      }

      @Override
      protected CellEditor getCellEditor(Object element) {
        //将element也记住，避免在getComboBoxTextCellEditor()中接收不到element。
        this.element = element;
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        SurveyItem.ClassType type = item.getClassType();
        if (type == SurveyItem.ClassType.BOOLEAN) {
          return getCheckboxEditor();
        } else if (type == SurveyItem.ClassType.DATE) {
          return getDatePickerCellEditor();
        } else if (type == SurveyItem.ClassType.OPTION) {
          if ("地市".equalsIgnoreCase(item.getName())) {
            //获取市级区域列表。
            OptionList optionList = SystemOption.getOptionList("工程信息");
            List<Option> areaList = optionList.getOptionListByType("city");
            List<String> citys = new ArrayList<String>();
            for (Option o: areaList) {
              citys.add(citys.size(), o.getName());
            }
            //这里设置选项。
            getComboBoxTextCellEditor().setItems(citys.toArray(new String[0]));
          } else if ("材料库".equalsIgnoreCase(item.getName())) {
            //设置材料库对象。
            List<String> dbNames = MateDest.MateDB.getNames();
            if ((dbNames != null) && !dbNames.isEmpty()) {
              getComboBoxTextCellEditor().setItems(dbNames.toArray(new String[dbNames.size()]));
            }
          } else if ("计价方式".equalsIgnoreCase(item.getName())) {
            // Only the two basic calc types are offered here, whatever the cost quota.
            getComboBoxTextCellEditor().setItems(new String[] {"清单计价", "定额计价" });
          } else if ("取费层次".equalsIgnoreCase(item.getName())) {
            getComboBoxTextCellEditor().setItems(new String[] {"单位工程取费", "分部工程取费" });
          } else if ("区县".equalsIgnoreCase(item.getName())) {
            OptionList optionList = SystemOption.getOptionList("工程信息");
            List<Option> areaList = optionList.getOptionListByType("city");
            //查询设置父类。
            Survey survey = item.getOwner();
            SurveyItem surveyCity = survey.getItemByName("地市");
            // With no city value the county list is empty; a city that matches no option leaves
            // the combo items unchanged.
            if ((surveyCity == null) || StringUtil.isStringEmptyOrNull(surveyCity.getValue())) {
              getComboBoxTextCellEditor().setItems(new String[] {});
            } else {
              //在areaList中查找父类的信息。
              for (Option option: areaList) {
                if (surveyCity.getValue().equals(option.getName())) {
                  List<String> country = new ArrayList<String>();
                  for (OptionItem o: option.getOptionItemList()) {
                    country.add(country.size(), o.getName());
                  }
                  //这里设置选项。
                  getComboBoxTextCellEditor().setItems(country.toArray(new String[0]));
                  break;
                }
              }
            }
          } else if ("费用定额".equalsIgnoreCase(item.getName())) {
            String[] items = getCostQuotaFiles();
            getComboBoxTextCellEditor().setItems(items);
          } else if ("编制类型".equalsIgnoreCase(item.getName()) || "结构质式".equalsIgnoreCase(item.getName())) {
            //编制类型设置。
            boolean is17CostQuota = CostQuotaUtil.is17CostQuota(costItem);
            String editType = getEditType(item, is17CostQuota);
            //设置编制类型或结构质式属性。
            OptionList optionList = SystemOption.getOptionList("概况信息");
            if (optionList != null) {
              getComboBoxTextCellEditor().setItems(SystemOption.getOptionItems(optionList, editType));
            }
          } else {
            //设置概况的选项。
            OptionList optionList = SystemOption.getOptionList("概况信息");
            if (optionList != null) {
              getComboBoxTextCellEditor().setItems(SystemOption.getOptionItems(optionList, item.getEditValue()));
            }
          }
          String value = item.getValue();
          if (value == null) {
            value = "";
          }
          getComboBoxTextCellEditor().setValue(value);
          return getComboBoxTextCellEditor();
        } else {
          return super.getTextEditor(item.isReadOnly());
        }
      }

      @Override
      public ComboBoxTextCellEditor getComboBoxTextCellEditor() {
        // Same seven names get the shared selection-only combo here.
        if ((element != null) && (element instanceof TreeNode)) {
          TreeNode node = (TreeNode) element;
          SurveyItem item = (SurveyItem) node.getData();
          String name = item.getName();
          if (("碎砾石".equals(name)) || ("编制类型".equals(name))
              || ("材料库".equals(name)) || ("费用定额".equals(name))
              || ("取费层次".equals(name)) || ("地市".equals(name))
              || ("区县".equals(name))) {
            if (readOnlyCombo == null) {
              //只读下拉框，只能选择。
              readOnlyCombo = new ComboBoxTextCellEditor(grid, new String[0], SWT.READ_ONLY) {
                @Override
                public void activate(ColumnViewerEditorActivationEvent activationEvent) {
                  //不做激活处理。
                }
              };
            }
            return readOnlyCombo;
          }
        }
        return super.getComboBoxTextCellEditor();

      }

      @Override
      protected Object getValue(Object element) {
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        String value = item.getValue();
        if ("发包价合计".equals(item.getName())) {
          //按默认精度格式化。
          return StringUtil.formatDecimalByDef(Double.valueOf(value));
        } else if (item.getClassType() == SurveyItem.ClassType.OPTION) {
          return getComboBoxTextCellEditor().getValue();
        } else if (item.getClassType() == SurveyItem.ClassType.BOOLEAN) {
          return value.equals("是");
        } else if (item.getClassType() == SurveyItem.ClassType.EXPRESSION) {
          if (item.isReadOnly()) {
            return item.getValue();
          } else {
            return item.getEditValue();
          }
        }
        return value;
      }

      @Override
      protected void setValue(Object element, Object value) {
        TreeNode node = (TreeNode) element;
        SurveyItem item = (SurveyItem) node.getData();
        // Read-only items are ignored.
        if (item.isReadOnly()) {
          //只读则不处理。
          return;
        }
        String sItemName = item.getName();
        // The linked pairs are written together, and the method ends when the helper reports it
        // handled them.
        if (dealSynZJAndZJZXR(generator, value, item, sItemName)) {
          return;
        }
        if ("地市".equals(sItemName)) {
          dealProjectCity(value, item);
          return;
        }
        if ("区县".equals(sItemName)) {
          dealProjectCountry(value, item);
          return;
        }
        if ("费用定额".equals(sItemName)) {
          //免费用户不能切换费用定额
          if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
          }
          dealChangeCostQuota(value, item);
          return;
        }
        if ("材料库".equals(sItemName)) {
          IScript owner = item.getOwner().getOwner();
          if ((owner != null) && (owner instanceof Project)) {
            Project project = (Project) owner;
            MaterialChangeUtil.changeMaterialSurveyItem(project, (String) value);
            getViewer().refresh();
          }
          return;
        }
        if ("取费层次".equals(sItemName)) {
          IScript owner = item.getOwner().getOwner();
          if (!(owner instanceof Project)) {
            return;
          }
          Project project = (Project) owner;
          switchProjectCostLevel(project, value, item.getValue());
          return;
        }
        if ("计价方式".equals(sItemName)) {
          setCalcType(value, item);
          return;
        }
        // Checkbox values become "是" or "否".
        if (value instanceof Boolean) {
          Boolean obj = (Boolean) value;
          value = (obj == true) ? "是" : "否";
        }
        try {
          if (SurveyItem.ClassType.OPTION == item.getClassType()) {
            String newScreeType = (String) value;
            // An unchanged option value ends the edit without marking the project dirty.
            if (newScreeType.equals(item.getValue())) {
              return;
            }

            if ("碎砾石".equals(sItemName)) {
              String msg = "是否修改工程碎砾石选项为%s？修改后，工程中所有的%s类型材料将会替换为%s类型材料。";
              String showMsg = "";
              if ("砾石".equals(value)) {
                showMsg = String.format(msg, value, "碎石", value);
              } else {
                showMsg = String.format(msg, value, "砾石", value);
              }
              // Only answer 0 goes on with the project-wide stone change.
              if (DialogAssistant.openQuestion(showMsg) != 0) {
                return;
              }
              IScript owner = item.getOwner().getOwner();
              if ((owner != null) && (owner instanceof Project)) {
                getComboBoxTextCellEditor().setValue(value);
                item.setValue(newScreeType);
                Project project = (Project) owner;
                StoneAdjustDealer.getInstance().doProjectStoneChange(project);
              }
            } else {
              getComboBoxTextCellEditor().setValue(value);
              if (value instanceof String) {
                item.setValue((String) value);
              } else {
                item.setValue("");
              }
            }
          } else if (SurveyItem.ClassType.EXPRESSION == item.getClassType()) {
            item.setEditValue(String.valueOf(value));
          }
        } catch (NumberFormatException e) {
          String info = String.format("输入错误，字段“%s”类型为“%s”", sItemName, item.getClassType().getName());
          DialogAssistant.openInfomation(info);
          return;
        } catch (ParseException e) {
          String info = String.format("输入错误，字段“%s”类型为“%s”", sItemName, item.getClassType().getName());
          DialogAssistant.openInfomation(info);
          return;
        }
        //校验工程名称。
        if ("工程名称".equals(sItemName)) {
          // Only the character rule is checked here; the name lock is not consulted.
          if (!checkNameLegality((String) value)) {
            DialogAssistant.openInfomation("您的工程名称包含非法字符\\/:*?\"<>|，请修改工程名称。");
            return;
          }
        }
        (generator.getDataViewers().get(TreeNode.class))
            .setFieldValue(element, "data.value", value);
        afterSetValue();
      }
    });
  }

  /**
   * 移除本费用定额关联的强制增加的费用。
   *
   * @param quotas 定额。
   */
  private void removeFallRefQuota(List<Quota> quotas) {
    // Removes only quotas tagged QUOTA_GEN_BY_FALLEFFECT whose owner is a Listing. Each one is
    // deleted from its listing and then sends an UPMSG_TYPE calc notice so totals above it update.
    for (Quota quota: quotas) {
      if (TagDef.hasTag(quota, TagDef.QUOTA_GEN_BY_FALLEFFECT)) {
        IBaseItem owner = quota.getOwner();
        if (owner instanceof Listing) {
          //强制移除。
          ((Listing) owner).delete(quota);
          quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        }
      }
    }
  }

  /**
   * 处理区县切换。
   *
   * @param value Object
   * @param item SurveyItem
   */
  protected void dealProjectCountry(Object value, SurveyItem item) {
    // The county item is updated only when the value really changed; value must be non-null.
    if (value.equals(item.getValue())) {
      return;
    }
    try {
      //这里是直接修改的Property数据。
      item.setValue((String) value);
      gridTreeViewer.refresh();
      //同步工程条件。
      dealCondSet("区县", value);
      //处理价格调节基金。
      dealJGTZJJ(item, value);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * 切换工程计价层次。
   *
   * @param project 工程对象
   * @param value 要切换的计价层次value（中文）
   * @param oldValue 切换前计价层次value（中文）
   */
  private void switchProjectCostLevel(Project project, Object value, String oldValue) {
    // A null old value never matches, so the switch dialog opens.
    if ((oldValue != null) && oldValue.equals(value)) {
      return;
    }
    // The view is rebuilt once the dialog's open call returns, whatever the user chose in it.
    CostLevelSwitchDialog dialog = new CostLevelSwitchDialog(getShell(), project, (String) value);
    dialog.open();
    ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
    // With no active project detail view there is nothing to rebuild.
    if (view == null) {
      return;
    }
    // The tab layout is read again for the project, then the tab controls, the project tree and
    // the other views except reports are refreshed.
    view.setTabItemsArrangeList(TabItemSchemePersistent.getViewsArranges(project));
    view.resetTabItemControl(project);
    view.getProjectTreeComposite().refresh(project);
    ProjectViewUtils.refreshViewsExceptReport();
  }

  /**
   * 切换费用定额。
   *
   * @param value Object
   * @param item SurveyItem
   */
  private void dealChangeCostQuota(Object value, SurveyItem item) {
    // Choosing the current cost quota again does nothing.
    if (value.equals(item.getValue())) {
      //没切换定额不处理
      return;
    }
    IBaseItem root = costItem.getRoot();
    if (root instanceof Project) {
      // Only a root Project can switch cost quota, and only after the user confirms the data loss
      // warning.
      if (!DialogAssistant.openConfirm("切换费用定额，费用项的费率和工程的费用表均会更新，导致相关数据丢掉，确定要切换？\n"
          + "(注：切换后造价会有偏差,审核数据、发包价数据会清空)")) {
        return;
      }
      // The survey item takes the new quota name before the progress run. If the run fails, the
      // old name is put back and the user is told; the views below are refreshed in any case.
      final String oldCostQuotaName = item.getValue();
      // The new name is stored and shown before the long run starts.
      setSurveyItemValue(value, item);
      ProgressDialog dialog = new ProgressDialog(getShell(), "切换费用定额");
      // The switch cannot be cancelled half way.
      dialog.setCancelable(false);
      final String costQuotaName = (String) value;
      final Project prj = (Project) root;
      try {
        dialog.run(true, false, new IRunnableWithProgress() {
          @Override
          public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            // -1 is IProgressMonitor.UNKNOWN, giving an indeterminate progress bar.
            monitor.beginTask("正在切换费用定额……", -1);
            // 重新建立model
            clearBidProjectModelAndInit(prj);
            //处理数据库
            dealMaterialDB(costQuotaName);
            //如果切换到16或17定额，调整设备是否计入合计
            deal16CostQuotqEquipment(prj, costQuotaName);
            //设置人工费指数
            dealRGFZS(prj, costQuotaName);
            //切换定额
            boolean befStat = prj.isUseBeforeTaxPrice();
            FBJActionUtil.dealFBJ(prj, costQuotaName);
            CostQuotaUtil.changeCostQuota(prj, costQuotaName);
            // The GCTZ parameter is cleared after the quota change.
            prj.getProjectParam().setObjectParam("GCTZ", null);
            // If the switch changed whether before-tax prices are used, the monitored price files
            // are applied again for the project.
            if (prj.isUseBeforeTaxPrice() != befStat) {
              //税前价状态变化后需重新应用信息价
              JobProgress jobProgress = new JobProgress(monitor);
              jobProgress.setMessage("正在应用信息价");
              ApplyMonFileHandler handler = new ApplyMonFileHandler(jobProgress, prj, costItem, false);
              handler.applyMonFile();
            }
            monitor.done();
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
        // On any failure the previous quota name is put back into the survey item and the user is
        // told.
        setSurveyItemValue(oldCostQuotaName, item);
        DialogAssistant.openInfomation("切换费用定额失败。");
      }
      // The views below are rebuilt whether the run succeeded or failed.
      ProjectDetailView projectDetailView = refreshTabItems(prj);
      refreshComposit();
      //刷新工具栏状态
      refreshToolBar(prj);
      //刷新相关页签
      projectDetailView.getTabItemControlHolder().refreshComposite(GrpListingComposite.class);
      projectDetailView.getTabItemControlHolder().refreshComposite(UnitGrpListingComposite.class);
      projectDetailView.getTabItemControlHolder().refreshComposite(EquipmentComposite.class);
      //刷新页签功能
      ProjectViewUtils.refreshCTabItemFunc();
      // Finally the quota helper is told to check quota limits under the current quota.
      prj.getQuotaHelper().notifyQuotaLimit();
    }

  }

  /**
   * 刷新界面。
   * @param prj 工程
   * @return 工程详情界面
   */
  protected ProjectDetailView refreshTabItems(final Project prj) {
    // Resets the active project detail view for this project: tab order, tab controls, navigation
    // tree and selection, then shows the view. The view is returned for further tab refreshes.
    ProjectDetailView projectDetailView = ProjectViewUtils.getActiveProjectDetailView();
    projectDetailView.setTabItemsArrangeList(TabItemSchemePersistent.getViewsArranges(prj));
    projectDetailView.resetTabItemControl(prj);
    projectDetailView.getProjectTreeComposite().getGridTreeViewer().refresh();
    // Selection for this project is set to its "Project" node.
    projectDetailView.setPrjSelIndexMap(prj, "Project");
    projectDetailView.showView();
    ProjectViewUtils.refreshViewsExceptReport();
    return projectDetailView;
  }

  /**
   * 重置和初始化ProjectBidModel。
   * @param project 工程
   */
  private void clearBidProjectModelAndInit(final Project project) {
    // The model is cleared before it is read back, and the model returned is seeded with the
    // current project total.
    project.setProjectBidModel(null);
    ProjectBidModel projectBidModel = project.getProjectBidModel();
    projectBidModel.setbValue(project.getProjectTotal());
    Double zlje = project.getValueByName("ZLJEHJ");
    // Missing named values are seeded as 0; for example a null ZLJEHJ gives setZlje(0).
    projectBidModel.setZlje((zlje == null ? 0 : zlje));
    Double zygc = project.getValueByName("ZYGCZGJHJ");
    projectBidModel.setZygc((zygc == null ? 0 : zygc));
    Double jgcl = project.getValueByName("ATJGCL");
    projectBidModel.setJgcl((jgcl == null ? 0 : jgcl));
  }

  /**
   * 刷新工具栏。
   * @param project 工程
   */
  private void refreshToolBar(final Project project) {
    //投标模式
    ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.CostBidExecuteAction",
        project.isInBiding());
    ActionInternalUtil.setToolTipText("com.drametia.atom.shell.CostBidExecuteAction",
        project.isInBiding() ? "退出投标" : "进入投标");
    ActionInternalUtil.setToolBarActionEnable("com.drametia.atom.shell.CostBidExecuteAction",
        CostQuotaUtil.is17CostQuota(project) && !project.isInControlling());
    //控制价形式
    ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.CostControlExecuteAction",
        project.isInControlling());
    ActionInternalUtil.setToolTipText("com.drametia.atom.shell.CostControlExecuteAction",
        project.isInControlling() ? "退出控制价" : "进入控制价");
    ActionInternalUtil.setToolBarActionEnable("com.drametia.atom.shell.CostControlExecuteAction",
        !project.isInBiding());
    // Outside model mode both budget-to-control and control edit lock actions are disabled; in
    // model mode the lock shows the project's editable state.
    if (!project.isInModel()) {
      ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", false);
      ActionInternalUtil.setActionEnable("com.drametia.atom.shell.ControlEditLockAction", false);
    } else {
      //控制价编辑锁
      ActionInternalUtil.setToolBarActionCheck("com.drametia.atom.shell.ControlEditLockAction",
          project.isControlPriceEditable());
      ActionInternalUtil.setActionEnable("com.drametia.atom.shell.Budget2ControlAction", true);

    }
    // Lock states for AQWM and QT rules follow the project's lock flags.
    CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.AQWM, project.isAQWMSGFLock());
    CostControlExecuteAction.changeUIControlLockState(LockRuleManager.LockRuleType.QT, project.isZLJNZGJLock());
    //具体费用menu
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.delconcretefee", project.is17CostQuota());
    ActionInternalUtil.setActionEnable("com.drametia.atom.shell.concretefee", project.is17CostQuota());
  }

  /**
   * 设置人工费政策文件指数信息。
   *
   * @param prj 工程。
   * @param costQuotaName 费用定额名称
   */
  protected void dealRGFZS(Project prj, String costQuotaName) {
    //默认为自定义
    String rgfPolicyName = "自定义";
    // Defaults are "自定义" with index 1.0; they are replaced only when the quota passes the 2016
    // year check.
    double rgfzs = 1.0;
    if (CostQuotaUtil.isAfterCostQuotaYear(costQuotaName, 2016)) {
      String city       = SurveyUtil.getSurveyItemValue(prj.getSurvey(), "地市");
      String country      = SurveyUtil.getSurveyItemValue(prj.getSurvey(), "区县");
      // The policy name and index are looked up from the survey's city and county values.
      Tuple<String, Double> rgfzsInfo = RGFZSManager.getRGFZSInfo(city, country);
      rgfPolicyName = rgfzsInfo.left();
      rgfzs = rgfzsInfo.right();
    }
    //在工程属性中存储人工费指数。
    IProjectParam prjParam = prj.getProjectParam();
    //设置人工费信息。
    prjParam.setDoubleParam("RGF_DYNAMIC_INDEX", rgfzs);
    prjParam.setStringParam("RGF_DYNAMIC_POLICY", rgfPolicyName);
  }

  /**
   * 调整工程设备是否计入合计。
   * @param prj 工程。
   * @param costQuotaName 费用定额名称
   */
  protected void deal16CostQuotqEquipment(Project prj, String costQuotaName) {
    //仅处理16或17定额
    if (!CostQuotaUtil.is16Or17CostQuota(costQuotaName)) {
      return;
    }
    EquipmentList equipmentList = prj.getEquipmentList();
    if (equipmentList == null) {
      return;
    }
    // Under a 16 or 17 quota every material equipment is counted in the total.
    List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
    if (!CollectionUtil.isEmpty(mateEquipments)) {
      for (MateEquipment mateEquipment: mateEquipments) {
        mateEquipment.setNeedsAddToTotal(true);
      }
    }
    // User equipment is set not to be counted in the total.
    List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
    if (!CollectionUtil.isEmpty(userEquipments)) {
      for (UserEquipment userEquipment: userEquipments) {
        userEquipment.setNeedsAddToTotal(false);
      }
      return;
    }
  }

  /**
   * 刷新界面。
   */
  protected void refreshComposit() {
    // When the current cost item is itself a survey holder it is bound again, which rebuilds the
    // rows from its survey.
    if (this.costItem instanceof ISurvey) {
      setSurveyHolder((ISurvey) this.costItem);
    }
    ProjectViewUtils.refreshProjectTreeView();
  }

  /**
   * 刷新整个composite。
   *
   */
  public void refreshView() {
    // Nothing to refresh before the grid exists.
    GridTreeViewer gridTreeViewer = getGridTreeViewer();
    if (gridTreeViewer == null) {
      return;
    }
    // Selection is cleared first so no cell stays selected on refreshed rows.
    gridTreeViewer.getGrid().deselectAll();
    gridTreeViewer.refresh();
  }

  /**
   * 设置费用定额名称信息。
   *
   * @param value Object
   * @param item SurveyItem
   */
  private void setSurveyItemValue(Object value, SurveyItem item) {
    // Exceptions are only printed; then neither the value nor the grid refresh take effect.
    try {
      //这里是直接修改的Property数据。
      item.setValue((String) value);
      gridTreeViewer.refresh();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Empty hook, called before the calc type switch.
   */
  protected void colseSomeOpenedDialog() {
  }

  /**
   * 不能包含 \ / : * ? " < > |。
   *
   * @param name 字符串
   * @return 是符合规则。
   */
  private boolean checkNameLegality(String name) {
    // Checks each character against the class \ / : * ? " < > |. For "a/b" the loop stops at index
    // 1 and returns false; an empty name returns true.
    boolean result = true;
    for (int i = 0; i <= (name.length() - 1); i++) {
      char c = name.charAt(i);
      if (String.valueOf(c).matches("[\\\\/:*?\"<>|]")) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * 同步工程名称并更新视图标题。
   *
   * @param name 新工程名称
   */
  private void refreshRelation(String name) {
    // The owning project comes from the survey holder, not from costItem; the view title is
    // updated whatever the owner is.
    IScript iscript = surveyHolder.getSurvey().getOwner();
    if (iscript instanceof Project) {
      ((Project) iscript).setName(name);
    }
    ProjectDetailViewUtil.updateViewTitle(name);
  }

  /**
   * 获取Table当中的survey items数据。后面init的时候要用到。
   * 
   * @return List<SurveyItem>
   */
  private List<SurveyItem> getSurveyItems() {
    // Returns null when there is no holder or no survey; the node controller is then built from
    // that result.
    if (surveyHolder == null) {
      return null;
    }
    Survey survey = surveyHolder.getSurvey();
    if (survey != null) {
      return survey.getSurveyItems();
    }
    return null;
  }

  /**
   * Getter of costItem.
   *
   * @return costItem
   */
  public CostItem getCostItem() {
    return costItem;
  }

  /**
   * Setter of costItem.
   *
   * @param costItem CostItem
   */
  public void setCostItem(CostItem costItem) {
    // The cost item is always stored. The file list is updated only when it exists: a SpecListing
    // counted as unit cost passes its owning UnitProject, any other SpecListing leaves the list as
    // is, and other items are passed directly.
    this.costItem = costItem;
    if (monFileSetComposite == null) {
      return;
    }
    //分部工程取所属的单位工程
    if (costItem instanceof SpecListing) {
      if (CostItemUtil.isUnitCost(costItem)) {
        BaseItem owner = costItem.getOwnerItemByClass(UnitProject.class);
        monFileSetComposite.setCostItem((CostItem) owner);
      }
    } else {
      monFileSetComposite.setCostItem(costItem);
    }
  }

  /**
   * Getter of surveyHolder.
   *
   * @return surveyHolder
   */
  public ISurvey getSurveyHolder() {
    return surveyHolder;
  }

  /**
   * Setter of surveyInfo.
   *
   * @param surveyHolder surveyInfo
   */
  public void setSurveyHolder(ISurvey surveyHolder) {
    // surveyDataViewer is created in the grid build step of both constructors, so this setter can
    // run at any time after construction.
    this.surveyHolder = surveyHolder;
    //设置数据提供者的数据源。
    surveyDataViewer.setSurveyHolder(this.surveyHolder);
    //初始化树节点控制层。
    initTreeNodeControler();
    //更新表。
    setGridInput();
  }

  /**
   * 初始化树节点控制层
   */
  private void initTreeNodeControler() {
    FlatDataProvider flatDataProvider = new FlatDataProvider();
    List<SurveyItem> lstSuveryItems = getSurveyItems();
    // The raw cast lets the survey items list be passed where the flat provider expects its own
    // element type.
    List<TreeNode> lstTreeNodes = flatDataProvider.getRowList((List) lstSuveryItems);
    treeNodeControler = new TreeNodeControler(lstTreeNodes);
  }

  /**
   * 更新Grid内容。
   *
   */
  private void setGridInput() {
    // Skips the grid update while there is no grid or it has been disposed.
    if ((grid == null) || grid.isDisposed()) {
      return;
    }
    grid.deselectAll();
    // Selection is cleared before new input so no old cell index points into the new rows.
    gridTreeViewer.setInput(treeNodeControler.getTreeNodeList());
    gridTreeViewer.expandAll();
  }

  /**
   * Getter of survey.
   *
   * @return Survey
   */
  public Survey getSurvey() {
    // Needs a holder; before setSurveyHolder the holder may be null.
    return surveyHolder.getSurvey();
  }

  /**
   * Getter of treeNodeControler.
   *
   * @return TreeNodeControler
   */
  public TreeNodeControler getTreeNodeControler() {
    return treeNodeControler;
  }

  /**
   * Getter of surveyContentProvider.
   *
   * @return SurveyContentProvider
   */
  public SurveyContentProvider getSurveyContentProvider() {
    return surveyContentProvider;
  }

  /**
   * Getter of gridTreeViewer.
   *
   * @return GridTreeViewer
   */
  public GridTreeViewer getGridTreeViewer() {
    return gridTreeViewer;
  }

  /**
   * Getter of monFileSetComposite.
   *
   * @return MonFileSetComposite
   */
  public MonFileSetComposite getMonFileSetComposite() {
    return monFileSetComposite;
  }

  /**
   * 得到被观察控件列表。
   */
  @Override
  public List<Control> getObserverControl() {
    // Only the grid takes part in special-character insertion.
    List<Control> lstControls = new ArrayList<Control>();
    lstControls.add(grid);
    return lstControls;
  }

  /**
   * 插入特殊字符方法。
   *
   * @param control 控制窗体Control
   * @param specialChar 特殊字符
   */
  @Override
  public void insertSpecialChar(Control control, String specialChar) {
    //如果对象是Grid方法，调用SpecialCharUtils.insertSpecialChar方法。
    if ((control instanceof Grid) && SpecialCharUtils.canInsert(grid)) {
      Point point = grid.getFocusCell();
      ColumnProperty columnProperty = columnList.get(point.x);
      String fieldName = columnProperty.getFieldName();
      // The character goes into the focused cell through surveyDataViewer; then the grid is
      // refreshed and the project marked dirty.
      SpecialCharUtils.insertSpecialChar(grid, fieldName, surveyDataViewer, specialChar);
      gridTreeViewer.refresh();
      surveyCompositeCtrl.setProjectDirty();
    }
  }

  /**
   * 市级行政区域发生变化。
   *
   * @param value 要切换的新值。
   * @param item 当前被编辑的item。
   */
  private void dealProjectCity(Object value, SurveyItem item) {
    // A city change chains several updates: store the city, set the county item to the new city's
    // first county, refresh, sync the "地市" condition, sync the "区县" condition, then handle the
    // price-adjustment rate and area policy for a root Project. For example, a city with counties
    // [A, B] leaves the county item at A.
    if (value.equals(item.getValue())) {
      //没切换地区不处理
      return;
    }
    try {
      //这里是直接修改的Property数据。
      item.setValue((String) value);
      //同步关联的区县
      dealRelProjectCountry(item, value);

      gridTreeViewer.refresh();
      //同步工程条件。
      dealCondSet("地市", value);
      //同步区县条件
      dealRelateCountryCond(value);
      //处理价格调节基金。
      if (costItem != null) {
        if (costItem.getRoot() instanceof Project) {
          Project project = (Project) costItem.getRoot();
          // The rate prompt is offered only when the project has JGTJJJ or uses the 13FJ cost
          // quota.
          if ((PolicyAssistant.hasJGTJJJ(project)) || (CostQuotaUtil.is13FJCostQuota(project))) {
            dealJGTZJJ(item, value);
          }
          // The area policy scheme follows every city change for a root Project.
          dealAreaPolicy(project, (String) value);
        }
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * 处理地区政策文件。
   */
  private void dealAreaPolicy(Project project, String Area) {
    // The default scheme depends on both the cost quota name and the area.
    String schemeName = PolicySchemeManage.getInstance().getDefaultAreaScheme(project.getCostQuotaName(), Area);
    // A real, non-personal default scheme is applied after the user confirms.
    if ((!StringUtil.isStringEmptyOrNull(schemeName))
        && (!StringUtil.sameStr(PolicySchemeManage.PERSONAL_SCHEME, schemeName))) {
      if (DialogAssistant.openConfirm("确定同步切换地区政策文件方案？")) {
        PolicyAssistant.changeAreaScheme(project, schemeName);
      }
    } else {
      //取消地区政策文件方案
      if (PolicyAssistant.hasAreaPolicy(project)) {
        if (DialogAssistant.openConfirm("确定同步取消地区政策文件方案？")) {
          PolicyAssistant.clearAreaScheme(project);
        }
      }
    }

  }

  /**
   * 同步工程条件。
   */
  private void dealRelateCountryCond(Object value) {
    // Sets the project's "区县" condition to the first county of the new city; a city with no
    // counties leaves it as is.
    IBaseItem root = costItem.getRoot();
    if (root instanceof Project) {
      CondSet condSet = ((Project) root).getCondSet();
      Cond countryCond = condSet.getCond("区县");
      if (countryCond != null) {
        List<OptionItem> countryItems = getCountryItems(value);
        if (!CollectionUtil.isEmpty(countryItems)) {
          countryCond.setValue(countryItems.get(0).getName());
        }
      }
    }
  }

  /**
   * 同步工程条件。
   * 同步City或Country.
   * @param name City或country.
   * @param value 区域名称。
   */
  private void dealCondSet(String name, Object value) {
    // Works only when costItem itself is a Project, unlike the root-based helpers; a missing
    // condition is skipped.
    String cityName = (String) value;
    if (costItem instanceof Project) {
      Project project = (Project) costItem;
      Cond cond = project.getCondSet().getCond(name);
      if (cond == null) {
        return;
      }
      cond.setValue(cityName);
    }
  }

  /**
   * 同步工程材料库。
   */
  private void dealMaterialDB(String costQuotaName) {
    // The default material library for the new cost quota is applied to the root project.
    String db = CostQuotaUtil.getDefaltMadteDest(costQuotaName);
    IBaseItem root = costItem.getRoot();
    if (root instanceof Project) {
      Project project = (Project) root;
      MaterialChangeUtil.changeMaterialDB(project, db);
    }
  }

  /**
   * 设置关联区县。
   */
  private void dealRelProjectCountry(SurveyItem item, Object value) {
    // No counties for the city means the county item keeps its value.
    List<OptionItem> optionItems = getCountryItems(value);
    if (CollectionUtil.isEmpty(optionItems)) {
      return;
    }
    //设置关联的区域。
    Survey survey = item.getOwner();
    SurveyItem itemCountry = survey.getItemByName("区县");
    try {
      itemCountry.setValue(optionItems.get(0).getName());
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * 根据当前选择的地区获取县区列表。
   */
  private List<OptionItem> getCountryItems(Object value) {
    // Returns the county options of the first city matching value, or null when none match;
    // callers test with CollectionUtil.isEmpty.
    OptionList optionList = SystemOption.getOptionList("工程信息");
    List<Option> areaList = optionList.getOptionListByType("city");
    List<OptionItem> optionItems = null;
    for (Option option: areaList) {
      if (value.equals(option.getName())) {
        optionItems = option.getOptionItemList();
        break;
      }
    }
    return optionItems;
  }

  /**
   * 处理价格调节基金。
   */
  private void dealJGTZJJ(SurveyItem item, Object value) {
    // Works only when costItem is itself a Project.
    if (!(this.costItem instanceof Project)) {
      return;
    }
    Project project = (Project) this.costItem;
    // For a county change, no prompt appears when the project rate already equals the service rate
    // for its area.
    if ("区县".equals(item.getName())) {
      if (isSameJGTJJJ(project)) {
        return;
      }
    }
    // Projects without JGTJJJ that are not on the 13FJ quota skip the rate change.
    if ((!PolicyAssistant.hasJGTJJJ(project)) && (!CostQuotaUtil.is13FJCostQuota(project))) {
      return;
    }
    String showMsg = "是否同步修改价格调节基金费率";
    // Answer 0 accepts; the rate dialog must then end with OK for anything to change.
    if (DialogAssistant.openQuestion(showMsg) == 0) {
      //打开价格调节基金费率设置对话框
      JGTJJJSetDialog dialog = new JGTJJJSetDialog(getShell());
      if (dialog.open() == Window.OK) {
        ManualRateInfo rateInfo = dialog.getRateInfo();
        // The same rate, in default decimal formatting, is applied to both JGTJJJ and JGTJJJQY,
        // optionally to quotas as well, and the project is then recalculated.
        BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate("JGTJJJ",
            StringUtil.formatDecimalByDef(rateInfo.getRate()), dialog.isApplyToQuota());
        bssfr.execute(project);
        BatchSetSingleFeeRate qyBssfr = new BatchSetSingleFeeRate("JGTJJJQY",
            StringUtil.formatDecimalByDef(rateInfo.getRate()), dialog.isApplyToQuota());
        qyBssfr.execute(project);
        //重新计算工程。
        project.calc();
      }
    }
  }

  /**
   *  判断价格调节基金费率是否一致。
   *  <pre>
   *  如果工程级的调节费率和服务中的一样，则不进行处理。
   *  </pre>
   */
  private boolean isSameJGTJJJ(Project project) {
    // Gets the service rate for the project's survey area values and compares it with the
    // project's "价格调节基金" fee rate. A missing or non-numeric rate counts as different, so the
    // prompt is offered.
    String city = project.getSurveyArea();
    String county = project.getSurveyCity();
    double newRate = ManualRateService.getInstance().getJGTJJJRateByCounty(city, county);
    String val = null;
    if (project.getFeeRate() != null) {
      val = project.getFeeRate().get("价格调节基金");
    }

    if (!NumberUtil.isDouble(val)) {
      return false;
    }
    if (!NumberUtil.sameDouble(newRate, Double.valueOf(val))) {
      return false;
    }
    return true;
  }

  /**
   * 指定命令。
   *
   * @param commonActionIdEnum CommonActionIdEnum
   */
  @Override
  public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
    // Common actions are ignored until the controller exists.
    if (surveyCompositeCtrl == null) {
      return;
    }
    // Up, down, delete, add and insert go to the matching controller action; other action ids do
    // nothing.
    if (commonActionIdEnum.equals(CommonActionIdEnum.UP)) {
      //上移。
      surveyCompositeCtrl.doMoveUp();
    } else if (commonActionIdEnum.equals(CommonActionIdEnum.DOWN)) {
      //下移。
      surveyCompositeCtrl.doMoveDown();
    } else if (commonActionIdEnum.equals(CommonActionIdEnum.DELETE)) {
      //删除。
      surveyCompositeCtrl.doDelAction();
    } else if (commonActionIdEnum.equals(CommonActionIdEnum.ADD)) {
      //增加。
      surveyCompositeCtrl.doAddAction();
    } else if (commonActionIdEnum.equals(CommonActionIdEnum.INSERT)) {
      //插入。
      surveyCompositeCtrl.doInsertAction();
    }
  }

  /**
   * 构造命令状态
   *
   * @return Map<CommonActionIdEnum, Boolean>
   */
  @Override
  public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
    // Reports every common action as available for this view.
    return CommonActionUtils.buildActionStatusMap(true);
  }

  /**
   * 获取费用定额文件。
   * 
   * @return 费用定额列表
   */
  protected String[] getCostQuotaFiles() {
    // The service list is copied into an array; an empty list gives an empty array rather than
    // null.
    ICostQuotaFileService service = ServiceFactory.createService(ICostQuotaFileService.class);
    String[] items = service.getCostQuotaFiles().toArray(new String[0]);
    if (CollectionUtil.isEmpty(items)) {
      return new String[0];
    }
    return items;
  }

  /**
   * 设置工程的计价方式。
   *
   * @param value 计价方式
   * @param item SurveyItem
   */
  protected void setCalcType(Object value, SurveyItem item) {
    // The calc type can change only for a Project owner.
    IScript owner = item.getOwner().getOwner();
    if ((owner == null) || !(owner instanceof Project)) {
      return;
    }
    final Project project = (Project) owner;
    // Only the three known calc type names are accepted; other values are ignored.
    if ((!"清单计价".equals(value)) && (!"定额计价".equals(value)) && (!"模拟清单计价".equals(value))) {
      return;
    }
    // Selecting the current calc type does nothing.
    if ((item.getValue() != null) && item.getValue().equals(value)) {
      return;
    }
    // The confirm dialog also records whether to run quota combining and whether to redo
    // related-fee effects afterwards.
    SurveySwitchCalcTypeDialog confirm = new SurveySwitchCalcTypeDialog(ShellUtils.getPrimaryShell(), (String) value);
    if (confirm.open() != Window.OK) {
      return;
    }
    //关闭某些打开的界面
    colseSomeOpenedDialog();
    try {
      //这里是直接修改的Property数据。
      item.setValue((String) value);
      project.setCalcType((String) value);
      // The simulated-list switch ends here. It refreshes tabs itself, and the combine wizard,
      // related-fee redo and tree refresh below are skipped.
      if ("模拟清单计价".equals(value)) {
        switchToSLCalcType(project);
        return;
      } else if ("定额计价".equals(value)) {
        ProgressDialog dialog = new ProgressDialog(getShell(), "切换计价方式");
        try {
          dialog.run(true, false, new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
              monitor.beginTask("正在切换工程计价方式……", -1);
              //切换期间关闭该选项
              project.getProjectParam().setBoolParam("REFQUOTA_DELETE_REMOVEMAINQUOTAFALLOPTION", false);
              CalcTypeChangeUtil.switchToQuotaCalcType(project);
              //切换后恢复为true
              project.getProjectParam().setBoolParam("REFQUOTA_DELETE_REMOVEMAINQUOTAFALLOPTION", true);
            }
          });
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // For "清单计价" only the item and project values change here; the grid is refreshed for both
      // remaining types.
      gridTreeViewer.refresh();
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // Quota combining runs in its own wizard when the user asked for it.
    if (confirm.isDoQuotaCombine()) {
      QuotaCombineWizardDialog dialog =
          new QuotaCombineWizardDialog(ShellUtils.getPrimaryShell(), new QuotaCombineWizard(project));
      dialog.setPageSize(650, 500);
      dialog.open();
    }
    // Related-fee redo first removes generated quotas, then applies the effects again and
    // recalculates.
    if (confirm.isRedoFallEffect()) {
      List<Quota> quotas = project.getChildrenByClass(Quota.class);
      if (!CollectionUtil.isEmpty(quotas)) {
        //如果有关联费用，重新执行相关性
        removeFallRefQuota(quotas);
        FallEffectOperator.redoFallEffect(quotas);
        //重新计算
        project.calc();
        gridTreeViewer.refresh();
      }
    }
    //刷新导航树。
    ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
    view.getProjectTreeComposite().refresh(project);

  }

  /**
   * 切换为模拟清单计价方式。
   *
   * @param project 工程
   */
  private void switchToSLCalcType(final Project project) {
    // Conversion runs under a progress dialog; failures are only printed.
    ProgressDialog dialog = new ProgressDialog(getShell(), "切换计价方式");
    try {
      dialog.run(true, false, new IRunnableWithProgress() {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          monitor.beginTask("正在切换工程计价方式……", -1);
          CalcTypeChangeUtil.switchToSLCalcType(project);
        }
      });
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // Tabs and holder are refreshed after the conversion.
    refreshTabItems(project);
    refreshComposit();
    //关闭招标文件导出菜单
    ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportZBFileAction", false);
    ActionInternalUtil.setActionEnable("com.drametia.mole.zb.exportTBFileAction", false);
  }

  /**
   * 处理中介机构和工程造价咨询人。
   * @param generator ColumnGenerator
   * @param value
   * @param item
   * @param sItemName
   * @return
   */
  protected boolean dealSynZJAndZJZXR(ColumnGenerator generator, Object value, SurveyItem item, String sItemName) {
    // Non-string values are not handled here and go on to the normal write.
    if (!(value instanceof String)) {
      return false;
    }
    String sValue = (String) value;
    try {
      // Items in each pair are kept equal: editing "中介机构" to X also sets "工程造价咨询人" to X, and the
      // other way round. A missing partner item is skipped.
      if ("中介机构".equals(sItemName) || "工程造价咨询人".equals(sItemName)) {
        SurveyItem synItem = item.getOwner().getItemByName("中介机构");
        if (synItem != null) {
          synItem.setValue(sValue);
        }
        synItem = item.getOwner().getItemByName("工程造价咨询人");
        if (synItem != null) {
          synItem.setValue(sValue);
        }
        // Refreshes and marks dirty, then returns true so setValue stops.
        afterSetValue();
        return true;
      }
      // Same pairing for the two legal-person items.
      if ("中介机构法人".equals(sItemName) || "工程造价咨询人法人".equals(sItemName)) {
        SurveyItem synItem = item.getOwner().getItemByName("中介机构法人");
        if (synItem != null) {
          synItem.setValue(sValue);
        }
        synItem = item.getOwner().getItemByName("工程造价咨询人法人");
        if (synItem != null) {
          synItem.setValue(sValue);
        }
        afterSetValue();
        return true;
      }

    } catch (NumberFormatException e) {
      // A rejected value returns false, so setValue goes on with its normal path.
      e.printStackTrace();
      return false;
    } catch (ParseException e) {
      e.printStackTrace();
      return false;
    }
    return false;
  }

  /**
   * 后处理。
   */
  protected void afterSetValue() {
    // Focus goes back to the grid, the rows are refreshed and expanded, and the project is marked
    // dirty.
    grid.forceFocus();
    gridTreeViewer.refresh();
    gridTreeViewer.expandAll();
    surveyCompositeCtrl.setProjectDirty();
  }
}
