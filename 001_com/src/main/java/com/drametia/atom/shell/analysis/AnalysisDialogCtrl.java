/*
 * Drives navigation through a list of quotas for AnalysisDialog. It picks the starting quota from
 * the cost item. It then derives enable and visible flags for the back and next buttons from that
 * quota's position in the list, and pushes the flags and the quota into the dialog's widgets. Each
 * button press moves one step through the list, recomputes the flags and refreshes both composites
 * with the new quota.
 */
package com.drametia.atom.shell.analysis;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class AnalysisDialogCtrl {

	private AnalysisDialog analysisDialog;
	
	private CostItem costItem;
	private List<Quota> quotas;
	/**
	 * The quota currently shown. It stays null when the cost item yields no quota, and then both
	 * buttons are hidden.
	 */
	private Quota operateQuota;
	
	private boolean backButtonEnable;
	private boolean nextButtonEnable;
	
	/**
	 * Both start visible and are only ever set false, so once hidden the buttons stay hidden for
	 * the life of the dialog.
	 */
	private boolean backButtonVisible = true;
	private boolean nextButtonVisible = true;
	
	public AnalysisDialogCtrl(AnalysisDialog analysisDialog,
							  CostItem costItem,
							  List<Quota> quotas){
		this.analysisDialog = analysisDialog;
		this.costItem = costItem;
		this.quotas = quotas;
	}
	
	protected void initDataForComposite () {
		generateCuttentQuota();
		judegeButtonProperty();
		
		analysisDialog.getAnalysisDetailComposite().initDataForComposite(operateQuota);
		analysisDialog.getAnalysisListComposite().initDataForComposite(operateQuota);
	}
	
	
	/**
	 * 生成当前需要分析的定额
	 */
	private void generateCuttentQuota () {
		// A Quota cost item is analysed directly. A Listing uses its first child, and only when
		// that child is a Quota; any other cost item leaves the quota null.
		if(costItem instanceof Quota){
			operateQuota =  (Quota)costItem;
		}
		
		if(costItem instanceof Listing) {
			Listing listing = (Listing)costItem;
			List<BaseItem> baseItemList = listing.getChildren();
			if(baseItemList != null && !baseItemList.isEmpty()) {
				BaseItem baseItem = baseItemList.get(0);
				if(baseItem instanceof Quota) {
					operateQuota = (Quota)baseItem;
				}
			}
		}
	}
	
	/**
	 * 根据参数判断button是否可用
	 */
	private void judegeButtonProperty(){
		if(operateQuota == null || quotas == null || quotas.isEmpty()) {
			setButtonsUnVisible();
			return;
		}
		// The position is found with indexOf, so equals decides the match and the first equal
		// entry wins. A quota that is not in the list hides both buttons.
		int operateQutoIndex = quotas.indexOf(operateQuota);
		
		if(operateQutoIndex < 0) {
			setButtonsUnVisible();
			return;
		}
		
		// With three quotas, index 0 enables only next, index 2 enables only back, and index 1
		// enables both. A single-quota list leaves both buttons visible but disabled.
		if(quotas.size() > 1) {
			
			// 第一条
			if(operateQutoIndex == 0 ) {
				backButtonEnable = false;
				nextButtonEnable = true;
				return;
			}
			
			// 最后一条
			if(operateQutoIndex == quotas.size() - 1) {
				backButtonEnable = true;
				nextButtonEnable = false;
				return;
			}
			
			if(operateQutoIndex > 0 ) {
				backButtonEnable = true;
				nextButtonEnable = true;
				return;
			}
		}else{
			backButtonEnable = false;
			nextButtonEnable = false;
		}
	
	}
	
	private void setButtonsUnVisible(){
		backButtonEnable = false;
		nextButtonEnable = false;
		
		backButtonVisible = false;
		nextButtonVisible = false;
	}
	
	
	/**
	 *  调整上一条和下一条按钮的显示
	 */
	protected void adjustLeftButtonBar () {
		analysisDialog.getBackButton().setEnabled(backButtonEnable);
		analysisDialog.getBackButton().setVisible(backButtonVisible);
		analysisDialog.getBackButton().redraw();
		
		analysisDialog.getNextButton().setEnabled(nextButtonEnable);
		analysisDialog.getNextButton().setVisible(nextButtonVisible);
		analysisDialog.getNextButton().redraw();
	}
	
	/**
     * “上一条”按钮监听器，完成对“上一条”按钮的响应：
     * 切换到上一条quota信息
     */
	SelectionListener buildBackButtonSelectListener(){
		return new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				// Steps the quota and recomputes the flags first, so the button bar and both
				// composites then reflect the new position.
				doingBack();
				
				adjustLeftButtonBar();
				analysisDialog.getAnalysisDetailComposite().initDataForComposite(operateQuota);
				analysisDialog.getAnalysisListComposite().initDataForComposite(operateQuota);
			}
		};
	}
	
	private void doingBack () {
		if(operateQuota == null || quotas == null || quotas.isEmpty()) {
			DialogAssistant.openInfomation("执行上一条操作失败！");
			return;
		}
		
		int operateQutoIndex = quotas.indexOf(operateQuota);
		// Moves to the previous quota. judegeButtonProperty enables the back button only when the
		// index is above 0.
		operateQutoIndex--;
		
		operateQuota = quotas.get(operateQutoIndex);
		judegeButtonProperty();
	}

	/**
     * “下一条”按钮监听器，完成对“下一条”按钮的响应：
     * 切换到下一条quota信息
     */
	SelectionListener buildNextButtonSelectListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same order as the back listener: move first, then refresh the buttons and both
				// composites.
				doingNext();
				
				adjustLeftButtonBar();
				analysisDialog.getAnalysisDetailComposite().initDataForComposite(operateQuota);
				analysisDialog.getAnalysisListComposite().initDataForComposite(operateQuota);
			}
		};
	}
	
	private void doingNext () {
		if(operateQuota == null || quotas == null || quotas.isEmpty()) {
			DialogAssistant.openInfomation("执行下一条操作失败！");
			return;
		}
		
		int operateQutoIndex = quotas.indexOf(operateQuota);
		// Moves to the next quota. The next button is enabled only while the index is below the
		// last one.
		operateQutoIndex ++;
		
		operateQuota = quotas.get(operateQutoIndex);
		judegeButtonProperty();
	}
}
