/*
 * Calculates a cost table whose rows are FlatCalcCostItems in one ordered list. Calculation works
 * on a copy of the rows sorted for calculation, with the in-calc flag set during the pass. It
 * calculates each row, records its total under its code in the result ValueSet, and adds up "ZD"
 * totals. The table total then comes from the configured sum code, or, if none is set, from
 * "CIAll", which holds the rows at the first row's level. Rows are also reachable from formulas by
 * row names such as A1: addRowVariableItem registers them as variables, and getObjectByName
 * resolves such a name back to its row.
 */
package com.drametia.atom.core.costlib.costitem.flat;

import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FlatCostTab extends CostTab {

    /**
     * Only stored and returned here.
     */
    private int maxNumber;// 最大行号增量

    public int getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    @Override
    protected int calcing(IProjectParam projParam) {

        // Sorting a separate list leaves the table's own row order, which row names depend on,
        // unchanged.
        List<CalcCostItem> tempItemList = new ArrayList<CalcCostItem>();
        fillItemList(tempItemList);
        
        sortForCalc(tempItemList);
        setInCalc(true);

        ValueSet vs = getResultValueSet();
        if (this.getSumCode() == null || "".equals(this.getSumCode())) {

            // The level is read from row 0 in table order, not sorted order; it stays -1 for an
            // empty table or a non-flat first row, and then no flat row is added to CIAll.
            int firstLevel = -1;
            if(subSize() > 0 && (getItem(0) instanceof FlatCalcCostItem)){
                firstLevel = ((FlatCalcCostItem)this.getItem(0)).getLevel();
            }
            
            // 若没配置总计规则，合计与第一行同层级的节点
            for (int i = 0; i < tempItemList.size(); i++) {
                CalcCostItem cci = tempItemList.get(i);
                cci.calc(projParam);
                String cCode = cci.getCode();
                // A row without a code is still calculated and can still count towards CIAll and
                // ZD, but it gets no entry of its own.
                if (cCode == null || "".equals(cCode.trim())) {
                    // 清单项目至少给个编码吧
                } else {
                    vs.add(cCode, cci.getTotal());
                }
                
                //计算子节点之和: 添加包含所有子节点的情况
                if(cci instanceof FlatCalcCostItem){
                    // Example with levels [1,2,2,1]: only the totals of rows 0 and 3 go into
                    // CIAll. Rows that are not FlatCalcCostItem always go in.
                    if(firstLevel >=0 && ((FlatCalcCostItem)cci).getLevel()==firstLevel){
                        //当前费率清单子节点
                        vs.add("CIAll", cci.getTotal());    
                    }
                }else{
                    //添加所有子节点
                    vs.add("CIAll", cci.getTotal());
                }

                // ZD holds the total of every row flagged as a ZD item.
                if (cci.isZDItem()) {
                    vs.add("ZD", cci.getTotal());
                }
            }
            
            // When the owner controls precision, the CIAll sum is rounded to the number of
            // decimals it returns for this table's code.
            if(this.getOwner() instanceof ICostTabPrecisionCtrl){
                //台账需控制精度
                ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl)this.getOwner();
                boolean isSumCode = true;
                int totalDec = iPc.getCostTabTotalPrecision(projParam, this.getCode(), "", isSumCode);
                double tempTotal = ValueSetUtil.getValue("CIAll", vs);
                this.setTotal(FuncMath.roundFloatTo(tempTotal,totalDec));
            }
            else{
                this.setTotal(ValueSetUtil.getValue("CIAll", vs));
            }

        } else {
            for (int i = 0; i < tempItemList.size(); i++) {
                CalcCostItem cci = tempItemList.get(i);
                cci.calc(projParam);
                String cCode = cci.getCode();
                if (cCode == null || "".equals(cCode.trim())) {
                    // 清单项目至少给个编码吧
                } else {
                    vs.add(cCode, cci.getTotal());
                }
                if (cci.isZDItem()) {
                    vs.add("ZD", cci.getTotal());
                }
            }
            // With a sum code, the table total is whatever value the rows recorded under that
            // code; CIAll is not built in this branch.
            this.setTotal(ValueSetUtil.getValue(this.getSumCode(), vs));
        }

        tempItemList = null;
        this.setInCalc(false);

        // Always returns 0.
        return 0;

    }

    private void fillItemList(List<CalcCostItem> target) {
        if (this.items == null) {
            return;
        }

        for (int i = 0; i < this.items.size(); i++) {
            target.add((CalcCostItem) this.items.get(i));
        }
    }

    @Override
    public CalcCostItem createCalcCostItem() {
        return new FlatCalcCostItem();
    }

    /*
     * 提供跨行公式的计算
     */
    public void addRowVariableItem(VariableMap varMap) {
        for (int i = 0; i < subSize(); i++) {
            // 仅处理FlatCalcCostItem
            if ((this.getItem(i) instanceof FlatCalcCostItem)) {
                FlatCalcCostItem cItem = (FlatCalcCostItem) this.getItem(i);
                if (cItem.getCode() == null || "".equals(cItem.getCode())) {
                    // 若无费率清单编号
                    continue;
                }
                SimpleVariable aSimpVar = new SimpleVariable();
                // The name comes from the row's position, so index 0 gives "A1". Rows without a
                // code are skipped but still use up their number, so names always match table
                // positions.
                aSimpVar.setCode(IndexMaintainUtil.getRowNoStr(i));
                aSimpVar.setDescription(StringUtil.getStringWhetherNull(cItem.getName()));
                aSimpVar.setVarType(IVariable.VarType.NUMBER);
                varMap.put(aSimpVar);
            }
        }
    }

    @Override
    public IScript getObjectByName(String name) {// 根据名称取出对应的清单项
        // Names not known to the parent are tried as row names: "A3" maps to index 2. Names whose
        // remainder is not an integer throw NumberFormatException, which is swallowed and leaves
        // the result null.
        IScript result = super.getObjectByName(name);
        if (result == null) {
            try {
                // 行号由1开始，转换为索引
                int index = IndexMaintainUtil.getIndexFromStr(name);
                if (index >= 0 && index < this.subSize()) {
                    result = (CalcCostItem) this.getItem(index);
                }
            } catch (NumberFormatException nfe) {
                // variable name is not valid index string
            }
        }
        return result;
    }

    public CalcCostItem getItemBySNo(String sno) {
        if (!this.hasChildren()) {
            return null;
        }

        // The first row whose sno matches wins.
        for (int i = 0; i < this.subSize(); i++) {
            // 仅处理FlatCalcCostItem
            if ((this.getItem(i) instanceof FlatCalcCostItem)) {
                FlatCalcCostItem cItem = (FlatCalcCostItem) this.getItem(i);
                if (StringUtil.sameStr(sno, cItem.getSno())) {
                    return cItem;
                }
            }
        }
        return null;
    }
}
