/*
 * Drives the 信息价 and 机械台班 file picker. It loads local files into the composite's grid tree, copies
 * the composite's search fields into its shared filter object, and on confirm turns the checked or
 * selected rows into a list of names. The constructor caches the composite's viewer, grid and mode
 * flag, so the other methods need a non-null composite to have been passed. queryReportPeriod
 * fills the grid from MonFileSelectLocalFile. okPressed then moves each chosen file that sits in a
 * Temp folder into the month folder and tries to remove the old temp directory.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.shell.zip.ZipExportEngine;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.app.util.QueryInfoBuilder;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 信息价控制的Ctrl
 * 
 */

public class MonFileSelectCompositeCtrl {
	private MonFileSelectComposite composite;
	
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	/**
	 * Chooses between the 信息价 list (.zhj files) and the 机械台班 list (.tbj files). It is read once
	 * from the composite in the constructor.
	 */
	private boolean isMonFile;
	
	public MonFileSelectCompositeCtrl(MonFileSelectComposite composite) {
		this.composite = composite;
		if(composite != null){
			gridTreeViewer = composite.getReportPeriodGridTreeViewer();
			grid = composite.getReportPeriodGrid();
			isMonFile = composite.isMonFile();
		}
	}
	/**
	 * 信息价/机械台班 query the MonFileList
	 */
	void queryReportPeriod() {
		List<ReportPeriodDataModel> reslut = new ArrayList<ReportPeriodDataModel>();
		// No conditions are added to this builder, so the local filter checks only the file
		// extension when the resulting array is empty.
		QueryInfo[] infos = generateQueryCondition();
		try {
			if(isMonFile){
				//信息价查询本地
				reslut  = MonFileSelectLocalFile.queryMaterialFiles(infos);
			}else{
				//机械台班查询本地
				reslut  = MonFileSelectLocalFile.queryMachineFiles(infos);
			}
		} catch (Exception e) {
			// If the query fails, reslut stays the empty list, so the grid is cleared rather than
			// left showing old rows.
			e.printStackTrace();
		}
		// The list is sorted by MonFileComparator in the same mode, then replaces the viewer's
		// previous input.
		Collections.sort(reslut, new MonFileComparator(isMonFile));
		gridTreeViewer.setInput(reslut);

	}

	private QueryInfo[] generateQueryCondition() {
		QueryInfoBuilder queryInfoBuilder = new QueryInfoBuilder();
		return queryInfoBuilder.toArray();
	}
	/**
	 * 使用area增加过滤条件
	 * @param area
	 * @return
	 */
	private QueryInfo[] generateQueryCondition(String area) {
		QueryInfoBuilder queryInfoBuilder = new QueryInfoBuilder();
		
		String comboYearValue = StringUtil.getStringWhetherNull(composite.getComboYear().getText());
		String monthOrQuar = StringUtil.getStringWhetherNull(composite.getCboMonthOrQuarter().getText());
		String textNameContentValue = StringUtil.getStringWhetherNull(composite.getTextNameContent().getText());
		
		if(!comboYearValue.equals("全部")){
			queryInfoBuilder.addQueryInfo("name","contains",comboYearValue); 	
		}
		if(!monthOrQuar.equals("全部")) {
			String monthOrQuarter = isMonFile?monthOrQuar:monthOrQuar;
			queryInfoBuilder.addQueryInfo("name","contains",monthOrQuarter);
		}
		if(!textNameContentValue.trim().equals("")){ 
			queryInfoBuilder.addQueryInfo("name","contains",textNameContentValue.trim()); 	
		}
		//使用area增加过滤条件
		if(area != null && !area.trim().equals("")){ 
			queryInfoBuilder.addQueryInfo("name","contains",area); 	
		}

		return queryInfoBuilder.toArray();
	}

	/**
	 * Copies the composite's year, month/quarter, name text and area into its shared filter
	 * object. The "全部" entry and blank text both become "", and the name text and area are
	 * trimmed. For example, year "全部", month "3" and text " abc " give year "", month "3" and
	 * content "abc".
	 */
	void assemblyFilterObj() {
		MonFileFilterObject filterObject = composite.getFilterObject();
		String comboYearValue = StringUtil.getStringWhetherNull(composite.getComboYear().getText());
		String monthOrQuar = StringUtil.getStringWhetherNull(composite.getCboMonthOrQuarter().getText());
		String textNameContentValue = StringUtil.getStringWhetherNull(composite.getTextNameContent().getText());
		String areaValue = StringUtil.getStringWhetherNull(composite.getArea());
		
		filterObject.setYear(!comboYearValue.equals("全部")?comboYearValue:"");
		filterObject.setMonthOrQuar(!monthOrQuar.equals("全部")?monthOrQuar:"");
		filterObject.setContent(!textNameContentValue.trim().equals("")?textNameContentValue.trim():""); 	
		filterObject.setArea(!areaValue.trim().equals("")&&!areaValue.trim().equals("全部")?areaValue.trim():"");
		filterObject.setDisplayPigonhle(composite.isDisplayPigonhole());
	}
	
