/*
 * Shows brand price rows in a searchable grid and turns the chosen rows into material records for
 * a selection receiver. Searches go to a QueryBrandPriceHelper that the owning page injects
 * through setHelper; until then every search returns null. A double click checks each selected
 * brand's before-tax and after-tax prices, asks the user for any that are not numeric, and stores
 * them in priceCache before passing on to the base double-click handling. doOperationAction then
 * hands each brand to the receiver through transBrandToMate, which prefers the cached user prices
 * over the brand's own price strings.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.project.material.QueryBrandPriceHelper;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.query.AbstractSearchHandler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * 选择品牌内容视图
 *
 */
public class SelectBrandContentComposite extends BaseSelectContentComposite
{
    private static final String GRID_SCHEME_XML = "brandDataModelGridScheme.xml";   //数据表方案配置文件名
    
    public SelectBrandContentComposite(Composite parent, OptionParams optionParams)
    {
        super(parent, optionParams, GRID_SCHEME_XML);
    }

    @Override
    public String[] getSearchFields()
    {
        // Only one field choice, 全部, is offered, and searchBySingleField below returns null.
        return new String[] {"全部"};
    }

    @Override
    protected String[] getSupportMatchTypes()
    {
        return new String[] {"任意"};           //不支持精确匹配和模糊匹配
    }

    @Override
    public AbstractSearchHandler getHandler()
    {
        // A new handler is built on each call, but its overrides read the helper field when they
        // run, so a helper set after the handler was created is still used.
        return new AbstractSearchHandler()
        {
            @Override
            protected IResponseDataNPage searchBySingleField(IRequestPage requestPage)
            {
                //不做单字段搜索， 暂时返回空
                return null;
            }

            @Override
            protected IResponseDataNPage searchByChapter(IRequestPage requestPage)
            {
                // The helper arrives through setHelper after construction, so a search before that
                // yields null instead of failing.
                if(helper == null)
                    return null;
                return helper.queryListByChapter(getChapterCode(), requestPage);
            }

            @Override
            protected IResponseDataNPage searchByAllField(IRequestPage requestPage)
            {
                if(helper == null)
                    return null;
                // Differs from quickSearch only in passing null rather than an empty string as the
                // second argument to helper.search.
                return helper.search(getKey(), null, requestPage);
            }

            @Override
            protected IResponseDataNPage quickSearch(IRequestPage requestPage)
            {
                if(helper == null)
                    return null;
                return helper.search(getKey(), "", requestPage);
            }

            @Override
            public int searchLocation(String key, String extParam)
            {
                // Always reports position 0; no location lookup is done for brand rows.
                return 0;
            }
        };
    }

    //查询品牌数据工具
    private QueryBrandPriceHelper helper;
    
    public void setHelper(QueryBrandPriceHelper helper)
    {
        this.helper = helper;
    }

    /**
     * Prompts for a replacement price and shows the brand's current non-numeric value in the
     * message; the validator keeps OK disabled until the text parses as a double, and cancelling
     * returns null.
     */
    private String queryUserPrice(String mateName, String price, boolean isBeforeTax)
    {
        String msg = "请确定【" + mateName + "】的" + (isBeforeTax ? "税前价" : "税后价") + ":" + price;
        InputDialog input = new InputDialog(getShell(), "确定价格", msg, "", new IInputValidator()
        {
            @Override
            public String isValid(String newText)
            {
                if(!NumberUtil.isDouble(newText))
                    return "请输入数值";
                return null;
            }
            
        });
        if(input.open() == Dialog.OK)
            return input.getValue();
        return null;
    }
    
    //用户自行设定的品牌价格
    private Map<BrandDataModel, String> priceCache = new HashMap<BrandDataModel, String>();

    @Override
    protected void doGridDoubleClickAction(OperationType opType)
    {
        // Cleared on every double click so prices typed for an earlier selection are not reused;
        // entries are keyed by the BrandDataModel object, so lookups depend on its equals and
        // hashCode.
        priceCache.clear();
        List<Object> sels = getSelectedElements();
        if(CollectionUtil.isEmpty(sels))
            return;
        for(Object obj : sels)
        {
            if(!(obj instanceof BrandDataModel))
                continue;
            BrandDataModel mod = (BrandDataModel)obj;
            String afterTax = mod.getPriceStr();        //税后价
            String beforeTax = mod.getBeforeTaxPrice(); //税前价
            //若品牌价不是数值，则需要用户输入价格, 先录入税前，再录入税后
            if(!NumberUtil.isDouble(beforeTax))
            {
                // The before-tax price is asked for first; cancelling either prompt returns before
                // super is called, so nothing is inserted.
                beforeTax = queryUserPrice(mod.getMaterialName(), beforeTax, true);
                //未设定税前价，则不允许选择改品牌
                if(beforeTax == null)
                    return;
            }
            // Checked separately, so a brand with a numeric before-tax price but a non-numeric
            // after-tax price gets only the second prompt.
            if(!NumberUtil.isDouble(afterTax))
            {
                afterTax = queryUserPrice(mod.getMaterialName(), afterTax, false);
                if(afterTax == null)
                    return;
            }
            // Stored as before|after, for example 100|113, which transBrandToMate splits on the
            // pipe back into two doubles.
            priceCache.put(mod, beforeTax + "|" + afterTax);
        }
        // Reached only when every selected brand has numeric prices, either its own or entered by
        // the user; non-brand rows are skipped.
        super.doGridDoubleClickAction(opType);
    }

