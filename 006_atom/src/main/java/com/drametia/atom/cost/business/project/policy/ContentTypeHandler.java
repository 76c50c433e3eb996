/*
 * Updates a project's quotas from content adjustment records that ContentAdjustManager keeps per
 * version, where each record maps a content code (cno) under a quota (spec, qno) to a new code
 * and/or new quantity. buildAdjustHandler records versions and groups cloned records by "spec.qno"
 * in excuteData. The first lookup after clearData merges each group into compressExcuteData, keyed
 * "spec.qno.cno". excute then walks every Quota, rewrites mementos, child contents and adjustment
 * expressions through getContentAjust, and calls quota.doAdjust when something changed.
 * undoAdjustAll drops the version data, inverts the compressed or base records (swapping old and
 * new code and quantity) and runs the same walk again.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b><code>ContentTypeHandler</code></b>
 * <p>
 * Description: 按照主材调整信息调整项目
 * </p>
 */
public class ContentTypeHandler implements IPolicyTypeHandle{

	
	//当前使用的调整版本
	@Deprecated
	private String currentVersion;
	//所有要使用的调整版本
	private List<String> versions;
	
	/**
	 * Cloned records from every listed version, grouped under "spec.qno" in the order the versions
	 * and their records were read; it is transient and rebuilt lazily by genExcuteData().
	 */
	private transient Map<String,List<ContentAdjust>> excuteData;
	
