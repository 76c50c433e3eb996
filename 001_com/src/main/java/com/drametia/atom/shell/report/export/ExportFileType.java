/*
 * Lists the export formats on offer, each with a display name, file filter extensions, the engine
 * that writes it and the on/off options it offers with their defaults. The option keys are the
 * user-visible labels defined as constants below. Engines read them through these same constants,
 * such as isOptionUsed(ExportFileType.AUTO_ADJUST_FONT_SIZE).
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.support.tuple.Tuples;

public enum ExportFileType {
	/**
	 * ABSEXCEL offers every Excel filter extension but has no engine, so a caller asking it for
	 * one gets null.
	 */
	ABSEXCEL("Excel"){
		@Override
		public String getFileExt() {
			return FileExtension.EXCEL_FILTER_EXTENSIONS[0];
		}
		
		@Override
		public AbstractExportEngine getEngine() {
			return null;
		}
		
		@Override
		public Tuples<String,Boolean> getOptions(){
			Tuples<String,Boolean> tuples=Tuples.create();
			tuples.add(AUTO_ADJUST_FONT_SIZE,Boolean.FALSE);
			tuples.add(SPLIT_BY_PAGE_EXPORT,Boolean.FALSE);
			tuples.add(SPLIT_BY_UNITPRJ,Boolean.FALSE);
			return tuples;
		}
		
		@Override
		public String[] getFileExts() {
			return FileExtension.EXCEL_FILTER_EXTENSIONS;
		}
	},
	EXCEL("Excel"){
		@Override
		public String getFileExt() {
			return "*.xls";
		}
		
		@Override
		public AbstractExportEngine getEngine() {
			return new ExcelExportEngine();
		}
		
		@Override
		public Tuples<String,Boolean> getOptions(){
			Tuples<String,Boolean> tuples=Tuples.create();
			// All three Excel options start switched off.
			tuples.add(AUTO_ADJUST_FONT_SIZE,Boolean.FALSE);
			tuples.add(SPLIT_BY_PAGE_EXPORT,Boolean.FALSE);
			tuples.add(SPLIT_BY_UNITPRJ,Boolean.FALSE);
			return tuples;
		}
		
		@Override
		public String[] getFileExts() {
			return new String[] {"*.xls"};
		}
	},
	EXCELX("Excel") {
		@Override
		public String getFileExt() {
			return "*.xlsx";
		}
		
		@Override
		public AbstractExportEngine getEngine() {
			return new ExcelXExportEngine();
		}
		
		@Override
		public Tuples<String,Boolean> getOptions(){
			Tuples<String,Boolean> tuples=Tuples.create();
			tuples.add(AUTO_ADJUST_FONT_SIZE,Boolean.FALSE);
			tuples.add(SPLIT_BY_PAGE_EXPORT,Boolean.FALSE);
			tuples.add(SPLIT_BY_UNITPRJ,Boolean.FALSE);
			return tuples;
		}
		
		@Override
		public String[] getFileExts() {
			return new String[] {"*.xlsx"};
		}
	},
	/**
	 * DOCX and PDS keep the default empty option set.
	 */
	DOCX("DOCX"){
		@Override
		public String getFileExt() {
			return "*.docx";
		}
		
		@Override
		public AbstractExportEngine getEngine() {
			return new DocExportEngine();
		}
		
		@Override
		public String[] getFileExts() {
			return new String[] {"*.docx"};
		}
	},
	PDF("PDF") {
		@Override
		public String getFileExt() {
			return "*.pdf";
		}
		
		@Override
		public AbstractExportEngine getEngine() {
			return new PdfExportEngine();
		}
		
		@Override
		public Tuples<String,Boolean> getOptions(){
			Tuples<String,Boolean> tuples=Tuples.create();
			// PDF offers only the blank-page option, off by default.
			tuples.add(ADD_EMPTY_PAGE_WHEN_ENVEN,Boolean.FALSE);
			return tuples;
		}
		
		@Override
		public String[] getFileExts() {
			return new String[] {"*.pdf"};
		}
	},
	PDS("PDS") {
		@Override
		public String getFileExt() {
			return "*.pds";
		}
		
		@Override
		public AbstractExportEngine getEngine() {
			return new PdsExportEngine();
		}
		
		@Override
		public String[] getFileExts() {
			return new String[] {"*.pds"};
		}
	};
	
	private String name;
	
	ExportFileType(String name){
		this.name=name;
	}
	
	
	/**
	 * These labels double as option keys, so changing the text changes the key the engines look
	 * up.
	 */
	public static final String AUTO_ADJUST_FONT_SIZE="缩小字体";
	public static final String ADD_EMPTY_PAGE_WHEN_ENVEN="自动添加空白页";
	public static final String SPLIT_BY_PAGE_EXPORT="一张报表一页签(不拆分)";
	public static final String SPLIT_BY_UNITPRJ="一个单位工程一份Excel";
	
	

	public String getName() {
		return name;
	}


	public abstract String getFileExt();
	
	public abstract AbstractExportEngine getEngine();
	
	public abstract String[] getFileExts();
	
	/**
	 * Default for formats without options: an empty set from Tuples.create.
	 */
	public Tuples<String,Boolean> getOptions(){
		return Tuples.create();
	}
	
}