    @Override
    protected void doOperationAction(List<TableItem> lstItems, OperationType operationType)
    {
        // With no receiver there is nowhere to deliver materials, so the action is ignored.
        if(selectionReceiver == null)
            return;
        if(operationType == OperationType.REPLACE)
        {
            // Replace accepts a single row; more than one shows an info message and stops.
            if(lstItems.size() > 1)
            {
                DialogAssistant.openInfomation("只能选择一条数据！");
                return;
            }
            Object data = lstItems.get(0).getData();
            if(!(data instanceof BrandDataModel))
                return;
            selectionReceiver.insertSelection(transBrandToMate((BrandDataModel)data), operationType);
        }
        else if(operationType == OperationType.INSERT)
        {
            //倒序插入， 保证后面选中的，在前面选中的之前
            for(int i=lstItems.size()-1; i>=0; i--)
            {
                TableItem item = lstItems.get(i);
                Object data = item.getData();
                if(data instanceof BrandDataModel)
                {
                    // A -1 result stops the loop, so the rows earlier in the list are not
                    // inserted.
                    int result = selectionReceiver.insertSelection(transBrandToMate((BrandDataModel)data), operationType);
                    if(result == -1)            //禁止添加的标志， 相当于取消
                        return;
                }
            }
        }
        else
        {
            // Other operation types insert in list order and stop at the first row that is not a
            // brand.
            for(TableItem item : lstItems)
            {
                Object data = item.getData();
                if(data instanceof BrandDataModel)
                {
                    int result = selectionReceiver.insertSelection(transBrandToMate((BrandDataModel)data), operationType);
                    if(result == -1)            //禁止添加的标志， 相当于取消
                        return;
                }
                else
                    return;
            }
        }
    }

    /**
     * Returns the before|after string stored by the last double click for this brand, or null when
     * none was entered for it.
     */
    public String getUserInputPrice(BrandDataModel mod)
    {
        return priceCache.get(mod);
    }
    
    /**
     * 字符串最少四位数字，不足的前面补零
     */
    private String seqToString(long seq)
    {
        // For example 7 gives 0007, 123 gives 0123, and 12345 is returned unchanged.
        String result = String.valueOf(seq);
        if(result.length() < 4)
        {
            StringBuilder builder = new StringBuilder();
            for(int i=0; i<4-result.length(); ++i)
                builder.append("0");
            builder.append(result);
            return builder.toString();
        }
        return result;
    }
    
    /**
     * 将品牌转换成材料
     */
    public MaterialDataModel transBrandToMate(BrandDataModel sel)
    {
        // A brand without its own material number gets PP plus its classification code plus the
        // padded sequence, for example code A1 and sequence 7 give PPA10007.
        MaterialDataModel mo = new MaterialDataModel();
        //材料编码
        if(StringUtil.isStringEmptyOrNull(sel.getMaterialNumber()))
            mo.setNumber("PP" + sel.getMtCode() + seqToString(sel.getSequence()));
        else
            mo.setNumber(sel.getMaterialNumber());
        //设置工料机编码与项目表配套
        mo.setMateNumber(mo.getNumber());
        mo.setName(sel.getMaterialName());
        mo.setUnit(sel.getUnit());
        mo.setSpec(sel.getSpec());
        mo.setRCJType("C");
        //设置询价
        String priceStr = getUserInputPrice(sel);
        // User prices from priceCache win; otherwise the brand's own strings are parsed with
        // Double.valueOf, which throws NumberFormatException on non-numeric text.
        if(!StringUtil.isStringEmptyOrNull(priceStr))
        {
            String[] priceArr = priceStr.split("\\|");
            mo.setBeforeTaxPrice(Double.valueOf(priceArr[0]));
            mo.setAfterTaxPrice(Double.valueOf(priceArr[1]));
        }
        else
        {
            mo.setBeforeTaxPrice(Double.valueOf(sel.getBeforeTaxPrice()));
            mo.setAfterTaxPrice(Double.valueOf(sel.getPriceStr()));
        }
        // The unit price follows the active project's tax setting: before-tax when
        // isUseBeforeTaxPrice is true, after-tax otherwise or when no project is open.
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if(project != null)
            mo.setPrice(project.isUseBeforeTaxPrice() ? mo.getBeforeTaxPrice() : mo.getAfterTaxPrice());
        else
            mo.setPrice(mo.getAfterTaxPrice());
        //设置材料类型= 分类码一样
        mo.setMateType(sel.getMtCode());
        mo.setMateSrc('U');
        
        // A copy of the brand is attached to the material; if cloning is not supported the
        // material is returned without a brand.
        try
        {
            mo.setBrand(sel.clone());
        }
        catch(CloneNotSupportedException e)
        {
        }
        return mo;
    }
}
