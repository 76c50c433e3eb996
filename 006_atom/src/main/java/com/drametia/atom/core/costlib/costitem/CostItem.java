/*
 * Holds one node of a tree of cost items and sums the node's children into its own result value
 * set. calc runs beforeCalc, which clears the set, then calcing, which calculates each CostItem
 * child, then afterCalc, which adds each child's result set into this one. The calced flag caches
 * a finished run, and calcNotify clears that flag up and down the tree so that the next calc
 * recomputes. Dotted script expressions are resolved through OWNER, SUM and value names. Ids are
 * joined with dots into paths from the root, and these paths are used to look items up again.
 */
package com.drametia.atom.core.costlib.costitem;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IIDGenerator;
import com.drametia.atom.core.costintf.IIDSearch;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.ISummary;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.support.tools.StringUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class CostItem extends BaseItem implements ISummary, IMessage, IScript, IIDSearch {
	private long id;
	private String code;
	private String name;
	private double total; //总价
	/**
	 * Set true at the end of calc even when calc returned an error code. calc does nothing while
	 * it is true; setCalced or calcNotify clears it.
	 */
	private boolean calced;
	
	/**
	 * 返回汇总结果集
	 */
	public ValueSet getResultValueSet() {
		// Returns the live set that afterCalc fills, not a copy.
		return resultValueSet;
	}

	public void setCondSet(CondSet condSet) {
		this.condSet = condSet;
	}

	public CondSet getCondSet() {
		return condSet;
	}

	//汇总结果集
	private ValueSet resultValueSet = createValueSet();
	private CondSet condSet; //计算条件集
	private IAudit audit;
	private String comment; //批注
	
	public static final String IDPATH_SEP = "."; //id路径分隔符
	
	protected void beforeCalc(IProjectParam projParam) {
		// Needed because afterCalc adds the children's sums into this set, so leftovers from an
		// earlier run would be counted twice.
		resultValueSet.clear();
	}
	/**
	 * 计算后,在此处写汇总代码
	 * 把所有子项加到resultValueSet中
	 */
	protected int afterCalc(IProjectParam projParam) {
		int result = 0;
		try {
			if (this.hasChildren()) {
				CostItem costItem;
				for (BaseItem item : getChildren()) {
					if (item instanceof CostItem) {
						costItem = (CostItem) item;
						costItem.addToSummary(resultValueSet, projParam);
					}
				}
			}
		} catch (Exception e) {
			// result is 0 both here and on success, so afterCalc returns 0 on every path.
			result = 0;
		}
		return result;
	}
	
	/**
	 * 将resultValueSet中的人工单价合计、材料单价合计舍入到规定的小数位数
	 * @param totalDec
	 */
	protected void calcHJHJC(int totalDec) {
		// Works on whatever the result set holds at the time of the call, reading and writing the
		// same two keys.
		double rgjchj = FuncMath.roundFloatTo(ValueSetUtil.getValue("RGJCHJ", this.getResultValueSet()),totalDec);
		double cljchj = FuncMath.roundFloatTo(ValueSetUtil.getValue("CLJCHJ", this.getResultValueSet()),totalDec);
		this.getResultValueSet().setValue("RGJCHJ", rgjchj);
		this.getResultValueSet().setValue("CLJCHJ", cljchj);
	}
	/**
	 * 核心计算
	 * 计算所有子节点
	 */
	protected int calcing(IProjectParam projParam) {
		int result = 0;
		try {
			if (this.hasChildren()) {
				CostItem costItem;
				for (BaseItem item : getChildren()) {
					if (item instanceof CostItem) {
						costItem = (CostItem) item;
						// A child that is already calced returns 0 at once. The first nonzero code
						// stops the loop, so later children are left uncalculated and calc skips
						// afterCalc.
						result = costItem.calc(projParam);
						if (result != 0){
							return result; //只要发现一个非零则立即返回
						}
					}
				}
			}
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	protected ValueSet createValueSet() {
		return new ValueSet();
	}
	
	@Override
	public void assign(IBaseItem src){
		// A source that is not a CostItem is ignored entirely, base fields included. id,
		// resultValueSet and audit are never copied.
		if (!(src instanceof CostItem)) return;
		super.assign(src);
		CostItem costItem = (CostItem) src;
		this.code = costItem.code;
		this.name = costItem.name;
		this.calced = costItem.calced;
		this.total = costItem.total;
		this.comment = costItem.comment;
		// Copies the source's conditions into this item's own CondSet, reusing it if one exists. A
		// null source condSet clears and drops ours.
		if (costItem.condSet != null){
			if (this.condSet == null) this.condSet = new CondSet("","");
			this.condSet.assign(costItem.condSet);
		} else {
			if (this.condSet != null) {
				this.condSet.clear();
				this.condSet = null;
			}
		}
		
	}
	
	public String getCode(){
		return code;
	}
	
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the dispCode
	 */
	public String getDispCode() {
		// The display code is always the same as code.
		return code;
	}

	public void setDispCode(String dispCode) {
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the total
	 */
	public double getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * Example: item 7 owned by 3, which is owned by root 1, gives "1.3.7". The walk stops at the
	 * first owner that is not a CostItem.
	 */
	public String getIDPath(){
		String result = null;
		result = String.valueOf(id);
		CostItem costItem = this;
		while (costItem.getOwner() instanceof CostItem){
			costItem = (CostItem) costItem.getOwner();
			result = costItem.id + IDPATH_SEP + result;
		}
		return result;
	}

	
	/**
	 * 当前节点及祖父节点的所有条件
	 * @param condSet
	 */
	public int getAllCondSet(CondSet condSet){
		int result=0;
		// With a null argument nothing is gathered. Otherwise the caller's set is cleared first,
		// and the return value is its subSize after appending.
		if (condSet == null) return 0;
		condSet.clear();
		CostItem costItem = this;
		condSet.append(costItem.condSet);
		// The walk stops at the first owner that is not a CostItem. Conditions are appended
		// from this item first, then from the nearest ancestor upward.
		while (costItem.getOwner() instanceof CostItem){
			costItem = (CostItem) costItem.getOwner();
			condSet.append(costItem.condSet);
		}
		result = condSet.subSize();
		return result;
	}
	
	
	@Override
	public void addToSummary(IValueSet valueSet, IProjectParam projectParam) {
		// Passes on this item's summed result set, not its total.
		this.resultValueSet.addTo(valueSet);
	}
	
	@Override
	public int calc(IProjectParam projParam) {
		//重算必须重新调用计算
		int result = 0;
		// To recompute, a caller must first clear the flag through setCalced(false) or calcNotify.
		if (this.calced) return result;
		
		this.beforeCalc(projParam);
		result = this.calcing(projParam);
		if (result == 0) { //只有当计算无错误时，才进行afterCalc操作
			result = this.afterCalc(projParam);
		}
		this.calced = true;
		return result;
	}

	@Override
	public boolean isCalced() {
		return calced;
	}

	@Override
	public void setCalced(boolean value) {
		this.calced = value;
	}

	@Override
	public void calcNotify(Object src, MsgType msg) {
		// UP clears this flag and moves to the owner unless the owner is the sender. It goes on if
		// the owner is calced, or if the owner is not calced but the grandparent is. Example: with
		// A owning B owning C, where B is uncalced and A is calced, a notify from C still reaches
		// B, and then A. DOWN clears every CostItem child except the sender, recursively.
		this.calced = false;
		if (msg==MsgType.UPMSG_TYPE){
			if ((this.getOwner() instanceof CostItem) && (!src.equals(this.getOwner()))){
				CostItem costItem = (CostItem) this.getOwner();
				if (costItem.isCalced()){
					costItem.calcNotify(this, msg);
				} else {
					if (costItem.getOwner() instanceof CostItem){
						CostItem ownerItem = (CostItem) costItem.getOwner();
						if (ownerItem.isCalced()){
							costItem.calcNotify(this, msg);
						}
					}
				}
			}
		}else if (msg==MsgType.DOWNMSG_TYPE){
			if (this.hasChildren()){
				for (BaseItem obj : this.getChildren()){
					if ((obj instanceof CostItem ) && (!obj.equals(src))){
						CostItem costItem = (CostItem) obj;
						costItem.calcNotify(this, msg);
					}
				}
			}
		}
	}

	public boolean hasAudit(){
		if (audit != null){
			return true;
		}
		return false;
	}
	
	public void calcAuditNotify(Object src, MsgType msg){
		// An item without an audit stops the chain here, so neither its owner nor its children are
		// reached through it. Unlike calcNotify, UP goes to the owner whether or not the owner is
		// calced.
		if (this.audit == null) return;
		this.audit.setCalced(false);
		IBaseItem owner = this.getOwner();
		if (msg==MsgType.UPMSG_TYPE){
			if ((owner instanceof CostItem) && (!src.equals(owner))){
				CostItem costItem = (CostItem) owner;
				costItem.calcAuditNotify(this, msg);
			}
		}else if (msg==MsgType.DOWNMSG_TYPE){
			if (this.hasChildren()){
				for (BaseItem obj : this.getChildren()){
					if ((obj instanceof CostItem ) && (!obj.equals(src))){
						CostItem costItem = (CostItem) obj;
						costItem.calcAuditNotify(this, msg);
					}
				}
			}
		}
	}
	
	private static final String ISCRIPT_OWNER = "OWNER"; //父节点
	private static final String ISCRIPT_ITEMS = "SUM"; //子节点
	@Override
	public IScript getObjectByName(String name) {
		// "OWNER" gives the owner if it is an IScript. "SUM" gives a new SumChildScriptEnv over
		// the IScript children, an empty list if there are none. Any other name gives null.
		IScript result = null;
		if (ISCRIPT_OWNER.equals(name)){
			if (this.getOwner() instanceof IScript){
				result = (IScript) this.getOwner();
			}
		} else if (ISCRIPT_ITEMS.equals(name)) {
			List<BaseItem> items = this.getChildren();
			List<IScript> scriptList = new ArrayList<IScript>();
			if (items != null && !items.isEmpty()){
				for (BaseItem item : items) {
					if (item instanceof IScript) {
						scriptList.add((IScript) item);
					}
				}
			}
			result = new SumChildScriptEnv(scriptList);
		}
		return result;
	}

	/**
	 * HJ返回总价，其余从汇总结果集中取值
	 */
	@Override
	public Double getValueByName(String name) {
		// "HJ" is matched ignoring case. Any other name is looked up in the result set and may
		// come back null.
		if ("HJ".equalsIgnoreCase(name)) {
			return this.getTotal();
		} else {
			return this.resultValueSet.getValue(name);
		}
	}

	public double getValueByExpr(String expr){
		// Example: "OWNER.SUM.RGJCHJ" moves to the owner, then to its children's sum environment,
		// and then reads RGJCHJ there. A null or empty expression, a missing step or a null value
		// each yields 0.
		if (StringUtil.isStringEmptyOrNull(expr)){
			return 0;
		}
		IScript envNow = this;
		double value = 0;
		String[] objs = expr.split("\\.");
		int length = objs.length;
		for (int i=0;i < length;i++){
			if (i==length-1){
				value = getValueByName(envNow,objs[i]);
			} else {
				envNow = envNow.getObjectByName(objs[i]);
				if (envNow == null){
					return value;
				}
			}
		}
		return value;
	}
	
	private double getValueByName(IScript env,String name){
		Double val = env.getValueByName(name);
		return (val==null?0:val.doubleValue());
	}
	@Override
	public void getVariables(VariableMap varMap) {
	}

	/**
	 * 在当前节点及其子孙中按ID查找
	 * @param id
	 */
	@Override
	public IBaseItem getItemByID(long id) {
		IBaseItem result = null;
		// Depth-first search that checks this item first and then each child in order, returning
		// the first match. Children that do not implement IIDSearch are skipped, and null means no
		// match.
		if (this.getId() ==id) return this;
		if (this.hasChildren()) {
			for (BaseItem baseItem : this.getChildren()) {
				if ((baseItem instanceof IIDSearch)) {
					IIDSearch idSearch = (IIDSearch) baseItem;
					result = idSearch.getItemByID(id);
					if (result != null) break;
				}
			}
		}
		return result;
	}
	
	@Override
	public IBaseItem getItemByIDPath(String idPath) {
		IBaseItem result = null;
		if (idPath == null) return null;
		//根据getRoot和其IDPath查找
		IBaseItem rootObj =this.getRoot();
		if (!(rootObj instanceof CostItem)) return null;
		CostItem root = (CostItem)rootObj;
		String rootPath = root.getIDPath();
		if (!idPath.startsWith(rootPath)) return null;
		if (idPath.equals(rootPath)) return root;
		
		String extractRootPath = idPath.substring(rootPath.length() + 1);
		String[] ids = null;
		if (extractRootPath.indexOf(IDPATH_SEP) != -1) {
			ids = extractRootPath.split("\\" + IDPATH_SEP);
		} else {
			ids = new String[]{extractRootPath};
		}
		
		
		//递归起始对象，第1级应该为根节点，再从根节点开始向下递归
		IIDSearch idSearchRoot = root;
		if (ids != null) {
			IBaseItem findObj = null;
			for (String id : ids) {
				if (id == null || "".equals(id.trim())) continue;
				// Empty segments are skipped. A non-numeric segment makes Long.parseLong throw
				// NumberFormatException, and an id that is not found ends the loop with null.
				findObj = idSearchRoot.getItemByID(Long.parseLong(id));
				if (findObj == null) break;
				else if ((findObj instanceof IIDSearch)) {
					idSearchRoot = (IIDSearch)findObj;
				} else {
					break;
				}
			}
			result = findObj;
		}
		return result;
	}
	
	/**
	 * 当前项未计算时，将其加入result
	 * @param result：未计算的CostItem
	 */
	public void addUnCalcItem(List<CostItem> result){
		// A null list throws InvalidParameterException instead of being ignored.
		if (result == null) throw new InvalidParameterException("CostItem.getUnCalcItems传入参数非法");
		if (!this.calced){
			result.add(this);
		}
	}

	

	@Override
	public void setOwner(IBaseItem anOwner) {
		super.setOwner(anOwner);
		// An id is assigned only while it is still 0 and only when the root is an IIDGenerator. An
		// item that already has an id keeps it when re-owned, and a clone, whose id is 0, gets a
		// fresh one.
		if (id == 0 && anOwner != null) {
			IBaseItem root = anOwner.getRoot();
			if ((root instanceof IIDGenerator)) {
				this.setId(((IIDGenerator)root).genUniqueID());
			}
		}
	}
	@Override
	public void beforeDelete(BaseItem sender){
		// Runs before super.beforeDelete, so the upward walk starts from the owner the item has at
		// that moment.
		this.calcNotify(this, MsgType.UPMSG_TYPE);
		this.calcAuditNotify(this, MsgType.UPMSG_TYPE);
		super.beforeDelete(sender);
	}
	
	@Override
	public void afterInsert(BaseItem sender) {
		super.afterInsert(sender);
		// Runs after super.afterInsert, so the notify walks up from the owner the item has just
		// been given.
		this.calcNotify(this, MsgType.UPMSG_TYPE);
		this.calcAuditNotify(this, MsgType.UPMSG_TYPE);
	}

	public IAudit getAudit() {
		return audit;
	}

	public void setAudit(IAudit audit) {
		this.audit = audit;
	}

	@Override
	public CostItem clone() throws CloneNotSupportedException {
		CostItem costItem = (CostItem) super.clone();
		// id 0 lets setOwner give the copy a new id. A fresh result set keeps the copy from
		// sharing sums with the source. condSet and audit are cloned, while calced and total are
		// carried over as they are.
		costItem.id = 0;
		costItem.resultValueSet = costItem.createValueSet();
		if (condSet != null){
			costItem.condSet = condSet.clone();
		}
		if (audit != null){
			costItem.audit = audit.clone();
		}
		return costItem;
	}

	public String getDispName() {
		return this.getName();
	}

	protected double getDoubleValue(Double value){
		// Turns a null value into 0, as the private getValueByName does for script values.
		return (value==null?0:value.doubleValue()); 
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
