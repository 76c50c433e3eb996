/*
 * Shows a per-unit cost breakdown for one Listing in a grid with no top or bottom part. Row
 * templates are read once from a bundled XML config and reused; setDataViewer must run before
 * setListing, which hands the listing to the viewer it creates. For unit- or total-price listings
 * each template whose code finds a value becomes a numbered row of that value per unit.
 */
package com.drametia.atom.shell.speclisting.listingcost;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ListingCostTabMainComposite extends BaseGridComposite {

	/**
	 * Loaded while the object is built; the same model objects are changed on every setListing.
	 */
	private List<ListingCostModel> templates = getTemplates();
	private ListingCostDataView adv;
	
	public ListingCostTabMainComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}
	
	public void setContentProvider(){
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		gridTreeViewer.getGrid().setRowHeaderVisible(false);
	}
	
	public void setDataViewer(){
		adv = new ListingCostDataView();
		columnGenerator.registDataViewer(ListingCostModel.class, adv);
	}
	
	public void setListing(Listing listing) {
		if(listing == null){
			setEmptyList();
			return;
		}
		adv.setListing(listing);
		double qty = listing.getQty();
		// Quantities within 1e-7 of zero count as zero, so the division by qty below never sees
		// them.
		if(Math.abs(qty) < 0.0000001){
			setEmptyList();
			return;
		}
		CalcType calcType = listing.getCalcType();
		ValueSet resultValueSet = listing.getResultValueSet();
		// Totals are reset first because the shared templates keep values from the previous
		// listing.
		for(ListingCostModel lcm : templates){
			lcm.setTotal(0.0);
		}
		if(calcType == CalcType.UNIT_PRICE ||
				calcType == CalcType.TOTAL_PRICE){
			setUnitOrTotalInput(qty, resultValueSet, templates);
		}else if(calcType == CalcType.CONSULTED_PRICE){
			setEmptyList();
		}
	}
	
	private void setUnitOrTotalInput(double qty, ValueSet resultValueSet, List<ListingCostModel> template) {
		List<ListingCostModel> inputData = new ArrayList<ListingCostModel>();
		int i = 1;
		for(ListingCostModel lcm : template){
			Double total = getTotalValue(resultValueSet, lcm);
			if(total == null){
				continue;
			}
			inputData.add(lcm);
			lcm.setSno(String.valueOf(i));
			// A total of 250 with quantity 4 gives 62.5 before rounding to 2 places; sno counts
			// only kept rows, so skipped templates leave no gaps.
			lcm.setTotal(FuncMath.roundFloatTo(total / qty, 2));
			i++;
		}
		setInput(inputData);
	}
	
	private Double getTotalValue(ValueSet resultValueSet, ListingCostModel lcm){
		String[] split = lcm.getCode().split(",");
		if(split.length > 0){
			Double value = null;
			// The first non-null value among the codes is returned; if none has one, the loop ends
			// with value null.
			for(String code : split){
				value = resultValueSet.getValue(code);
				if(value == null){
					continue;
				}
				return value;
			}				
			return value;
		}
		return null;
	}

	private void setEmptyList() {
		setInput(new ArrayList<ListingCostModel>());
	}
	
	private static final String XML = "/listing/cost/listingCostAnalysis.xml";
	
	private List<ListingCostModel> getTemplates(){
		if(templates != null){
			return templates;
		}
		ConfigAssistant ca = new ConfigAssistant();			
		ca.autoMark(new Class<?>[]{ListingCostModel.class});
		InputStream is = null;
		String path = XML;
		try {
			is = ResourceManager.getFileAsInputStream(AtomShellPlugin.class, path);
			// An IOException leaves templates null and is ignored; the stream is closed either way
			// and a null result becomes an empty list.
			templates = (List<ListingCostModel>)ca.readConfig(is);					
		} catch (IOException e) {
		}
		finally{
			IOUtil.close(is);
		}
		if(templates == null){
			templates = new ArrayList<ListingCostModel>();
		}
		return templates;
	}

}
