/*
 * Names the material price-fix file and the adjust-rate file, holds their loaded lists, and
 * decides whether the price-fix file uses the newer material format. newMateType is computed
 * lazily. The constructor and setMatePriceFixFileName clear it, then set it true if a file with
 * that name plus FileExtension.PRICE_FIX_FILE exists under the common or user price-fix path.
 * Otherwise isNewMateType later derives it from a bracketed year in the name.
 */
package com.drametia.atom.cost.business.priceFix;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.List;

public class PriceFixFile {
	private String matePriceFixFileName;
	private String adjustRateFileName;
	private List<MatePriceFix> matePriceFixList;
	private List<FeeRateDictOption> adjustRateList;

	private Boolean newMateType; //是否年份-新的材料信息

	/**
	 * Leaves every field null, so isNewMateType resolves to false because the name is empty.
	 */
	public PriceFixFile(){
	}

	public PriceFixFile(String matePriceFixFileName, String adjustRateFileName) {
		this.matePriceFixFileName = matePriceFixFileName;
		this.adjustRateFileName = adjustRateFileName;
		this.newMateType = null;
		setPriceFixFileMateType(matePriceFixFileName);
	}

	public String getMatePriceFixFileName() {
		return matePriceFixFileName;
	}

	public void setMatePriceFixFileName(String matePriceFixFileName) {
		this.matePriceFixFileName = matePriceFixFileName;
		this.newMateType = null;

		//判断common、user路径下是否有此名称的文件
		setPriceFixFileMateType(matePriceFixFileName);
	}

	public String getAdjustRateFileName() {
		return adjustRateFileName;
	}

	public void setAdjustRateFileName(String adjustRateFileName) {
		this.adjustRateFileName = adjustRateFileName;
	}

	public List<MatePriceFix> getMatePriceFixList() {
		return matePriceFixList;
	}

	public void setMatePriceFixList(List<MatePriceFix> matePriceFixList) {
		this.matePriceFixList = matePriceFixList;
	}

	public List<FeeRateDictOption> getAdjustRateList() {
		return adjustRateList;
	}

	public void setAdjustRateList(List<FeeRateDictOption> adjustRateList) {
		this.adjustRateList = adjustRateList;
	}

	/**
	 * Example: a name containing [2019] yields true and [2016] yields false. A name with no
	 * brackets, with ']' before '[', or with a non-numeric or empty year yields false. The result
	 * is cached until the file name is set again.
	 */
	public boolean isNewMateType() {
		if (newMateType == null) {
			if(StringUtil.isStringEmptyOrNull(matePriceFixFileName)){
				this.newMateType = false;
			}else {
				// Only the first '[' and the first ']' are used.
				int start = matePriceFixFileName.indexOf('[');
				int end = matePriceFixFileName.indexOf(']');
				if (start < 0 || end <= start) {
					this.newMateType = false;
				} else {
					String year = matePriceFixFileName.substring(start + 1, end);
					try {
						this.newMateType = Integer.valueOf(year) >= 2017;
					} catch (Exception e) {
						//异常时当成为老材料
						this.newMateType = false;
					}
				}
			}
		}
		return newMateType;
	}

	/**
	 * Only ever sets true. When neither file exists, the flag stays null for isNewMateType to work
	 * out.
	 */
	private void setPriceFixFileMateType(String fileName) {
		//判断common、user路径下是否有此名称的文件
		File file = FileUtil.build(SystemPathInfo.getCommonPriceFixFilePath(),
				new String[]{fileName + FileExtension.PRICE_FIX_FILE});
		if(file.exists()){
			this.newMateType = true;
		}
		file = FileUtil.build(SystemPathInfo.getUserPriceFixFilePath(),
				new String[]{fileName + FileExtension.PRICE_FIX_FILE});
		if(file.exists()){
			this.newMateType = true;
		}
	}
}
