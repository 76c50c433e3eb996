/*
 * Writes the top-level export for a template: an empty PROJECTSURVEY node, then a PROJECTITEM
 * holding the project type, features, cost summary, entity groups, measure groups and material
 * groups. The cost summary step fetches row definitions from a service, computes the overall total
 * and stores it with the area in the shared context. The group and material steps later divide by
 * those values, so the call order in marshal matters. Each summary row sums cost item values
 * tagged with its code and writes a set of tagged sub-ratios.
 */
package com.drametia.atom.shell.jjzb.export;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.jjzb.JJZBFeature;
import com.drametia.atom.cost.business.jjzb.JJZBGrp;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.transfer.jjzb.model.JJZBSumCostTabItemModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class JJZBTemplateConvert extends JJZBConvert {

	public JJZBTemplateConvert(JJZBConvertContext context) {
		super(context);
	}

	@Override
	public boolean canConvert(Class cls) {
		if (cls == JJZBTemplate.class) {
			return true;
		}
		return false;
	}

	/**
	 * The MarshallingContext parameter shadows the context field here, so writeFeature and the
	 * group writers receive the marshalling context, while the other helpers use the shared field.
	 */
	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		JJZBTemplate template = (JJZBTemplate)obj;
		//阐述性语言     直接赋值空
		writeValueNode(writer, "PROJECTSURVEY", "");
		writer.startNode("PROJECTITEM");
		writeValueNode(writer, "PROJECTTYPE", template.getName());
		
		//项目特征
		writeFeature(writer, context, template);
		//费用汇总指标
		writeSumTable(writer, template);
		
		//实体分部分项
		writeGrpListingGrp(writer, context, template);
		
		//措施项目
		writeStepCostGrp(writer, context, template);
		
		//主材工料机
		writeMateGrp(writer, template);
		
		writer.endNode();
	}

	/**
	 * Writes only per-area consumption, quantity divided by the stored area; e.g. 120 over area 60
	 * gives 2, and a zero area gives 0. An empty list still writes an empty MATERIALINDEX node.
	 */
	private void writeMateGrp(HierarchicalStreamWriter writer,
			JJZBTemplate template) {
		writer.startNode("MATERIALINDEX");
		List<JJZBGrp> grpListingGrps = template.getMateGrps();
		if (!CollectionUtil.isEmpty(grpListingGrps)) {
			for (JJZBGrp jjzbGrp : grpListingGrps) {
				writer.startNode("MATERIALITEM");
				writeValueNode(writer, "NAME", jjzbGrp.getName());  //材工机名称
				writeValueNode(writer, "UNIT", jjzbGrp.getUnit());   //材工机单位
				writeValueNode(writer, "QUANTITY", formatNum(divNum(jjzbGrp.getQty(), context.getArea())));//材工机定额消耗量
				
				writer.endNode();
			}
		}
		
		writer.endNode();
	}

	/**
	 * Same wrapping and delegation as the entity groups, under MEASUREINDEX and MEASUREITEM.
	 */
	private void writeStepCostGrp(HierarchicalStreamWriter writer,
			MarshallingContext context,
			JJZBTemplate template) {
		writer.startNode("MEASUREINDEX");
		List<JJZBGrp> grpListingGrps = template.getStepCostGrps();
		if (!CollectionUtil.isEmpty(grpListingGrps)) {
			for (JJZBGrp jjzbGrp : grpListingGrps) {
				writer.startNode("MEASUREITEM");
				//分部
				context.convertAnother(jjzbGrp);
				writer.endNode();
			}
		}
		
		writer.endNode();
	}

	/**
	 * Each group gets its own ENTITYITEM wrapper and is delegated through convertAnother, which
	 * XStream dispatches to the converter registered for the group class.
	 */
	private void writeGrpListingGrp(HierarchicalStreamWriter writer,
			MarshallingContext context,
			JJZBTemplate template) {
		writer.startNode("ENTITYINDEX");
		List<JJZBGrp> grpListingGrps = template.getGrpListingGrps();
		if (!CollectionUtil.isEmpty(grpListingGrps)) {
			for (JJZBGrp jjzbGrp : grpListingGrps) {
				writer.startNode("ENTITYITEM");
				//分部
				context.convertAnother(jjzbGrp);
				writer.endNode();
			}
		}
		
		writer.endNode();
	}

	
	/**
	 * Takes the project from the root of the first cost item, so the context must hold at least
	 * one cost item; the template id and the project's cost quota name select the rows.
	 */
	private List<JJZBSumCostTabItemModel> getJJZBSumCostTabItems(String id) {
		IJJZBService jjzbService = ServiceFactory.createService(IJJZBService.class);
		CostItem costItem = context.getCostItems().get(0);
		Project prj = (Project)costItem.getRoot();
		String costQuotaName = prj.getCostQuotaName();
		return jjzbService.getSumCostTab(id, costQuotaName);
	}
	
	//获取措施项目或者实体分部分项
	private List<CostItem> getGrpListingOrStepCost(List<SpecListing> specListings, String name) {
		// Keeps only CostItem results of the lookup; null or other types are skipped, so the
		// result can be shorter than the input.
		List<CostItem> result = new ArrayList<CostItem>();
		for (SpecListing specListing : specListings) {
			//name为标签位的时候
			IScript findObj = specListing.getObjectByName(name);
			if (!(findObj instanceof CostItem)) continue;
			result.add((CostItem)findObj);
		}
		return result;
	}
	
	//获取费用项目
	private List<SpecListing> getSpecListings(List<CostItem> costItems) {
		List<SpecListing> specListings = new ArrayList<SpecListing>();
		for (CostItem costItem : costItems) {
			List<SpecListing> findSpecs = costItem.getChildrenByClass(SpecListing.class);
			if (CollectionUtil.isEmpty(findSpecs)) continue;
			specListings.addAll(findSpecs);
		}
		return specListings;
	}
	
	//根据计算类型获取用于参与计算的计费项调
	private List<CostItem> getCalcContext(List<CostItem> items, String feeCode) {
		// feeCode must be non-null. The upper-cased code is tested for FX first, so a code holding
		// both FX and CS resolves to FX, and any other code uses the top-level cost items
		// themselves.
		if (feeCode.toUpperCase().contains("FX")) {   //实体分部分项
			List<SpecListing> specListings = getSpecListings(items);
			return getGrpListingOrStepCost(specListings, "FX");
		} else if (feeCode.toUpperCase().contains("CS")) { //措施项目
			List<SpecListing> specListings = getSpecListings(items);
			return getGrpListingOrStepCost(specListings, "CS");
		} else {
			return items;
		}
	}
	
	/**
	 * If the service returns no rows, total and area are not set here, so the later group writers
	 * divide by whatever the context already held.
	 */
	private void writeSumTable(HierarchicalStreamWriter writer, JJZBTemplate template) {
		writer.startNode("COSTINDEX");
		//动态取的
		List<JJZBSumCostTabItemModel> costTabItems = getJJZBSumCostTabItems(template.getId());
		if (!CollectionUtil.isEmpty(costTabItems)) {
			List<CostItem> costItems = context.getCostItems();
			// Computed once and reused as the divisor for every row and for the groups written
			// afterwards.
			context.setTotal(getCostItemTotal(costItems));
			double area = template.getArea();
			context.setArea(area);
			for (JJZBSumCostTabItemModel ctItemModel : costTabItems) {
				writer.startNode("COSTITEM");
				writeValueNode(writer, "NAME", ctItemModel.getName());
				//费用code为标签值取的总和
				double curTotal = getValueByName(costItems, ctItemModel.getCode());
				writeValueNode(writer, "COST", formatNum(curTotal));   //由模型确定费用取值
				String calcAVCost = formatNum(divNum(curTotal, area));  //面积
				writeValueNode(writer, "AVCOST", calcAVCost);
				// Formatted first and then parsed back by Double.valueOf below, so the breakdown
				// works from the rounded ratio; formatNum output must therefore be plain decimal
				// text.
				String calcRatio = formatNum(divNum(curTotal, context.getTotal()) * 100);
				writeValueNode(writer, "RATE", calcRatio);
				
				//附加信息
				if (ctItemModel.isCalcRCJ()) {
					//分类汇总
					writeCostRCJInfo(writer, getCalcContext(costItems, ctItemModel.getCode()), context.getTotal(), Double.valueOf(calcRatio));
				} else {
					writeCostRCJInfo(writer, null, context.getTotal(), Double.valueOf(calcRatio));
				}
				
				writer.endNode();
			}
		}
		
		writer.endNode();
	}

	//附加信息列出下面的详细费用   具体什么样的费用   标签取值
	private void writeCostRCJInfo(HierarchicalStreamWriter writer, List<CostItem> costItems, double total, double totalRatio) {
		// A null or empty list writes zero sub-ratios and gives the whole row ratio to QTRATE.
		if (CollectionUtil.isEmpty(costItems)) {
			writeValueNode(writer, "RGRATE", "0.00");   //人工费比率
			writeValueNode(writer, "CLRATE", "0.00");   //材料费比率
			writeValueNode(writer, "JXRATE", "0.00");   //机械费比率
			writeValueNode(writer, "QGRATE", "0.00");
			writeValueNode(writer, "LRRATE", "0.00");
			
			writeValueNode(writer, "QTRATE", formatNum(totalRatio));  //取自结果费用
			
			return;
		}
		
		// Each sub-ratio divides its tag sum by the overall total, not by the row's own cost, so
		// it is on the same scale as totalRatio.
		double rgfHJ = getValueByName(costItems, "RGF");
		String rgfRatio = formatNum(divNum(rgfHJ, total) * 100);
		writeValueNode(writer, "RGRATE", rgfRatio);
		
		double clfHJ = getValueByName(costItems, "CLF");
		String clfRatio = formatNum(divNum(clfHJ, total) * 100);
		writeValueNode(writer, "CLRATE", clfRatio);
		
		double jxfHJ = getValueByName(costItems, "JXF");
		String jxfRatio = formatNum(divNum(jxfHJ, total) * 100);
		writeValueNode(writer, "JXRATE", jxfRatio);
		
		double qgfHJ = getValueByName(costItems, "QGF");
		String qgfRatio = formatNum(divNum(qgfHJ, total) * 100);
		writeValueNode(writer, "QGRATE", qgfRatio);
		
		double lrfHJ = getValueByName(costItems, "LR");
		String lrRatio = formatNum(divNum(lrfHJ, total) * 100);
		writeValueNode(writer, "LRRATE", lrRatio);
		
		//其他比率：总比率减去以上各项比率
		String qtRatio = formatNum(calcQTRatio(totalRatio, rgfRatio, clfRatio, jxfRatio, qgfRatio, lrRatio));
		// The remainder is taken from the formatted sub-ratios; e.g. totalRatio 25 with sub-ratios
		// 10, 8, 2, 1 and 1 gives 3, and sub-ratios exceeding it give 0.
		writeValueNode(writer, "QTRATE", qtRatio);
		
	}

	//最终总值   如果是厦门的项目需要计算单体汇总
	private double getCostItemTotal(List<CostItem> costItems) {
		// An empty list gives 0; otherwise the project of the first item's root decides the
		// summing mode for all items.
		if (CollectionUtil.isEmpty(costItems)) return 0;
		double result = 0;
		Project prj = (Project)costItems.get(0).getRoot();
		// For matching projects only the ZJHZQY tagged values are summed, with nulls skipped;
		// otherwise each item's own total is added.
		if (isXMCostQuota(prj)) {
			for (CostItem cItem : costItems) {
				Double valueByName = cItem.getValueByName("ZJHZQY");   //单体汇总区域
				if (valueByName != null) result += valueByName;
			}
			return result;
		}
		//不启用这个模型的单体汇总这种形式
		for (CostItem cItem : costItems) {
			result += cItem.getTotal();
		}
		return result;
	}

	//是不是厦门的计价定额
	private boolean isXMCostQuota(Project prj) {
		// Null or empty quota names count as not matching; otherwise a plain substring test on the
		// quota name decides.
		String costQuotaName = prj.getCostQuotaName();
		if (StringUtil.isStringEmptyOrNull(costQuotaName)) return false;
		if (costQuotaName.contains("厦门")) return true; 
		return false;
	}

	//费用特征    名称，类型，以及具体的值    这些名称信息从模型中带出来
	private void writeFeature(HierarchicalStreamWriter writer,
			MarshallingContext context,
			JJZBTemplate template) {
		// An empty list still writes an empty PROJECTCHARACTER node, and each kept feature is
		// delegated through convertAnother to the feature converter.
		writer.startNode("PROJECTCHARACTER");
		List<JJZBFeature> features = template.getFeatures();
		if (!CollectionUtil.isEmpty(features)) {
			for (JJZBFeature jjzbFeature : features) {
				//项目特征  如果description为空，忽略不显示
				String value = jjzbFeature.getValue();
				if (StringUtil.isStringEmptyOrNull(value)) continue;
				writer.startNode("CHARACTERITEM");
				context.convertAnother(jjzbFeature);
				writer.endNode();
			}
		}
		
		writer.endNode();
	}
}
