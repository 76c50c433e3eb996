/*
 * Saves the current quota's adjustments as a named standard adjustment in the user supplementary
 * quota library, applied to a range of quota numbers. The dialog shows two range fields prefilled
 * with the quota's display code, a name field, and a grid of the quota's adjustments whose
 * expression column is reformatted by getExpr(String). okPressed validates the name and the range,
 * then joins every adjustment expression into one. It keeps only the quotas in the range that
 * FallEffectService supports, records each as a definition|number key in the global standard
 * adjustment set, and passes the result to the quota service.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 存为标准换算
 * 
 */
public class SaveAsStdAdjustDialog extends CommonDialog {
	private HText txtQuotaStart;
	private HText txtQuotaEnd;
	private HText txtAdjName;
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	private Quota quota;
	
	/**
	 * Created once in the constructor; okPressed uses it for the name check, the range query and
	 * the save.
	 */
	private IQuotaService quotaService;

	public SaveAsStdAdjustDialog(Shell parentShell,Quota quota) {
		super(parentShell);
		this.quota=quota;
		quotaService = ServiceFactory.createService(IQuotaService.class);
	}
	
	@Override 
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createQuotaCodePart(composite);
		createAdjustPart(composite);
		
		initView();
		
		return composite;
	}
	
	/**
	 * Requires a non-null quota with an adjustment list. Both range ends default to the same code,
	 * so the default range covers only that quota; the name defaults to the code followed by
	 * 自定义换算.
	 */
	private void initView(){
		txtQuotaStart.setText(quota.getDispCode());
		txtQuotaEnd.setText(quota.getDispCode());
		
		txtAdjName.setText(quota.getDispCode()+"自定义换算");
		
		setInput(quota.getQuotaAdjustList().getAdjList());
	}
	
	private void createAdjustPart(Composite parent){
		gridTreeViewer=new GridTreeViewer(parent, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		grid=gridTreeViewer.getGrid();
		
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		
		grid.setHeaderVisible(true);//显示表头
		grid.setLinesVisible(true);//显示网格边框线
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled(false);
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		ColumnPropertyPersistent columnPropertyPersistent=new ColumnPropertyPersistent();
		// The column layout is read from a scheme file; the viewer registered below overrides only
		// the expr field and defers every other field to the default lookup.
		GridProperty gridProperty=columnPropertyPersistent.readScheme("saveStdAdjustGridScheme.xml");
		
		ColumnGenerator columnGenerator=new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(QuotaAdjust.class, new EasyDataViewer(){
			//换算表达式
			public Object getFieldValue(Object obj, String fieldName) {
				QuotaAdjust adjust = (QuotaAdjust) obj;
				if(fieldName.equals("expr")){
					return SaveAsStdAdjustDialog.this.getExpr(adjust.getAdjExpr());
				}
				return super.getFieldValue(obj, fieldName);
			}});
		columnGenerator.generateColumns();
	}
	
	private void createQuotaCodePart(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		// Five columns: row one is label, start field, label, end field and an empty label; row
		// two is label, a name field spanning three cells and the red asterisk, which again makes
		// five cells.
		composite.setLayout(new GridLayout(5,false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createLabel(composite, "起始定额编号");
		txtQuotaStart=new HText(composite, SWT.BORDER);
		txtQuotaStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createLabel(composite, "终止定额编号");
		txtQuotaEnd=new HText(composite, SWT.BORDER);
		txtQuotaEnd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createLabel(composite, "");
		
		createLabel(composite, "换算名称");
		txtAdjName=new HText(composite, SWT.BORDER);
		GridData gridData=new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace=true;
		gridData.horizontalSpan=3;
		txtAdjName.setLayoutData(gridData);
		
		HLabel lbl = createLabel(composite, "*");
		lbl.setForeground(ColorUtils.COLOR_RED);
		
	}
	
	@Override
	protected void okPressed() {
		if(StringUtil.isStringEmptyOrNull(txtAdjName.getText())){
			DialogAssistant.openInfomation("换算名称不能为空！");
			return;
		}
		
		// Duplicate names are checked only against the user supplementary library, the same
		// library written to below.
		String userDb=QuotaDefSingleton.getQuotaDBCode("用户补充定额");
		if(quotaService.hasStdAdjustByName(userDb, txtAdjName.getText())){
			this.openInformation("已存在相同名称的换算！");
			return;
		}
		
		// The range is taken from the two text fields as typed and looked up within the current
		// quota's definition.
		List<QuotaDataModel> quotaModels = quotaService.queryQuotasBetween(quota.getQuotaDef(), txtQuotaStart.getText(), txtQuotaEnd.getText());
		if(CollectionUtil.isEmpty(quotaModels)){
			DialogAssistant.openInfomation("输入的定额区间有误，没有相对应的定额！");
			return;
		}
		
		//添加到标准换算中
		AdjustDataModel model=new AdjustDataModel();
		model.setName(txtAdjName.getText());
		model.setExpr(getExpr());
		
		List<QAdjustDataModel> models=new ArrayList<QAdjustDataModel>();
		String filePath=SystemPathInfo.getFallEffectFilePath();
		// Quotas the fall-effect service rejects for this definition are skipped; if all are
		// skipped, the adjustment is still created with no models.
		for(QuotaDataModel quotaModel: quotaModels){
			if(!FallEffectService.isSupportQuota(quota.getQuotaDef(), quotaModel.getNumber(), filePath)){
				continue;
			}
			QAdjustDataModel qadjustModel=new QAdjustDataModel();
			// The key joins definition and number with a bar; for example, definition D1 and
			// number 1-2 give D1|1-2.
			qadjustModel.setQno(quota.getQuotaDef()+"|"+quotaModel.getNumber());
			
			// The global set is updated inside the loop, before createAdjust runs.
			GlobalParams.getStdAdjustSet().add(qadjustModel.getQno());//添加到标准换算集合中
			models.add(qadjustModel);
		}
		model.setModels(models);
		
		//向用户补充定额库中添加换算
		quotaService.createAdjust(userDb, model);
		
		DialogAssistant.openInfomation("保存成功！");
		
		super.okPressed();
	}
	
	/**
	 * Joins each adjustment's converted expression with a slash. For example, a and b÷2 give
	 * /a/b÷2, and removing the leading slash gives a/b÷2. An empty list yields an empty string
	 * because no slash was appended and nothing is deleted.
	 */
	private String getExpr(){
		List<QuotaAdjust> quotaAdjs=quota.getQuotaAdjustList().getAdjList();
		StringBuffer buf=new StringBuffer();
		for(QuotaAdjust adj: quotaAdjs){
			buf.append("/");
			buf.append(getExpr(adj.getAdjExpr()));
		}
		if(buf.indexOf("/")>=0){
			buf.delete(0, 1);
		}
		return buf.toString();
	}
	
	/**
	 * 将换算表达式按";"拆分，各段中的"/"改为"÷"，再以"/"连接
	 * @param adjExpr
	 * @return
	 */
	private String getExpr(String adjExpr){
		// Empty input is returned as is. Only expressions that already contain a slash are split
		// on semicolons: x/2;y becomes /x÷2/y and then x÷2/y. An empty segment still adds its
		// slash, so x/2;;y gives x÷2//y. Without a slash, the expression comes back unchanged,
		// semicolons included.
		if(StringUtil.isEmpty(adjExpr)){
			return adjExpr;
		}
		StringBuffer buf=new StringBuffer();
		if(adjExpr.indexOf("/")>=0){
			String[] adjExprs=adjExpr.split(";");
			for(String exp: adjExprs){
				buf.append("/");
				if(StringUtil.isEmpty(exp)){
					continue;
				}
				//换算表达式中的/改为÷
				exp=exp.replaceAll("/", "÷");
				buf.append(exp);
			}
		}else{
			buf.append("/");
			buf.append(adjExpr);
		}
		// Drops the single leading slash that both branches appended.
		buf.delete(0, 1);
		return buf.toString();
	}
	
    private HLabel createLabel(Composite composite,String text){
    	HLabel lbl=new HLabel(composite, SWT.NONE);
    	lbl.setText(StringUtil.getStringWhetherNull(text));
    	return lbl;
    }
    
    @Override
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("存为肯换");
    }
    
    @Override
    protected Point getInitialSize() {
    	return new org.eclipse.swt.graphics.Point(400, 250);
    }
    
    /**
     * 设置输入
     * @param data
     */
    private void setInput(Object data){
    	// Clears the grid selection before the new input replaces the rows.
    	grid.deselectAll();
    	gridTreeViewer.setInput(data);
    }

}
