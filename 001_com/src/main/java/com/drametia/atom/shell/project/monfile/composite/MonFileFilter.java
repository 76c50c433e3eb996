/*
 * A JFace viewer filter that keeps ReportPeriodDataModel elements whose name fits the criteria in
 * a MonFileFilterObject. select rejects other element types and blank names, and accepts
 * everything while no filter object is set. For one specific area name it tests only that the name
 * contains that area. For any other area it runs doinFilter, which applies the year, area, month
 * or quarter, content and folder checks in order and stops at the first failure. The month and
 * quarter patterns are compiled once in the constructor.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MonFileFilter extends ViewerFilter {
	private MonFileFilterObject filterObject;

	// 匹配对象
	private Map<String, Pattern> patternMapping = new HashMap<String, Pattern>();

	public MonFileFilter(MonFileFilterObject filterObject) {
		this.setFilterObject(filterObject);
		
		// Each quarter pattern is the quarter label or any of its three month patterns. Months 10
		// to 12 have only the two-digit form.
		patternMapping.put("一季度", Pattern.compile("(一季度|[年]?+01[月期上下中综清报机]?|年1[月期]|[年]?+02[月期上下中综清报机]?|年2[月期]|[年]?+03[月期上下中综清报机]?|年3[月期])"));
		patternMapping.put("二季度", Pattern.compile("(二季度|[年]?+04[月期上下中综清报机]?|年4[月期]|[年]?+05[月期上下中综清报机]?|年5[月期]|[年]?+06[月期上下中综清报机]?|年6[月期])"));
		patternMapping.put("三季度", Pattern.compile("(三季度|[年]?+07[月期上下中综清报机]?|年7[月期]|[年]?+08[月期上下中综清报机]?|年8[月期]|[年]?+09[月期上下中综清报机]?|年9[月期])"));
		patternMapping.put("四季度", Pattern.compile("(四季度|[年]?+10[月期上下中综清报机]?|[年]?+11[月期上下中综清报机]?|[年]?+12[月期上下中综清报机]?)"));
		// The pattern matches "01" anywhere in the name, optionally preceded by 年 and followed by
		// one suffix character, or 年1 followed by 月 or 期. For example, "X年1月" matches through its
		// second alternative.
		patternMapping.put("01", Pattern.compile("([年]?+01[月期上下中综清报机]?|年1[月期])"));
		patternMapping.put("02", Pattern.compile("([年]?+02[月期上下中综清报机]?|年2[月期])"));
		patternMapping.put("03", Pattern.compile("([年]?+03[月期上下中综清报机]?|年3[月期])"));
		patternMapping.put("04", Pattern.compile("([年]?+04[月期上下中综清报机]?|年4[月期])"));
		patternMapping.put("05", Pattern.compile("([年]?+05[月期上下中综清报机]?|年5[月期])"));
		patternMapping.put("06", Pattern.compile("([年]?+06[月期上下中综清报机]?|年6[月期])"));
		patternMapping.put("07", Pattern.compile("([年]?+07[月期上下中综清报机]?|年7[月期])"));
		patternMapping.put("08", Pattern.compile("([年]?+08[月期上下中综清报机]?|年8[月期])"));
		patternMapping.put("09", Pattern.compile("([年]?+09[月期上下中综清报机]?|年9[月期])"));
		patternMapping.put("10", Pattern.compile("([年]?+10[月期上下中综清报机]?)"));
		patternMapping.put("11", Pattern.compile("([年]?+11[月期上下中综清报机]?)"));
		patternMapping.put("12", Pattern.compile("([年]?+12[月期上下中综清报机]?)"));
	
	}
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!(element instanceof ReportPeriodDataModel)) {
			return false;
		}
		ReportPeriodDataModel dataModel = (ReportPeriodDataModel) element;
		String fileName = dataModel.getName();
		if (isNullOrEmp(fileName)) {
			return false;
		}

		if (filterObject == null) {
			return true;
		}

		String area = filterObject.getArea();
		if(isNullOrEmp(area)||!"海迈综合价".equals(area)){
			return doinFilter(fileName,dataModel.getPath());
		}else {
			// 综合价区域只按区域名称筛选
			return isContain(fileName, area);
		}
	}

	private boolean doinFilter(String fileName,String filePath) {
		// 输入条件过滤
		boolean flag = true;

		String year = filterObject.getYear();
		String area = filterObject.getArea();
		String monthOrQuar = filterObject.getMonthOrQuar();
		String content = filterObject.getContent();
		boolean isMonFile = filterObject.isMonFile();
		boolean isDPigonhle = filterObject.isDisplayPigonhle();
		// 年
		if (flag && !isNullOrEmp(year)) {
			flag = flag && isContain(fileName, year);
		}
		// 区域
		if (flag && !isNullOrEmp(area)) {
			flag = flag && isContain(fileName, area);
		}
		// 期、月
		if (flag && !isNullOrEmp(monthOrQuar)) {
			flag = flag && judgeMonthOrQuar(fileName, year, monthOrQuar, isMonFile);
		}
		// 内容
		if (flag && !isNullOrEmp(content)) {
			flag = flag && isContain(fileName, content);
		}
		// 不显示归档文件时排除临时目录中的文件
		if (flag &&!isDPigonhle) {			
			// Runs only when archived files are hidden. It rejects any path containing "Temp", and
			// filePath must be non-null here.
			flag = flag && isDisplay(filePath);
		}
		return flag;
	}
	
	private boolean isDisplay(String filePath){
		return filePath.contains("Temp")?false:true;
	}
	
	private boolean judgeMonthOrQuar(String fileName, String year, String monthOrQuar, boolean isMonFile) {
		if (fileName == null) {
			fileName = "";
		}
		if (this.patternMapping.containsKey(monthOrQuar)) {
			Pattern pattern = this.patternMapping.get(monthOrQuar);
			// Splitting on the year removes each occurrence of it before matching, so digits
			// inside the year cannot satisfy a month pattern. split treats year as a regular
			// expression.
			String[] splitParts = year == null ? new String[] { fileName } : fileName.split(year);
			if (splitParts != null) {
				String temp = "";
				for (String part : splitParts) {
					temp += part;
				}
				// find() accepts a match anywhere in the joined text, not only a match of the
				// whole name.
				return pattern.matcher(temp).find();
			}
		}
		return false;
	}

	public void setFilterObject(MonFileFilterObject filterObject) {
		this.filterObject = filterObject;
	}

	public MonFileFilterObject getFilterObject() {
		return filterObject;
	}

	private boolean isNullOrEmp(String temp) {
		if (temp == null || temp.trim().equals("")) {
			return true;
		}
		return false;
	}

	private boolean isContain(String src, String tem) {
		if (isNullOrEmp(src) || isNullOrEmp(src)) {
			return false;
		}
		if (src.indexOf(tem) >= 0)
			return true;
		else
			return false;
	}
	
}
