/*
 * Runs a modal SWT dialog that imports rows of one Excel sheet into a chosen cost item of the open
 * project. Choosing a file loads the workbook and fills the sheet list. For the selected sheet,
 * header cells are detected, a blank placeholder is inserted at index 0, and one column combo per
 * import field is preselected from guessed fields. Start copies the combo choices into column
 * descriptors, builds an import config from the check boxes and radio buttons, and passes both to
 * GrpListingReader while the target's lock status is opened. The target item and its kind
 * (GrpListing or StepCost) are shared state, changed by the position chooser and the two radio
 * buttons; after the import the project is recalculated and the project tree refreshed.
 */
package com.drametia.atom.shell.excel.ui;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.LockMementoUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.GrpListingReader;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.excel.ImportField;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** 导入扩展Excel的对话框 */
public class GrpListingExcelImportDialog extends CommonDialog {

  /**
   * Radio label and switch key for the StepCost target; doSwitchImportPosition compares against
   * it, so the button text and this constant must stay identical.
   */
  private static final String STEP_COST   = "措施项目";

  /**
   * Radio label and switch key for the GrpListing target, matched the same way as STEP_COST.
   */
  private static final String GRP_LISTING = "分部分项";

  /**
   * Only the file name without its directory, set by readExcel; the Start button treats null as
   * "no file chosen yet".
   */
  private String              excelFileName;

  /**
   * Class of the target kind, either GrpListing or StepCost; initDest reads it to decide which
   * radio starts selected, and the radio handlers rewrite it from the current target's class.
   */
  private Class<? extends CostItem> importPosition;

  private final HeaderAnalyzer analyzer = new HeaderAnalyzer();

  /**
   * True only between beforeImport and afterImport; close() refuses to close the dialog while it
   * is set.
   */
  private boolean             isImporting                = false;

  private Label               loadingLabel;

  private ProgressBar         progressBar;

  private Button              startButton;

  private Button              closeButton;

  /**
   * Current import target. The root passed in is replaced by selectPosition and by
   * doSwitchImportPosition, and it is what validate checks and what the reader imports into.
   */
  private CostItem            costItem;

  private Combo               sheetNameCombo;

  private Combo               numberCombo;

  private Combo               nameCombo;

  private Combo               codeCombo;

  private Combo               featureCombo;

  private Combo               qtyCombo;

  private Combo               unitCombo;

  private Combo               ctrlPriceCombo;

  private Combo               ctrlTotalCombo;

  private Button              importSpec;

  private Button              btnCaptionType;

  private Button              fixWidth11Button;

  private Button              autoSetSubCode;

  private Button              importQuota;

  private Button              notChangeQuotaProp;

  private Button              importCtrlData;

  /**
   * Workbook of the last successfully read file; a failed read leaves the previous one in place.
   */
  private Workbook            workbook;

  private QuotaDBComposite   quotaDbComposite;

  /**
   * Header descriptors of the selected sheet, with a blank placeholder at index 0, so each combo's
   * selection index is also an index into this list.
   */
  private List<CellDescriptor> cellDescriptors;

  private Text escapeStrText;

  private Button autoCombineButton;

  private Label destLabel;

  private HText txtPosition;

  private Button          grpListingButton;

  private Button          stepCostButton;

  private Label           reconLabel;

  private Button          scanByNumberButton;

  private Button          scanByCodeButton;

  /**
   * Extra item handed unchanged to GrpListingReader.importData; null when the short constructor is
   * used.
   */
  private CostItem        curCostItem;

  /**
   * Stores the target, its kind and the extra current item; adding RESIZE to the inherited style
   * lets the user resize the dialog.
   */
  public GrpListingExcelImportDialog(Shell parentShell, CostItem root, Class<? extends CostItem> importPosition, CostItem curCostItem) {
    super(parentShell);
    this.costItem = root;
    this.importPosition = importPosition;
    this.curCostItem = curCostItem;
    setShellStyle(getShellStyle()|SWT.RESIZE);
  }

  /**
   * Defaults the target kind to GrpListing and passes no current item.
   */
  public GrpListingExcelImportDialog(Shell parentShell, CostItem root) {
    this(parentShell, root, GrpListing.class, null);
  }