	/**
	 * In multi-check mode the result is every checked row; otherwise it is the first selected row.
	 * It returns null after an info dialog when the grid is missing, and null when the viewer is
	 * missing. An empty list means nothing was chosen. Each chosen file is moved out of its Temp
	 * folder before its name is returned.
	 */
	List<String> okPressed() {
		if (grid == null) {
			DialogAssistant.openInfomation("对不起，获取不到数据对象。");
			return null;
		}
		if (gridTreeViewer != null) {
			List<String> fileNameList = new ArrayList<String>();
			if(composite.isMultiCheck()){
				//多选
				for (GridItem gridItem : gridTreeViewer.getGrid().getItems()) {
					if(gridItem != null && gridItem.getChecked()){
						//已选中的，获取文件名称
						ReportPeriodDataModel dataModel = (ReportPeriodDataModel) gridItem.getData();
						fileNameList.add(dataModel.getName());
						//获取到文件名称后，拷贝文件之month文件夹中
						copyZipMonFile(dataModel);
					}
				}
				// This only runs when at least one row was checked, so getItems() holds at least
				// one row and index 0 is valid.
				if(!fileNameList.isEmpty()){
					//清空上次临时文件
					ReportPeriodDataModel period = (ReportPeriodDataModel) gridTreeViewer.getGrid().getItems()[0].getData();
					deleteOldTempPath(period);
				}
				return fileNameList;
			}else{
				//单选
				GridItem[] gridItems = gridTreeViewer.getGrid().getSelection();
				// With no selection, the empty list is returned and nothing is copied or deleted.
				if(gridItems!= null && gridItems .length > 0){
					GridItem gridItem = gridItems[0];
					//获取被选的名称
					ReportPeriodDataModel dataModel = (ReportPeriodDataModel) gridItem.getData();
					fileNameList.add(dataModel.getName());
					//获取到文件名称后，拷贝文件之month文件夹中
					copyZipMonFile(dataModel);
					//清空上次临时文件
					deleteOldTempPath(dataModel);
				}
				return fileNameList;
			}
		}
		return null;
	}
	/**
	 * Moves a chosen file out of a Temp directory: copy it into the month folder under the same
	 * name, delete the temp copy, then give that temp directory to ZipExportEngine as export path
	 * for zipNewPigonholeFile with the pigonhole path. If the parent path lacks "Temp" the file is
	 * already local and the method returns at once, for example for a parent of ".../month/".
	 */
	private void copyZipMonFile(ReportPeriodDataModel dataModel) {
		File tempFile = new File(dataModel.getPath());
		//temp file zip to month
		String oldTempPath = getOldTempPath(dataModel);
		if(oldTempPath .indexOf("Temp") == -1)
			return ;
		FileUtil.copyFile(tempFile, new File(SystemPathInfo.getMonthFilePath(), tempFile.getName()));
		tempFile.delete();
		ZipExportEngine zee = new ZipExportEngine();
		zee.setExportPath(oldTempPath);
		zee.zipNewPigonholeFile(SystemPathInfo.getPigonholePath());
	}
	
	/**
	 * 删除所选文件所在的临时目录
	 * @param dataModel
	 */
	private void deleteOldTempPath(ReportPeriodDataModel dataModel) {
		// File.delete removes a directory only when it is empty, so the temp folder disappears
		// only after every file in it has been moved out.
		String oldTempPath = getOldTempPath(dataModel);
		new File(oldTempPath).delete();
	}

	/**
	 * @param dataModel
	 * @return 文件所在目录，以分隔符结尾
	 */
	private String getOldTempPath(ReportPeriodDataModel dataModel) {
		// For example, the path "/x/Temp/abc.zhj" gives "/x/Temp/", including the trailing
		// separator.
		return new StringBuilder(new File(dataModel.getPath()).getParentFile().getPath()).append(File.separator).toString();
	}

	/**
	 * Checks every row. This method, unSelectAll and deSelect change only check marks, which
	 * okPressed reads in multi-check mode.
	 */
	void selectAll() {
		if (gridTreeViewer != null) {
			for (GridItem gridItem : gridTreeViewer.getGrid().getItems()) {
				if(gridItem != null){
					gridItem.setChecked(true);
				}
			}
		}
	}

	void unSelectAll() {
		if (gridTreeViewer != null) {
			for (GridItem gridItem : gridTreeViewer.getGrid().getItems()) {
				if(gridItem != null){
					gridItem.setChecked(false);
				}
			}
		}
	}
	
	void deSelect() {
		if (gridTreeViewer != null) {
			for (GridItem gridItem : gridTreeViewer.getGrid().getItems()) {
				if(gridItem != null){
					// Inverts each row's check mark.
					gridItem.setChecked(!gridItem.getChecked());
				}
			}
		}
	}
}