	//表示压缩后的调整版本
	private transient Map<String,ContentAdjust> compressExcuteData;
	/**
	 * Appends the file's version to the live versions list. If the manager knows that version, its
	 * records are merged into excuteData. genExcuteData() runs first so the map exists, because
	 * genExcuteData(history) writes into it without a null check.
	 */
	@Override
	public void buildAdjustHandler(Project project, PolicyFile file) {
		if(file==null){
			return;
		}
		String version = file.getContentAdjustVersion();
		if(version!=null){		
			getVersions().add(version);
			int index = ContentAdjustManager.getAdjustIndexByVersion(version);
			if(index > -1){
				ContentAdjustHistory history = ContentAdjustManager.getAdjustByIndex(index);
				genExcuteData();
				genExcuteData(history);
			}
		}
}
	/**
	 * Builds the map only while it is null. A map emptied by undoAdjustAll stays non-null, so
	 * later calls return it empty rather than reloading the versions.
	 */
	private Map<String,List<ContentAdjust>> genExcuteData(){
		
		if(excuteData ==null){
			excuteData = new HashMap<String,List<ContentAdjust>>();
			List<String> lstVersion = getVersions();
			if(!CollectionUtil.isEmpty(lstVersion)){
				for (String strVersion : lstVersion) {		
					int index = ContentAdjustManager.getAdjustIndexByVersion(strVersion);
					if(index > -1){
						ContentAdjustHistory history = ContentAdjustManager.getAdjustByIndex(index);
						genExcuteData(history);
					}
				}
			}
		}
		return excuteData;
	}
	/**
	 * Each record is cloned before it is stored, so the in-place merging in buildCombineAdjusts
	 * changes the copies and not the manager's history records. When clone fails, the stack trace
	 * is printed, no record is added, and the key is still stored.
	 */
	private void genExcuteData(ContentAdjustHistory history){	
		List<ContentAdjust> contAdjusts = history.getContAdjusts();
		if(CollectionUtil.isEmpty(contAdjusts)){
			return; 
		}
		for (ContentAdjust adjust : contAdjusts) {
			// For example, spec "A" and qno "1-2" give the key "A.1-2", the same form that
			// quotaNeedAdjust builds.
			String key=adjust.getSpec()+'.'+adjust.getQno();
			List<ContentAdjust> list = excuteData.get(key);
			if(list==null){
				list=new ArrayList<ContentAdjust>();
			}
			try {
				list.add((ContentAdjust) adjust.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			excuteData.put(key,list);
		}
	}
	
	/**
	 * Returns true whenever the file names a version. The file must be non-null, since it is
	 * dereferenced with no check.
	 */
	@Override
	public boolean needReBuild(PolicyFile file) {
		if(file.getContentAdjustVersion()!=null){
			return true;
		}
		return false;
	}

	/**
	 * Dropping the compressed map first makes the next getContentAjust recombine it from the
	 * current excuteData, so versions added since the last run are included.
	 */
	@Override
	public void excute(Project project) {
		//等取消掉了，再调整
		clearData();
		doAdjust(project);
		
		
	}
	
	
	/**
	 * Visits every Quota that has a definition and children. The memento or content pass runs
	 * first, then the expression pass. doAdjust is called on the quota only when either pass
	 * reports a change. A BusinessException is printed and the loop moves on to the next quota.
	 */
	private void doAdjust(Project project){
		if (project == null) {
			return;
		}
		Class[] types = { Quota.class };
		List<BaseItem> qList = project.getChildItemByClass(types, types);
		//获取定额信息
		if (qList == null) {
			return;
		}
		// The decimal precision for Content "Qty" is used to turn each new quantity into the
		// rounded text written as a quantity expression.
		final int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		for (BaseItem bItem : qList) {
			if (bItem instanceof Quota) {

				Quota quota = (Quota) bItem;
				String spec = quota.getQuotaDef();
				if(spec==null || "".equals(spec) || !quota.hasChildren()){
					continue;
				}
				
				boolean adjust = handleQuotaMemoto(quota, spec, qtyDec);
				// The flag from the memento pass is passed in, and the expression pass only ever
				// sets it to true, so a change found in either pass triggers doAdjust.
				adjust = handleQuotaAdjust(quota,qtyDec , adjust);
				if(adjust){
					try {
						quota.doAdjust();
					} catch (BusinessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * firstRepMateCodes is shared by all adjustments of this quota, so a new material code becomes
	 * the priority code in at most one '|' expression per quota. Each adjustment first has its
	 * material codes rewritten, then its add-handler mementos updated.
	 */
	private boolean handleQuotaAdjust(Quota quota,int qtyDec , boolean needAdjust){
		if(!quota.hasAdjusts()){
			return needAdjust;
		}
		List<QuotaAdjust> adjList = quota.getQuotaAdjustList().getAdjList();
		List<String> firstRepMateCodes = new ArrayList<>();
		for(QuotaAdjust adjust : adjList){
			needAdjust = updateRelaAdjust(quota, adjust, firstRepMateCodes,needAdjust);
			Tuples<String, IAdjustQuotaHandler> tuples = adjust.getAdjExprTuples();
			if(tuples==null){
				continue;
			}
			for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
				Tuple<String, IAdjustQuotaHandler> tuple = (Tuple<String, IAdjustQuotaHandler>) iterator.next();
				needAdjust = updateAdjustTuple(tuple,qtyDec , needAdjust);
			}		
		}	
		return needAdjust;
	}
	/**
	 * Only AdjustQuotaAddHandler tuples are handled. Records are looked up by the handler's spec
	 * and code, which name the quota being added, together with each memento's code. The code is
	 * replaced only when it differs ignoring case, and its sub code is cleared. A new quantity
	 * always rewrites the memento and sets the flag, even when the value is unchanged.
	 */
	private boolean updateAdjustTuple(Tuple<String, IAdjustQuotaHandler> tuple,int qtyDec,boolean needAdjust) {
		IAdjustQuotaHandler right = tuple.right();
		if(!(right instanceof AdjustQuotaAddHandler)){
			return needAdjust;
		}
		AdjustQuotaAddHandler handler=(AdjustQuotaAddHandler) right;
		List<ContentMemento> mementos = handler.getMementos();
		if(CollectionUtil.isEmpty(mementos)){
			return needAdjust;
		}
		for (ContentMemento memento : mementos) {
			ContentAdjust contentAjust = getContentAjust(handler.getSpec(), handler.getCode(), memento.getCode());
			if(contentAjust==null){
				continue;
			}
			String newCode = contentAjust.getNewCno();
			if(!StringUtil.isStringEmptyOrNull(newCode)){	
				if(!StringUtil.sameStrIgnoreCase(newCode, memento.getCode())){
					memento.setCode(newCode);
					memento.setSubCode(null);
					needAdjust=true;
				}
			}
			Double newQty = contentAjust.getNewQty();
			if(newQty!=null){
				String newExpr = genNewExpr(handler, newQty, qtyDec);
				memento.setQtyExp(newExpr);
				memento.setQty(newQty);
				needAdjust=true;
			}
		}
		return needAdjust;
	}
	
	/**
	 * Returns newQty as text rounded by FormatUtil.roundDecimal to qtyDec places.
	 */
	private String genNewExpr(AdjustQuotaAddHandler handler, Double newQty,int qtyDec){
		return FormatUtil.roundDecimal(newQty, qtyDec);
	}

	/**
	 * Runs only when the quota's root is a Project. Material links are dropped before the
	 * expression text is rewritten and linked again afterwards, so they are rebuilt from the new
	 * text.
	 */
	private boolean updateRelaAdjust(Quota quota,QuotaAdjust adjust,List<String> firstRepMateCodes,boolean needAdjust){
		IBaseItem root = quota.getRoot();
		if (root instanceof Project) {
			Project project=(Project) root;
			MaterialList mateList = project.getMaterialList();
			QuotaAdjustDealer.unlinkMateRef(quota, mateList, adjust);
			needAdjust=updateAdjustExpr(quota,adjust,  firstRepMateCodes, needAdjust);
			QuotaAdjustDealer.linkMateRef(quota, mateList, adjust);
		}
		return needAdjust;
	}
	

	/**
	 * Only expressions that start with '[' are handled. The code between the first '[' and ']' has
	 * any "_" suffix removed before its replacement is looked up. Example: "[M01_2]*1.5|[M02]"
	 * gives "M01"; if its new code is "M09", the first part becomes "[M09]*1.5|[M02]". With no
	 * '|', the code is replaced in the whole expression, but the flag is not set.
	 */
	private boolean updateAdjustExpr(Quota quota,QuotaAdjust adjust,List<String> firstRepMateCodes,boolean needAdjust){
		Tuples<String, IAdjustQuotaHandler> tuples = adjust.getAdjExprTuples();
		if(tuples==null){
			return needAdjust;
		}
		for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
			Tuple<String, IAdjustQuotaHandler> tuple = (Tuple<String, IAdjustQuotaHandler>) iterator.next();
			String expr = tuple.left();
			if(expr.charAt(0)=='['){
				int rightBracketPos = expr.indexOf("]");	
				String materialCode = expr.substring(expr.indexOf("[")+1, rightBracketPos);
				//老料号组成
				String oldCode = genOldCode(materialCode);			
				String newCode = genNewCode(oldCode, quota);
				//若无新料号，但调整标达式中若存在“逗号】，表示该表达式可写入第一个优先料号	
				if(StringUtil.isEmpty(newCode) && expr.indexOf("|")>=0){							
					firstRepMateCodes.add(oldCode);	
					continue;						
				}
				if(expr.indexOf("|")<0 && !StringUtil.isEmpty(newCode)){
					//若无逗号，即只发生料号调整
					tuple.setLeft(expr.replaceAll(materialCode, newCode));	
					continue;
				}
				
				//若有逗号，料号发生调整的,第一标达式中新料号为优先料号			
				if(!StringUtil.hasEmpty(new String[]{materialCode,newCode}) && !StringUtil.sameStrIgnoreCase(materialCode, newCode)&& !firstRepMateCodes.contains(newCode)){

					firstRepMateCodes.add(newCode);
					tuple.setLeft(replaceMateCode(expr,materialCode,newCode));
					needAdjust=true;
				}	
			}
			
		}
		return needAdjust;
		
	}
	
	/**
	 * Returns expr unchanged when any argument is empty or when there is no '|'. Otherwise the
	 * code is replaced only in the part before the first '|'. Example: "[M01]*2|[M02]" with
	 * M01→M09 gives "[M09]*2|[M02]".
	 */
	private  String replaceMateCode(String expr,String oldCode,String newCode){
		if(StringUtil.isEmpty(expr) || StringUtil.isEmpty(oldCode) || StringUtil.isEmpty(newCode)){
			return expr;
		}
		
		String[] exprs = expr.split("\\|");
		if(CollectionUtil.isEmpty(exprs) || exprs.length<=1){
			return expr;
		}
		String expr1 = exprs[0].replaceAll(oldCode, newCode);				
		return expr1+"|"+exprs[1];
	}


	/**
	 * Looks first under this quota's own definition and code. Failing that, it scans the
	 * ';'-separated parts of each adjustment expression that start with '+' or '-'. For these, the
	 * spec is read from index 2 up to ']' and the quota number from ']' up to '*'; "+[S1]Q5*2"
	 * gives "S1" and "Q5". The first record found supplies the new code, and null means no match.
	 */
	private String genNewCode(String cno,Quota quota) {
		ContentAdjust contentAjust = getContentAjust(quota.getQuotaDef(), quota.getCode(), cno);
		if(contentAjust==null){
			List<QuotaAdjust> qaList = quota.getQuotaAdjustList().getAdjList();
			if(qaList==null || qaList.isEmpty()){
				return null;
			}
			for(QuotaAdjust qa : qaList){
				if(StringUtil.isStringEmptyOrNull(qa.getAdjExpr())){
					continue;
				}
				//表达式格式：XXX;+[定额编码*]XXX;[退出*]XXX
				String[] adjExprs=qa.getAdjExpr().split(";");
				for (int i=0;i<adjExprs.length;i++) {
					String expr = adjExprs[i].trim();
					if(expr.charAt(0)=='+' || expr.charAt(0)=='-'){
						int rbPos = expr.indexOf("]");	
						if(rbPos<0 || expr.length()<3){
							continue;
						}
						String quotaSpec=null;
						String quotaNo=null;
						try{
							int multiPos = expr.indexOf("*");	
							quotaSpec = expr.substring(2, rbPos);
							quotaNo = expr.substring(rbPos+1, multiPos);
						}catch(Exception e){
							continue;
						}
						contentAjust = getContentAjust(quotaSpec, quotaNo, cno);
						if(contentAjust!=null){
							return contentAjust.getNewCno();
						}
					}
				}
							
			}
			return null;
		}
		return contentAjust.getNewCno();
		
	}

	/**
	 * Cuts at the first underscore: "M01_2" becomes "M01", and a code with no underscore comes
	 * back unchanged.
	 */
	private  String genOldCode(String materialCode) {
		int index_subCode=materialCode.indexOf("_");
		if(index_subCode >=0){
			materialCode=materialCode.substring(0, index_subCode);
		}
		return materialCode;

	}

	/**
	 * Without a memento, the child Content items are edited directly. With one, the memento
	 * entries are updated instead. When none of them changed, the quota still needs adjusting if
	 * an expression references a quota that has version data.
	 */
	private  boolean handleQuotaMemoto(Quota quota, String spec, int qtyDec){
		if(quota.getQuotaMemoto()==null){
			return handleQuotaContents(quota, spec, qtyDec);
		}
		boolean adjust=false;
		List<ContentMemento> cmtList = quota.getQuotaMemoto().getContentMementoList();
		if(!CollectionUtil.isEmpty(cmtList)){
			
				adjust= handleContentMemento(quota, spec, qtyDec, cmtList);
		}
		if(!adjust){
			adjust=needDoAdjust(quota);
		}
		return adjust;
	}
	 /**
	  * 查看该定额是否需要调整。若包含关的调整标达式，由开头需要重新计算调整标。
	  * @param quota
	  * @return
	  */
	private  boolean needDoAdjust(Quota quota) {
		 // Parses the expression parts the same way as genNewCode. break leaves only the inner
		 // loop, but once the result is true it is never reset. Only excuteData is checked, so
		 // records from the base version alone do not count here.
		 boolean adjust=false;
		 List<QuotaAdjust> qaList = quota.getQuotaAdjustList().getAdjList();
			if(qaList==null || qaList.isEmpty()){
				return adjust;
			}
			for(QuotaAdjust qa : qaList){
				if(StringUtil.isStringEmptyOrNull(qa.getAdjExpr())){
					continue;
				}
				//表达式格式：XXX;+[定额编码*]XXX;[退出*]XXX
				String[] adjExprs=qa.getAdjExpr().split(";");
				for (int i=0;i<adjExprs.length;i++) {
					String expr = adjExprs[i].trim();
					if(expr.charAt(0)=='+' || expr.charAt(0)=='-'){
						int rbPos = expr.indexOf("]");	
						if(rbPos<0 || expr.length()<3){
							continue;
						}
						String quotaSpec=null;
						String quotaNo=null;
						try{
							int multiPos = expr.indexOf("*");	
							quotaSpec = expr.substring(2, rbPos);
							quotaNo = expr.substring(rbPos+1, multiPos);
						}catch(Exception e){
							continue;
						}
						boolean needAdj = quotaNeedAdjust(quotaSpec, quotaNo);
						if(needAdj){
							adjust=true;
							break;
						}
					}
				}
							
			}
			return adjust;

		
	}
	/**
	 * 判断列标引用的定额是否需要进行调整
	 * @param quotaSpec
	 * @param quotaNo
	 * @return true,需要进行调整，false，不需要进行调整
	 */
	private boolean quotaNeedAdjust(String quotaSpec, String quotaNo ) {
		// Returns false when either part is empty. Otherwise it returns true when any listed
		// version holds at least one record for the quota "spec.qno".
		if(StringUtil.hasEmpty(new String[]{quotaSpec,quotaNo})){
			return false;
		}
		String key=quotaSpec+'.'+quotaNo;
		// excuteData is built on demand here; the key matches its spec.qno format.
		List<ContentAdjust> list = genExcuteData().get(key);
		return !CollectionUtil.isEmpty(list);
		
	}
	
	/**
	 * Follows the same rules as updateAdjustTuple, but the lookup uses this quota's own spec and
	 * code. Null entries are skipped.
	 */
	private  boolean handleContentMemento(Quota quota, String spec,int qtyDec, List<ContentMemento> cmtList) {
		boolean adjust=false;
		for (ContentMemento cmt : cmtList) {
			if(cmt!=null){
				ContentAdjust contentAjust = getContentAjust(spec, quota.getCode(), cmt.getCode());
				if(contentAjust==null){
					continue;
				}
				String newCode = contentAjust.getNewCno();
				if(!StringUtil.isStringEmptyOrNull(newCode)){	
					if(!StringUtil.sameStrIgnoreCase(newCode, cmt.getCode())){
						cmt.setCode(newCode);
						cmt.setSubCode(null);
						adjust=true;
					}
				}
				Double newQty = contentAjust.getNewQty();
				if(newQty!=null){
					cmt.setQty(newQty);
					cmt.setQtyExp(FormatUtil.roundDecimal(newQty, qtyDec));
					adjust=true;
				}
			}
		}
		return adjust;
	}



	/**
	 * Edits are made directly on each Content, and the method always returns false. Whether
	 * doAdjust runs for such a quota therefore depends only on the expression pass.
	 */
	private  boolean handleQuotaContents(Quota quota, String spec, int qtyDec) {
		
		for (BaseItem cItem : quota.getChildren()) {
			if (cItem instanceof Content) {
				Content cont = (Content) cItem;
				String oldCode = cont.getCode();
				ContentAdjust contentAjust = getContentAjust(spec, quota.getCode(), oldCode);	
				handleContent(contentAjust,cont,qtyDec);
			}
		}
		return false;
	}
	/**
	 * Does nothing for a null record. A new code that differs ignoring case swaps the material,
	 * and a new quantity becomes the rounded quantity expression.
	 */
	private  void handleContent(ContentAdjust contentAjust,Content cont, int qtyDec){	
		if(contentAjust==null){
			return;	
		}
			String newCno = contentAjust.getNewCno();
			if(!StringUtil.isStringEmptyOrNull(newCno)){	
				if(!StringUtil.sameStrIgnoreCase(newCno, cont.getCode())){
					changeMate(cont, newCno);
				}
			}
			Double newQty = contentAjust.getNewQty();
			if(newQty!=null){
				cont.setQtyExpr(FormatUtil.roundDecimal(newQty.doubleValue(), qtyDec));
			}

	}
	/**
	 * Looks up the new code in the project's material list within the content's UnitProject. The
	 * content stays unchanged when it is not under a Project or when no material matches.
	 */
	private  void changeMate(Content cont, String newCno){
		IBaseItem root = cont.getRoot();
		if(!(root instanceof Project)){
			return;
		}
		MaterialList materialList = ((Project) root).getMaterialList();
		Material material = materialList.getMaterial(newCno, null,cont.getOwnerByClass(UnitProject.class));
		if(material==null){
			return;
		}
		cont.changeMaterial(material);
		
	}
	/**
	 * Returns null when any argument is empty. Calling combineExcuteData first makes sure the
	 * compressed map reflects the current versions before it is read.
	 */
	public ContentAdjust getContentAjust(String spec,String code,String cno){
		if(StringUtil.hasEmpty(new String[]{spec,code,cno})){
			return null;
		}
		//将每个子项经过调整的过程彻底压缩成最新版本，和基础版本进行切换
		combineExcuteData();
		
		
		// For example, "A.1-2.M01" is looked up. If the compressed map is empty, or it has no
		// entry for this key, the base version is used instead.
		String key=spec+'.'+code+'.'+cno;
		if(compressExcuteData==null || compressExcuteData.isEmpty()){
			//直接从基础数据数据中获取，此时基础数据只保存调整前数据
			return getContentAdjustFromBaseData(spec,code,cno);
			
		}else{
			//若压缩后的数据不为空，可直接使用，若为空，去基础数据中查找
			ContentAdjust contentAdjust=compressExcuteData.get( key);
			if(contentAdjust==null){
				//转换去基础数据中
				contentAdjust=getContentAdjustFromBaseData(spec,code,cno);
			}
			return contentAdjust;
		}
		
		
	}
	/**
	 *从基础数据中查找调整数据,获取的数据不是最新，所以需要在基础数据找到后，还需要在最新数据中找相应值进行替换
	 * @param spec
	 * @param code
	 * @param cno
	 * @return
	 */
	private  ContentAdjust getContentAdjustFromBaseData(String spec,
			String code, String cno) {
		// The first lookup handles a content that already carries a base replacement code. With no
		// compressed entry for its original code, the inverted base record sends it back; for
		// example, base M01→M09 gives M09→M01. Otherwise the original code's compressed code and
		// quantity override the base ones.
		ContentAdjustHistory baseVersion = ContentAdjustManager.getBaseVersion();
		ContentAdjust baseAdjust = baseVersion.getContentAdjustByNewno(spec, code, cno);

		if(baseAdjust==null){
			baseAdjust = baseVersion.getContentAdjustByOldno(spec, code, cno);
			return getCAFromBDByCno(baseAdjust);
		}
		String key=baseAdjust.getSpec()+'.'+baseAdjust.getQno()+'.'+baseAdjust.getCno();
		ContentAdjust adjust=null;
		if(compressExcuteData!=null && !compressExcuteData.isEmpty()){
			adjust=compressExcuteData.get( key);
		}
		if(adjust==null){
			return changeContentAdjust(baseAdjust);
		}
		ContentAdjust newAdjust=new ContentAdjust();
		
		newAdjust.setSpec(spec);
		newAdjust.setQno(code);
		newAdjust.setCno(baseAdjust.getNewCno());
		newAdjust.setNewCno(baseAdjust.getCno());
		String newCno = adjust.getNewCno();
		if(!StringUtil.isStringEmptyOrNull(newCno)){
			newAdjust.setNewCno(newCno);
		}
		newAdjust.setQty(baseAdjust.getQty());
		newAdjust.setNewQty(baseAdjust.getQty());
		Double newQty = adjust.getNewQty();
		if(newQty!=null){
			newAdjust.setNewQty(newQty);
		}
		return newAdjust;
	}
	/**
	 * Returns null unless the base record has a new code and the compressed map holds an entry
	 * under "spec.qno.newCno". The result takes that entry's new code as its cno, has no
	 * replacement code, and keeps the entry's quantities.
	 */
	private  ContentAdjust getCAFromBDByCno(ContentAdjust baseAdjust) {
		if(baseAdjust==null){
			return null;
		}
		String newCno = baseAdjust.getNewCno();
		if(StringUtil.isStringEmptyOrNull(newCno)){
			return null;
		}
		String key=baseAdjust.getSpec()+'.'+baseAdjust.getQno()+'.'+newCno;
		ContentAdjust adjust=null;
		if(compressExcuteData!=null && !compressExcuteData.isEmpty()){
			adjust=compressExcuteData.get( key);
		}
		if(adjust==null){
			return null;
		}
		
		ContentAdjust newAdjust=new ContentAdjust();
		newAdjust.setSpec(adjust.getSpec());
		newAdjust.setQno(adjust.getQno());
		newAdjust.setCno(adjust.getNewCno());
		newAdjust.setNewCno(null);
		newAdjust.setQty(adjust.getQty());
		newAdjust.setNewQty(adjust.getNewQty());
		return newAdjust;
	}
	
	/**
	 * Builds the map at most once until clearData, and does nothing when there is no version data.
	 * After undoAdjustAll, this keeps the inverted map from backupData in use. Each merged record
	 * is stored under its group key plus '.' plus its cno.
	 */
	private void combineExcuteData(){
		if(genExcuteData().isEmpty()){
			return;
		}
		if(compressExcuteData!=null){
			return;
		}
		//将调整版本逐条压缩成最新
	 //将调整后又调整进行合并
		compressExcuteData=new HashMap<>();
		Set<Map.Entry<String, List<ContentAdjust>>> entrySet = excuteData.entrySet();
		for (Map.Entry<String, List<ContentAdjust>> entry : entrySet) {
			List<ContentAdjust> value = entry.getValue();	
			String key = entry.getKey();
			List<ContentAdjust> compressAdjusts = combineAdjusts(value);
			if(CollectionUtil.isEmpty(compressAdjusts)){
				continue;
			}
			for (ContentAdjust contentAdjust : compressAdjusts) {
				String genKey=key+'.'+contentAdjust.getCno();
				compressExcuteData.put(genKey, contentAdjust);
			
			}
		}
	}
	/**
	 * 将同个定额下子项调整信息合并
	 * @param value
	 * @return
	 */
	private List<ContentAdjust> combineAdjusts(List<ContentAdjust> value) {
		// A single record is returned as it is. Otherwise the first remaining record is taken,
		// later records linked to it are collected, and all of them are removed and merged. This
		// repeats until ziCount accounts for every record. Example: M01→M05 followed by M05→M09
		// merges into M01→M09.
		if(CollectionUtil.isEmpty(value)){
			return null;
		}
		int ziCount=0;
		int totalCount = value.size();
		if(totalCount==1){
			return value;
		}
		List<ContentAdjust> combineAdjusts=new ArrayList<>();
		List<ContentAdjust> remainAdjusts=new ArrayList<>(totalCount);
		remainAdjusts.addAll(value);
		//后将需要合并的数据合起来
		List<ContentAdjust> needCombineAdjusts=new ArrayList<>();
		while(ziCount<totalCount && remainAdjusts.size() !=0){
			ContentAdjust adjust=remainAdjusts.get(0);
			needCombineAdjusts.add(adjust);
			//查找子项是下一个子项原子项
			checkAdjust(adjust,remainAdjusts,needCombineAdjusts);
			//从总的调整中删除需要合并的，没有合并的都要从表里删除
			for (ContentAdjust contentAdjust : needCombineAdjusts) {
				remainAdjusts.remove(contentAdjust);
			}
			//构造合并数据，加入到合并总表中 
			buildCombineAdjusts(combineAdjusts, needCombineAdjusts);
			ziCount+=needCombineAdjusts.size();
			needCombineAdjusts.clear();
		}
		
		
		return combineAdjusts;
	}
	/**
	 * The first record, a clone, is changed in place. Each later record that shares its cno, or
	 * whose cno equals its current new code, overwrites a non-empty new code and a non-null new
	 * quantity in list order, so the latest version wins.
	 */
	private void  buildCombineAdjusts(List<ContentAdjust> combineAdjusts, List<ContentAdjust> needCombineAdjusts) {
		if(CollectionUtil.isEmpty(needCombineAdjusts)){
			return;
		}
		if(needCombineAdjusts.size()==1){
			addCombineAdjusts(needCombineAdjusts.get(0), combineAdjusts);
			return;
		}
		ContentAdjust adjust=needCombineAdjusts.get(0);
		for(int i=1;i<needCombineAdjusts.size();i++){
			ContentAdjust target = needCombineAdjusts.get(i);
			if(StringUtil.sameStrIgnoreCase(adjust.getCno(), target.getCno()) ||
					StringUtil.sameStrIgnoreCase(adjust.getNewCno(), target.getCno())){
				if(!StringUtil.isStringEmptyOrNull(target.getNewCno())){
					adjust.setNewCno( target.getNewCno() );
				}
				if(target.getNewQty()!=null){
					adjust.setNewQty(target.getNewQty());
				}
			}
			
		}
		addCombineAdjusts(adjust, combineAdjusts);
		
	}
	/**
	 * Merges the incoming record into an existing one whose cno or new code equals the incoming
	 * cno. Otherwise the record is appended.
	 */
	private void addCombineAdjusts(ContentAdjust contentAdjust, List<ContentAdjust> combineAdjusts) {
		if(combineAdjusts.isEmpty()){
			combineAdjusts.add(contentAdjust);
		}
		boolean found=false;
		for (ContentAdjust adjust : combineAdjusts) {
			if(StringUtil.sameStrIgnoreCase(adjust.getCno(), contentAdjust.getCno()) ||
					StringUtil.sameStrIgnoreCase(adjust.getNewCno(), contentAdjust.getCno())){
				if(!StringUtil.isStringEmptyOrNull(contentAdjust.getNewCno())){
					adjust.setNewCno( contentAdjust.getNewCno() );
				}
				if(contentAdjust.getNewQty()!=null){
					adjust.setNewQty(contentAdjust.getNewQty());
				}
				found=true;
				break;
			}
		}
		if(!found){
			combineAdjusts.add(contentAdjust);
		}
	}
	/**
	 * 新增加的调整信息需要上账
	 * @param adjust
	 * @param remainAdjusts
	 * @param compressAdjusts
	 */
	private void checkAdjust(ContentAdjust adjust, List<ContentAdjust> remainAdjusts,
			List<ContentAdjust> compressAdjusts) {
		// Starts at index 1 because index 0 is the adjust record itself, which combineAdjusts has
		// already added. Matches are compared against the first record's codes only.
		for(int i=1;i<remainAdjusts.size();i++){
			ContentAdjust target = remainAdjusts.get(i);
			if(StringUtil.sameStrIgnoreCase(adjust.getCno(), target.getCno()) ||
					StringUtil.sameStrIgnoreCase(adjust.getNewCno(), target.getCno())){
				compressAdjusts.add(target);
			}
		}
		
	}
	/**
	 * Setting the map to null, not just emptying it, is what lets combineExcuteData build it
	 * again.
	 */
	private void clearData() {
		if(compressExcuteData!=null){
			compressExcuteData.clear();
			compressExcuteData=null;
		}
	}
	/**
	 * The steps run in this order: the version data is cleared, the current records are inverted,
	 * and the project is walked. clearData is not called, so the inverted map stays in use during
	 * doAdjust, because combineExcuteData returns early when excuteData is empty.
	 */
	@Override
	public void undoAdjustAll(Project project) {
		if(excuteData!=null){
			excuteData.clear();
		}
		getVersions().clear();
		//如果当前调整信息为空，表示默认基础数据
		backupData();
		//将基础数据备份，基础数据变为将所有备份的数据版本
		doAdjust(project);
		
	}

	
	/**
	 * With no compressed map, the inverted base version is used. Otherwise each entry is inverted
	 * and stored again under its new cno. Example: A.1.M01 with M01→M09, qty 2 and newQty 3
	 * becomes A.1.M09 with M09→M01, qty 3 and newQty 2.
	 */
	private void backupData(){
		if(compressExcuteData==null){
			ContentAdjustHistory baseVersion = ContentAdjustManager.getBaseVersion();
			List<ContentAdjust> contAdjusts = baseVersion.getContAdjusts();
			compressExcuteData=new HashMap<>();
			if(CollectionUtil.isEmpty(contAdjusts)){
				return;
			}
			for (ContentAdjust adjust : contAdjusts) {
				ContentAdjust newValue = changeContentAdjust(adjust);
				String key=newValue.getSpec()+'.'+newValue.getQno()+'.'+newValue.getCno();
				compressExcuteData.put(key, newValue);
			}
			return;
		}
		Map<String,ContentAdjust> compressBackData=new HashMap<>();
		Set<Map.Entry<String, ContentAdjust>> entrySet = compressExcuteData.entrySet();
		for (Map.Entry<String, ContentAdjust> entry : entrySet) {
			ContentAdjust value = entry.getValue();
			ContentAdjust newValue = changeContentAdjust(value);
			String key=newValue.getSpec()+'.'+newValue.getQno()+'.'+newValue.getCno();
			compressBackData.put(key, newValue);
		}
		compressExcuteData.clear();
		compressExcuteData.putAll(compressBackData);
		
	}
	/**
	 * 此处调整没有上账
	 * @param adjust
	 * @return
	 */
	private ContentAdjust changeContentAdjust(ContentAdjust adjust){
		// Always returns a new record. The codes are swapped only when a new code exists;
		// otherwise cno is kept and the new code is null. The quantities are always swapped.
		ContentAdjust value = adjust;
		ContentAdjust newValue = new ContentAdjust();
		newValue.setSpec(value.getSpec());
		newValue.setQno(value.getQno());
		String newCno = value.getNewCno();
		String cno = value.getCno();
		if(StringUtil.isStringEmptyOrNull(newCno)){
			newValue.setCno( cno);
			newValue.setNewCno(null);
		}else{
			newValue.setCno( newCno);
			newValue.setNewCno(cno);
		}
		Double qty = value.getQty();
		newValue.setNewQty(qty);
		Double newQty = value.getNewQty();
		newValue.setQty(newQty);
		return newValue;
	}
	@Override
	public void applyToCostQuota(Project project, boolean undo) {
		
		
	}
	
	//集合只能获取无参构造，若这样会导致集合的引用问题
	public List<String> getVersions() {
		// Creates the list on first use and returns the live list, so additions in
		// buildAdjustHandler and the clear in undoAdjustAll change this handler's state.
		if(versions ==null){
			versions=new ArrayList<>();
		}
		return versions;
	}
	
	//为了保留以前字段
	public String getCurrentVersion(){
		return currentVersion;
	}
	
	
}
