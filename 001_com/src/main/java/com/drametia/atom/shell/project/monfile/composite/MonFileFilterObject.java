/*
 * Holds the criteria that a report-period filter reads: year, area, month or quarter, text
 * content, a month-file flag and a display flag.
 */
package com.drametia.atom.shell.project.monfile.composite;

/**
 * 
 * Description: 过滤器所需要的对象
 * 
 *
 */
public class MonFileFilterObject {
	
	private String year;
	private String area;
	private String monthOrQuar;
	private String content;
	/**
	 * Set at construction, and setMonFile can still change it later.
	 */
	private boolean isMonFile;
	private boolean isDisplayPigonhle;
	
	/**
	 * Only the month-file flag is set here; the string fields stay null and the display flag false
	 * until their setters run.
	 */
	public MonFileFilterObject(boolean isMonFile){
		this.isMonFile = isMonFile;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}


	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getMonthOrQuar() {
		return monthOrQuar;
	}

	public void setMonthOrQuar(String monthOrQuar) {
		this.monthOrQuar = monthOrQuar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isMonFile() {
		return isMonFile;
	}

	public void setMonFile(boolean isMonFile) {
		this.isMonFile = isMonFile;
	}

	public void setDisplayPigonhle(boolean isDisplayPigonhle) {
		this.isDisplayPigonhle = isDisplayPigonhle;
	}

	public boolean isDisplayPigonhle() {
		return isDisplayPigonhle;
	}

}