  /** {@inheritDoc} */
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("导入Excel");
    // Cancelling the traversal when Escape is pressed keeps the key from dismissing the dialog, so
    // the dialog closes only through the Close button (and close() still refuses while importing).
    newShell.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if(e.character == SWT.ESC){
          e.doit = false;
        }
      }
    });
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // The three-column grid is label, combo and option control; each create method below adds
    // exactly one row of three cells, filling empty cells with blank labels so the rows stay
    // aligned.
    Composite container = (Composite) super.createDialogArea(parent);
    GridLayout layout = new GridLayout(3, false);
    layout.marginTop = 8;
    container.setLayout(layout);
    
    createImportPosition(container);
    createIdentifyStyle(container);
    createExcelSource(container);
    createExcelSheet(container);
    createSequence(container);
    createProjectNumber(container);
    createProjectName(container);
    createProjectFeature(container);
    createCaculateUnit(container);
    createProjectQty(container);
    createControlPrice(container);
    createControlTotal(container);
    
    Label sperator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
    sperator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
    
    createQuotaSpec(container);
    createRemark(container);
    createButton(container);

    // Must run after every widget exists, because it fires the radio listener, which updates
    // autoCombineButton and txtPosition.
    initDest();
    // The listener is added only now, so filling the combos during construction does not trigger a
    // header scan before any workbook is loaded.
    initSheetNameComboEvent();

    escapeStrText.setText("T,H,S,换");
    // Overrides the text that the radio listener fired by initDest set, showing the path of the
    // root that was passed in.
    txtPosition.setText(StringUtil.getStringWhetherNull(getPosition(costItem)));
    
    return container;
  }

  private void createControlTotal(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("控制合价:  ");
    label.setLayoutData(createLabelLayoutData());
    
    ctrlTotalCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    ctrlTotalCombo.setLayoutData(gridData);

    // Starts disabled; toggleCtrlDataButton enables it only when at least one control column was
    // detected for the sheet.
    importCtrlData = new Button(container, SWT.CHECK);
    importCtrlData.setText("导入清单控制价");
    importCtrlData.setEnabled(false);
    importCtrlData.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Checking re-selects the guessed control price and total columns; unchecking blanks both
        // combos, and getConfig then reports control data as not imported, because it reads the
        // combo text and not this box.
        if(importCtrlData.getSelection()){
          selectCtrlValue();
        } else {
          ctrlPriceCombo.setText("");
          ctrlTotalCombo.setText("");
        }
      }
    });
  }

  private void createButton(Composite container) {
    Composite composite = new Composite(container, SWT.NONE);
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.horizontalSpacing = 30;
    gridLayout.marginTop = 20;
    composite.setLayout(gridLayout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
    startButton = new Button(composite, SWT.NONE);
    startButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));
    startButton.setText("  开  始(&S)");
    startButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A null name means no workbook has been read yet, so there is no sheet to import from.
        if (excelFileName == null) {
          DialogAssistant.openInfomation("请先选择一个要导入的Excel文件");
        } else {
          // Only the five required mappings are checked; the feature and control combos may stay
          // blank.
          boolean flag = checkSelection();
          if (flag) {
            Sheet sheet = workbook.getSheet(sheetNameCombo.getText());
            startImport(sheet);
          } else {
            DialogAssistant.openInfomation("序号、项目编码、项目名称、计量单位、工程数量五个字段对应关系存在为空的情况，将无法进行导入。");
          }
        }
      }
    });
    
    closeButton = new Button(composite, SWT.NONE);
    closeButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
    closeButton.setText("  关  闭(&C)");
    closeButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Drops the workbook reference before cancelling so the dialog keeps no loaded workbook.
        workbook = null;
        cancelPressed();
      }
    });
  }

  private void createRemark(Composite container) {
    Label despLabel = new Label(container, SWT.NONE);
    despLabel.setForeground(ResourceManager.getColor(0,0,255));
    despLabel.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
    despLabel.setText("如果定额库中没有该定额，则识别为补充定额。\r\n如果Excel中包含未购买专业定额，未购买专业定额超过20条后将识别为补充定额。");
    despLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
  }

  private void createQuotaSpec(Composite container) {
    Label specialLabel = new Label(container, SWT.NONE); 
    specialLabel.setText("类1-1定额专业为:  ");
    specialLabel.setLayoutData(createLabelLayoutData());
    // The empty override means changing the specialty has no immediate effect; the selection is
    // read only when getConfig builds the import config.
    quotaDbComposite = new QuotaDBComposite(container, SWT.NONE) {
      @Override
      public void doSelectionChange() {
      }
    };
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    quotaDbComposite.setLayoutData(gridData);
    // The preselected index comes from the specialty names of available quota definitions, while
    // the composite itself is filled from the full specialty list.
    String[] items = getQuotaSpecs();
    quotaDbComposite.setInput(QuotaDefSingleton.getAllQuotaSpecs());
    quotaDbComposite.selectItem(getMatch02Spec(items));
    // Filler for the third grid column of this row.
    new Label(container, SWT.NONE);
  }

  private void createControlPrice(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("控制单价:  ");
    label.setLayoutData(createLabelLayoutData());
    ctrlPriceCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    ctrlPriceCombo.setLayoutData(gridData);
    autoSetSubCode = new Button(container, SWT.CHECK);
    autoSetSubCode.setText("自动设置清单顺序码");
  }

  private void createProjectQty(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("工程数量:  ");
    label.setLayoutData(createLabelLayoutData());
    qtyCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    qtyCombo.setLayoutData(gridData);
    fixWidth11Button = new Button(container, SWT.CHECK);
    // Checked by default; passed to the config as fixWidth11Listing.
    fixWidth11Button.setSelection(true);
    fixWidth11Button.setText("11位清单前补0");
  }
  
  private Object createLabelLayoutData() {
    return new GridData(GridData.HORIZONTAL_ALIGN_END);
  }

  private void createCaculateUnit(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("计量单位:  ");
    label.setLayoutData(createLabelLayoutData());
    unitCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    unitCombo.setLayoutData(gridData);
    notChangeQuotaProp = new Button(container, SWT.CHECK);
    // Checked by default; getConfig inverts it into changeQuotaProp, so checked means quota
    // properties are not changed.
    notChangeQuotaProp.setSelection(true);
    notChangeQuotaProp.setText("套定额不改名称单位");
  }

  private void createProjectFeature(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("项目特征:  ");
    label.setLayoutData(createLabelLayoutData());
    
    featureCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    featureCombo.setLayoutData(gridData);
    importQuota = new Button(container, SWT.CHECK);
    importQuota.setSelection(true);
    importQuota.setText("导入定额编号（套定额）");
  }

  private void createProjectName(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("项目名称:  ");
    label.setLayoutData(createLabelLayoutData());
    
    nameCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    nameCombo.setLayoutData(gridData);

    Composite cmpViewForm = new Composite(container, SWT.NONE);
    GridLayout viewLayout = new GridLayout(3, false);
    viewLayout.marginWidth = 0;
    viewLayout.marginHeight = 0;
    cmpViewForm.setLayout(viewLayout);
    Label beforeLable = new Label(cmpViewForm, SWT.NONE);
    beforeLable.setText("去除标志");
    // Comma-separated markers; createDialogArea fills in the default, and the raw text is passed
    // to the config as escapeStr.
    escapeStrText = new Text(cmpViewForm, SWT.BORDER);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gd.widthHint = 100;
    escapeStrText.setLayoutData(gd);
    Label afterLabel = new Label(cmpViewForm, SWT.RIGHT);
    afterLabel.setText("及之后的字符");
  }

  private void createProjectNumber(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("项目编码:  ");
    label.setLayoutData(createLabelLayoutData());
    
    codeCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    codeCombo.setLayoutData(gridData);
    
    autoCombineButton = new Button(container, SWT.CHECK);
    // Defaults to checked only for StepCost targets; doSwitchImportPosition overrides this
    // whenever a radio is selected.
    autoCombineButton.setSelection(importPosition == StepCost.class);
    autoCombineButton.setText("合并同名分部工程");
  }

  private void createSequence(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("序   号:  ");
    label.setLayoutData(createLabelLayoutData());
    
    numberCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gridData.minimumWidth = 80;
    numberCombo.setLayoutData(gridData);

    // Nested two-column composite so both check boxes fit into the single third cell of this row.
    Composite composite = new HComposite(container, SWT.NONE);
    GridLayout gridLayout = LayOutUtil.createFillGridLayout();
    gridLayout.numColumns = 2;
    composite.setLayout(gridLayout);
    composite.setLayoutData(new GridData());
    importSpec = new Button(composite, SWT.CHECK);
    importSpec.setSelection(true);
    importSpec.setText("自动识别专业分部");
    
    btnCaptionType = new Button(composite, SWT.CHECK);
    btnCaptionType.setText("只识别含[]多级章节");
    btnCaptionType.setSelection(true);
  }

  private void createExcelSheet(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("选择页签:  ");
    label.setLayoutData(createLabelLayoutData());

    sheetNameCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    // Spans two columns because this row has no option control.
    sheetNameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
  }

  private void createExcelSource(Composite container) {
    Label label = new Label(container, SWT.NONE); 
    label.setText("Excel文件:  ");
    label.setLayoutData(createLabelLayoutData());

    Button button = new Button(container, SWT.NONE);
    button.setText("选择文件…");
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        selectExcelFile();
      }
    });
    // Filler for the third grid column.
    new Label(container, SWT.NONE);
  }

  private void createIdentifyStyle(Composite container) {
    reconLabel = new Label(container, SWT.NONE);
    reconLabel.setText("识别方式:  ");
    reconLabel.setLayoutData(createLabelLayoutData());

    Composite scanGrp = new Composite(container, SWT.NONE);
    scanGrp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
    GridLayout scanGridLayout = new GridLayout(2, false);
    scanGridLayout.marginHeight = 0;
    scanGridLayout.marginWidth = 0;
    scanGrp.setLayout(scanGridLayout);

    scanByNumberButton = new Button(scanGrp, SWT.RADIO);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gridData.widthHint = 100;
    scanByNumberButton.setLayoutData(gridData);
    scanByNumberButton.setText("按序号关系");
    // Default scan type; getConfig maps this radio to ScanType.NUMBER and anything else to
    // ScanType.CODE.
    scanByNumberButton.setSelection(true);

    scanByCodeButton = new Button(scanGrp, SWT.RADIO);
    scanByCodeButton.setText("按编码长度");
  }

  private void createImportPosition(Composite container) {
    destLabel = new Label(container, SWT.NONE); 
    destLabel.setText("导入位置:  ");
    destLabel.setLayoutData(createLabelLayoutData());

    Composite impGrp = new Composite(container, SWT.NONE);
    impGrp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    GridLayout impGridLayout = new GridLayout(2, false);
    impGridLayout.marginHeight = 0;
    impGridLayout.marginWidth = 0;
    impGrp.setLayout(impGridLayout);

    txtPosition = new HText(impGrp, SWT.BORDER);
    // Read-only display; the target only changes through the Select button or the radio buttons.
    txtPosition.setEditable(false);
    txtPosition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    WidgetFactory.createButton(impGrp, "选 择", new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        selectPosition();
      }
    });
    // Skips the label column so the radio buttons line up under the position field.
    new Label(container, SWT.NONE);

    Composite composite = new Composite(container, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    composite.setLayout(gridLayout);

    grpListingButton = new Button(composite, SWT.RADIO);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gridData.widthHint = 100;
    grpListingButton.setLayoutData(gridData);
    grpListingButton.setText(GRP_LISTING);
    grpListingButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doSwitchImportPosition(GRP_LISTING);
      }
    });

    stepCostButton = new Button(composite, SWT.RADIO);
    stepCostButton.setText(STEP_COST);
    stepCostButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doSwitchImportPosition(STEP_COST);
      }
    });
  }

  private void initDest() {
    // The selection is set by hand and the listener fired explicitly, because setSelection alone
    // sends no selection event and doSwitchImportPosition would otherwise not run.
    if (importPosition == GrpListing.class) {
      grpListingButton.setSelection(true);
      stepCostButton.setSelection(false);
      grpListingButton.notifyListeners(SWT.Selection, new Event());
    } else {
      stepCostButton.setSelection(true);
      grpListingButton.setSelection(false);      
      stepCostButton.notifyListeners(SWT.Selection, new Event());
    }
  }

  private void initSheetCombo() {
    // Resets the sheet list to the newly loaded workbook and selects the first sheet before
    // rebuilding the column combos.
    sheetNameCombo.setItems(HSSFUtil.getSheetNamesInWorkbook(workbook));
    sheetNameCombo.setVisibleItemCount(10);
    sheetNameCombo.select(0);
    setRelatedComboItems();
  }

  private void selectCtrlValue() {
    // Null until a sheet has been scanned, so there is nothing to select.
    if(cellDescriptors==null){
      return;
    }
    findAndSelect(ImportField.CTRL_PRICE, ctrlPriceCombo);
    findAndSelect(ImportField.CTRL_TOTAL, ctrlTotalCombo);
  }

  private void findAndSelect(ImportField field, Combo combo) {
    // Re-runs field guessing, then selects the first descriptor whose guessed field matches; if
    // none matches, the combo keeps its current selection.
    HSSFUtil.guessProperty(cellDescriptors);
    for (int cur = 0; cur < cellDescriptors.size(); cur ++) {
      if(field==cellDescriptors.get(cur).getField()){
        combo.select(cur);
        break;
      }
    }
  }

  private void initSheetNameComboEvent() {
    sheetNameCombo.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        specChange();
      }
    });
  }

  /**
   * Scans the selected sheet for header cells and inserts a placeholder with a null header at
   * index 0. Combo index 0 then stands for "no column", and index i of any combo maps straight to
   * cellDescriptors.get(i).
   */
  private void setRelatedComboItems() {
    String sheetName = sheetNameCombo.getText();
    Sheet sheet = workbook.getSheet(sheetName);
    cellDescriptors = analyzer.findHeaderCellDescriptor(sheet);
    CellDescriptor emptyCell = new CellDescriptor();
    emptyCell.setHeaderName(null);
    cellDescriptors.add(0, emptyCell);
    fillCombos();
    // Must follow fillCombos, because it reads the control combos that fillCombos has just
    // preselected.
    toggleCtrlDataButton();
  }

  private void toggleCtrlDataButton() {
    // Both control combos blank means no control column was guessed, so the check box is cleared
    // and disabled.
    if("".equals(ctrlPriceCombo.getText()) && 
       "".equals(ctrlTotalCombo.getText())){
      importCtrlData.setSelection(false);
      importCtrlData.setEnabled(false);
    } else {
      importCtrlData.setEnabled(true);
      // A control column was detected but control import is not opted in, so both combos are
      // blanked again; otherwise getConfig would import control data from the guessed columns.
      if(!importCtrlData.getSelection()){
        ctrlPriceCombo.setText("");
        ctrlTotalCombo.setText("");
      }
    }
  }

  /**
   * Builds one combo item per descriptor so that item indexes match descriptor indexes; only named
   * headers get a running number, e.g. the placeholder plus headers "Code" and "Name" give items
   * "", "1、Code", "2、Name".
   */
  private void fillCombos() {
    List<String> strs = new ArrayList<String>();
    if(cellDescriptors!=null){
      int pos = 1;
      for (CellDescriptor descriptor : cellDescriptors) {
        if(descriptor.getHeaderName()!=null){
          strs.add(String.format("%d、%s", pos ++, descriptor.getHeaderName()));
        } else {
          strs.add("");
        }
      }
    } else {
      // Keeps later lookups working on an empty list when the sheet scan returned nothing.
      cellDescriptors = new ArrayList<CellDescriptor>();
    }
    // After field guessing, each combo selects the first descriptor whose guessed field equals the
    // combo's field at the same position in getAllFields; a combo with no match keeps no
    // selection.
    HSSFUtil.guessProperty(cellDescriptors);
    String[] items = strs.toArray(new String[0]);
    Combo[] combos = getAllCombos();
    ImportField[] fields = getAllFields();
    for (int i = 0; i < combos.length; i++) {
      Combo combo = combos[i];
      combo.setItems(items);
      combo.setVisibleItemCount(10);
      ImportField field = fields[i];
      if(cellDescriptors!=null){
        for (int cur = 0; cur < cellDescriptors.size(); cur ++) {
          if(field==cellDescriptors.get(cur).getField()){
            combo.select(cur);
            break;
          }
        }
      }
    }
  }

  /**
   * Returns false as soon as any of the five required combos shows empty text, which includes the
   * blank placeholder item.
   */
  private boolean checkSelection() {
    boolean flag = true;
    Combo[] combos = new Combo[] {
        numberCombo,
        nameCombo,
        codeCombo,
        unitCombo,
        qtyCombo
    };
    for (Combo combo : combos) {
      if(combo.getText().equals("")){
        flag = false;
        break;
      }
    }
    return flag;
  }

  @Override
  protected Control createButtonBar(Composite parent) {
    // Replaces the standard OK/Cancel bar with a status label and a progress bar that stays hidden
    // until an import starts.
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.horizontalSpacing = 0;
    gridLayout.marginHeight = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 0;
    composite.setLayout(gridLayout);

    Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 3, 1));

    loadingLabel = new Label(composite, SWT.NONE);
    
    label = new Label(composite, SWT.SEPARATOR | SWT.VERTICAL);
    GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gridData.heightHint = 20;
    label.setLayoutData(gridData);
    progressBar = new ProgressBar(composite, SWT.SMOOTH);
    progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    progressBar.setVisible(false);

    return composite;
  }

  public boolean close() {
    // Returning false keeps the dialog open while an import runs.
    if (isImporting) {
      return false;
    }
    return super.close();
  }

  private void startImport(Sheet sheet) {
    // Nothing to import when the sheet name no longer resolves or no header scan has happened.
    if(sheet==null || cellDescriptors==null){
      return;
    }
    // Aborts when the target has been detached or removed from the project since it was chosen.
    if (!validate()) {
      return;
    }
    
    beforeImport();
    // The lock status is opened only for the import and restored in finally, so it is put back
    // even if doImport throws.
    LockMementoUtil util = new LockMementoUtil(costItem);
    try {
      util.openLockStatus();
      doImport(sheet);
    } finally {
      util.restoreStatus(); 
    }
    afterImport();
  }

  /**
   * Runs the import on the calling UI thread with a progress adapter on the dialog's bar, then
   * reports the reader's result text; an exception is printed and treated like a null result,
   * which shows the failure message.
   */
  public void doImport(Sheet sheet) {
    IProgressTool progress = new Progress(progressBar);
    GrpListingReader reader = new GrpListingReader();
    reader.setProgressTool(progress);
    String result = null;
    try {
      // The user-defined column mapping and the config are rebuilt from the widgets at this
      // moment, so any change made after the file was loaded is used.
      result = reader.importData(costItem, sheet, getUserDefines(), getConfig(), curCostItem);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(result!=null){
      DialogAssistant.openInfomation(result);
    } else {
      DialogAssistant.openInfomation("导入失败，未能导入数据");
    }
  }

  private SpecialExcelImportConfig getConfig() {
    // Maps the widget state into the reader's config. Control price, control total and feature
    // import are on exactly when their combos show non-empty text, and the target kind comes from
    // the radio buttons rather than the importPosition field.
    return new SpecialExcelImportConfig() //
      .importSpec(importSpec.getSelection()) //
      .fixWidth11Listing(fixWidth11Button.getSelection()) //
      .autoSetSubCode(autoSetSubCode.getSelection()) //
      .importCtrlPrice(!"".equals(ctrlPriceCombo.getText())) //
      .importCtrlTotal(!"".equals(ctrlTotalCombo.getText())) //
      .changeQuotaProp(!notChangeQuotaProp.getSelection()) //
      .escapeStr(escapeStrText.getText()) //
      .applyQuota(importQuota.getSelection()) //
      .importFeature(!"".equals(featureCombo.getText())) //
      .specialSpec(QuotaDefSingleton.getQuotaDBCode(quotaDbComposite.getSelect())) //
      .pricingType(getProjectPricingType()) //
      .importPosition(grpListingButton.getSelection() ? GrpListing.class : StepCost.class) //
      .scanType(scanByNumberButton.getSelection() ? SpecialExcelImportConfig.ScanType.NUMBER : SpecialExcelImportConfig.ScanType.CODE) //
      .autoCombineSpec(autoCombineButton.getSelection()) //
      .captionType(btnCaptionType.getSelection()) //
      .costQuotaName(CostQuotaUtil.getCostQuotaName(costItem)) //
      .setSetListingQtyByQuota(true); // Quota qty auto set for the listing.
  }

  /**
   * 获得计价方式
   * 
   * @return 专业、本地计价方式
   */
  private PricingType getProjectPricingType() {
    // Reads the survey entry of the root project by its name and maps its value to a pricing type;
    // a non-project root, a missing entry or an unmapped value all fall back to
    // PricingType.LISTING.
    PricingType type = null;
    if (this.costItem != null) {
      if (this.costItem.getRoot() instanceof Project) {
        Project project = (Project) this.costItem.getRoot();
        SurveyItem item = project.getSurvey().getItemByName("计价方式");
        if (item != null) {
          type = PricingType.getTypeFromName(item.getValue());
        }
      }
    }
    if (type == null) {
      type = PricingType.LISTING;
    }
    return type;
  }

  private String[] getQuotaSpecs() {
    // Collects the specialty names of available quota definitions; an empty result becomes a
    // single supplementary-quota entry, so the returned array is never empty.
    List<String> strs = new ArrayList<String>();
    List<AvailableQuotaSpecialty> aqs = QuotaDefSingleton.getAvailableQuotaDef();
    if(!aqs.isEmpty()){
      for (AvailableQuotaSpecialty aq : aqs) {
        strs.add(aq.getSpec());
      }
    }
    if(strs.isEmpty()){
      strs.add("补充定额");
    }
    return strs.toArray(new String[0]);
  }

  /**
   * 获取与单位工程类别匹配的专业位置
   */
  private int getMatch02Spec(String[] specs) {
    // 获取项目类别
    UnitProject unitProject = (UnitProject) this.costItem.getOwnerItemByClass(UnitProject.class);
    // Scans from the last spec to the first, keeping the index of each spec that matches the
    // pattern. The first match that also contains the unit project type is returned at once;
    // otherwise the result is the lowest matching index, or 0 when nothing matches. Example: specs
    // ["A2001", "B2002", "C"] with type "B" checks index 2 (no match), then index 1 (matches and
    // contains "B") and returns 1.
    String type = "";
    if (unitProject != null) {
      type = StringUtil.getStringWhetherNull(unitProject.getUnitProjectType());
    }
    Pattern pattern = Pattern.compile("2001|2002");
    int index = 0;
    for (int i = specs.length - 1; i >= 0; i --) {
      String spec = specs[i];
      Matcher matcher = pattern.matcher(spec);
      if (matcher.find()) {
        index = i;
        if (spec.contains(type)) {
          return index;
        }
      }
    }
    return index;
  }

  /**
   * Turns each combo selection into a new descriptor carrying the chosen column's header name and
   * index and the combo's own field, so the reader gets the user's mapping rather than the guessed
   * one. Combos with no selection are skipped; a combo left on the placeholder at index 0 still
   * adds a descriptor with a null header.
   */
  private List<CellDescriptor> getUserDefines() {
    List<CellDescriptor> userDefines = new ArrayList<CellDescriptor>();
    if(cellDescriptors!=null){
      Combo[] combos = getAllCombos();
      int length = cellDescriptors.size();
      ImportField[] fields = getAllFields();
      for (int i = 0; i < combos.length; i++) {
        Combo combo = combos[i];
        ImportField field = fields[i];
        int index = combo.getSelectionIndex();
        if(index>=0 && index<length){
          CellDescriptor cd = cellDescriptors.get(index);
          CellDescriptor toAdd = new CellDescriptor();
          toAdd.setHeaderName(cd.getHeaderName());
          toAdd.setColumnIndex(cd.getColumnIndex());
          toAdd.setField(field);
          userDefines.add(toAdd);
        }
      }
    }
    return userDefines;
  }

  /**
   * The order must match getAllFields position by position, since fillCombos and getUserDefines
   * pair combos[i] with fields[i].
   */
  private Combo[] getAllCombos() {
    return new Combo[] {
            numberCombo,
            nameCombo,
            codeCombo,
            featureCombo,
            unitCombo,
            qtyCombo,
            ctrlPriceCombo,
            ctrlTotalCombo
        };
  }

  private ImportField[] getAllFields() {
    return new ImportField[] {
            ImportField.NUMBER,
            ImportField.NAME,
            ImportField.CODE,
            ImportField.FEATURE,
            ImportField.UNIT,
            ImportField.QTY,
            ImportField.CTRL_PRICE,
            ImportField.CTRL_TOTAL
        };
  }

  /**
   * Adapts the dialog's progress bar to IProgressTool. Sub-progress returns the same instance, so
   * all sub-tasks advance one bar.
   */
  private static class Progress implements IProgressTool {
    
    private ProgressBar bar;

    public Progress(ProgressBar bar) {
      this.bar = bar;
    }

    public void clearProgress() {
      // Filling the bar to its maximum marks the work as done; the bar is not reset to zero.
      bar.setSelection(bar.getMaximum());
    }

    public IProgressTool createSubProgress(String taskName, int ticks) {
      return this;
    }

    public void startProgress(int maxValue) {
      bar.setMinimum(0);
      // Only sets the range; the current selection is not reset, so a second import continues from
      // the earlier position.
      bar.setMaximum(maxValue);
    }

    public void startSubTask(String name) {
      
    }

    public void updateProgress(int currentValue) {
      // The value is added as an increment, not set as an absolute position: with the bar at 30,
      // updateProgress(5) moves it to 35.
      bar.setSelection(bar.getSelection()+currentValue);
    }
  }

  public String getExcelFileName() {
    return excelFileName;
  }

  public void setExcelFileName(String excelFileName) {
    this.excelFileName = excelFileName;
  }


  // ------------------------------------------------------------------------

  private void specChange() {
    // Runs on every sheet change; it rebuilds all column combos and the control check box for the
    // new sheet.
    setRelatedComboItems();
  }

  private void selectExcelFile() {
    // A null name means the file chooser was cancelled, and nothing changes.
    String fileName = FileDialogCreator.selExcelFile(getShell());
    if (fileName != null) {
      File file = new File(fileName);
      if (file.exists()) {
        try {
          // A read error reports the file and returns before the sheet list or the title is
          // touched, so the previously loaded workbook stays active.
          readExcel(fileName);
        } catch (IOException e) {
          HSSFUtil.openErrorDialog(e, fileName, "Invalid header signature");
          return;
        } catch (IllegalArgumentException e) {
          HSSFUtil.openErrorDialog(e, fileName, "The supplied POIFSFileSystem does not contain a BIFF8 'Workbook' entry");
          return;
        }
        // The sheet list is refilled first, then the combos are rebuilt for the selected sheet,
        // and only then does the title show the new file name.
        initSheetCombo();
        specChange();
        Shell shell = getShell();
        shell.setText("导入Excel - " + excelFileName);
        shell.setToolTipText("Excel→" + fileName);
      }else{
        DialogAssistant.openInfomation("选取的文件不存在");
      }
    }
  }

  private void readExcel(String fileName) throws IOException {
    Workbook book = HSSFUtil.getWorkbook(fileName);
    File file = new File(fileName);
    // When getWorkbook returns null, the previous workbook and file name are kept.
    if (book == null) {
      throw new IOException("无法读取Excel文件：" + fileName);
    }
    this.workbook = book;
    this.setExcelFileName(file.getName());
  }

  // ------------------------------------------------------------------------

  protected void selectPosition() {
    // Without a project there is nothing to choose a target from.
    Project project = getProject();
    if (project == null) {
      return;
    }
    SelectImportExcelDestDialog dialog = new SelectImportExcelDestDialog(getShell(), project);
    int ok = dialog.open();
    if (ok != Window.OK) {
      return;
    }
    CostItem costItem = dialog.getSelectedItem();
    // A unit project is always treated as a GrpListing target; initDest then fires the GrpListing
    // radio, whose handler returns early for unit projects.
    if (costItem instanceof UnitProject) {
        this.costItem = costItem;
        importPosition = GrpListing.class;
        initDest();
        txtPosition.setText(getPosition(this.costItem));
    } else {
       // A caption is replaced by its owner, so a chosen caption imports into the listing or step
       // cost that contains it.
       if (costItem instanceof Caption) {
        costItem = (CostItem) costItem.getOwner();
      }
      // Only these two kinds change the target kind; any other item keeps the previous
      // importPosition, even though it becomes the new target.
      if (costItem instanceof GrpListing || costItem instanceof StepCost) {
        importPosition = costItem.getClass();
      }
      this.costItem = costItem;
      initDest();
      txtPosition.setText(getPosition(this.costItem));
    }
  }

  /**
   * Joins display names with "/" from the item up to, but not including, the enclosing Project.
   * For unit-cost items SpecListing levels are skipped: Project > "U1" > SpecListing "S" > "G"
   * gives "U1/S/G", or "U1/G" when G is a unit cost.
   */
  private String getPosition(CostItem item) {
    if (item == null) {
      return "";
    }
    boolean isUnitCost = CostItemUtil.isUnitCost(item);
    String result = item.getDispName();
    CostItem owner = (CostItem) item.getOwner();
    while (!(owner instanceof Project)) {
      if (owner instanceof SpecListing && isUnitCost) {
        owner = (CostItem) owner.getOwner();
        continue;
      }
      result = owner.getDispName() + "/" + result;
      owner = (CostItem) owner.getOwner();
    }
    return result;
  }

  private Project getProject() {
    // Prefers the project at the target's root and falls back to the active project from
    // ProjectHelperManager.
    IBaseItem root = costItem.getRoot();
    Project project = null;
    if (root instanceof Project) {
      project = (Project) root;
    }
    if (project == null) {
      project = ProjectHelperManager.getInstance().getActiveProject();
    }
    return project;
  }

  private boolean validate() {
    // A target without an owner has been detached from the tree.
    if (costItem.getOwner() == null) {
      DialogAssistant.openInfomation("导入位置不存在或已被删除。");
      return false;
    }
    // The target must still be reachable from the project by identity, checked by a recursive
    // search.
    if (this.isNotDelete(getProject()) == false) {
      DialogAssistant.openInfomation("导入位置不存在或已被删除。");
      return false;
    }
    return true;
  }

  /**
   * Depth-first search that returns true when this item or any descendant is the current target; a
   * childless item that is not the target ends its branch with false.
   */
  private boolean isNotDelete(BaseItem item) {
    if (item == costItem) {
      return true;
    }
    List<BaseItem> items = item.getChildren();
    if (CollectionUtil.isEmpty(items)) {
      return false;
    }
    for (BaseItem baseItem : items) {
      if (isNotDelete(baseItem) == true) {
        return true;
      }
    }
    return false;
  }

  // ------------------------------------------------------------------------

  private void beforeImport() {
    // Sets the flag that blocks close() and disables both buttons, so neither another import nor
    // closing can start while this one runs.
    isImporting = true;
    loadingLabel.setText("正在加载");
    progressBar.setVisible(true);
    startButton.setEnabled(false);
    closeButton.setEnabled(false);
  }

  private void afterImport() {
    isImporting = false;
    loadingLabel.setText("");
    progressBar.setVisible(false);
    startButton.setEnabled(true);
    closeButton.setEnabled(true);
    // Recalculates quantities and then totals of the whole project, so imported rows show computed
    // values before the tree is refreshed.
    IBaseItem root = getProject();
    if(root instanceof Project){
      Project project = (Project)root;
      project.reCalcAllQty();
      project.calc();
    }
    ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
    if (view != null) {
      ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
      projectTreeComposite.refreshTree();
      projectTreeComposite.refresh();
    }

  }

  /**
   * The auto-combine box follows the chosen radio: checked for StepCost, cleared for GrpListing.
   */
  private void doSwitchImportPosition(String importType) {
    if (StringUtil.sameStr(GRP_LISTING, importType)) {
      autoCombineButton.setSelection(false);
    }
    if (StringUtil.sameStr(STEP_COST, importType)) {
      autoCombineButton.setSelection(true);
    }
    // A unit-project target keeps its target and kind, and the position text is not updated.
    if (costItem instanceof UnitProject) {
      return;
    }

    // When the chosen kind differs from the current target's class, the target moves to the first
    // sibling of the other kind under the same SpecListing.
    if (costItem instanceof GrpListing && StringUtil.sameStr(GRP_LISTING, importType) == false) {
      getCostItemByImportPosition(StepCost.class);//按照导入位置获得新的costItem
    } else if (costItem instanceof StepCost && StringUtil.sameStr(STEP_COST, importType) == false) {
      getCostItemByImportPosition(GrpListing.class);//按照导入位置获得新的costItem
    }
    // The target kind always follows the actual target's class; if no switch happened,
    // importPosition stays the current class.
    this.importPosition = costItem.getClass();
    txtPosition.setText(getPosition(costItem));
  }

  private void getCostItemByImportPosition(Class<?> type) {
    // Only GrpListing or StepCost targets under a SpecListing can be swapped; any other target is
    // left unchanged.
    if (!(costItem instanceof StepCost) && !(costItem instanceof GrpListing)) {
      return;
    }
    IBaseItem item = costItem.getOwner();
    if (!(item instanceof SpecListing)) {
      return;
    }
    SpecListing spec = (SpecListing) item;
    List<BaseItem> items = spec.getChildItemByClass(new Class[] {type});
    // Takes the first child of the requested class, so with several such children the first one
    // becomes the new target.
    costItem = (CostItem) items.get(0);
  }
}
