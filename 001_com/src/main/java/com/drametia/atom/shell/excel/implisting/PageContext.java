/*
 * Holds the state that row handlers share while one sheet is imported. This covers the unit
 * project and its root Project, the current GrpListing and Listing that new rows attach to, the
 * column index of each field, and the pricing mode. Handlers read the indices to pull cells. When
 * there is no current container, they call addGrpListing or addListing. Adding a group clears the
 * current listing, so the next quota or material row starts a new listing.
 */
package com.drametia.atom.shell.excel.implisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;

public class PageContext {
	private Project project;
	private UnitProject unitProject;
	private GrpListing grpListing ;
	private Listing listing;
	/**
	 * All column indices start at -1, meaning the column has not been configured.
	 */
	private int numberIndex = -1;
	private int codeIndex = -1;
	private int nameIndex = -1;
	private int unitIndex = -1;
	private int qtyIndex = -1;
	private int typeIndex = -1;
	private String calcType;
	
	public UnitProject getUnitProject() {
		return unitProject;
	}
	
	/**
	 * Also derives project: it is reset to null and set only when the root of the new unit project
	 * is a Project. Call this before any handler needs getProject or adds listings.
	 */
	public void setUnitProject( UnitProject up ) {
		unitProject = up;
		project = null;
		if( unitProject != null ){
			IBaseItem root = unitProject.getRoot();
			if( root instanceof Project ){
				project = (Project) root;
			}
		}
	}
	
	public GrpListing getGrpListing() {
		return grpListing;
	}
	
	public Listing getListing() {
		return listing;
	}
	
	public void setListing( Listing list ) {
		listing = list;
	}
	
	public int getNumberIndex() {
		return numberIndex;
	}
	
	public void setNumberIndex(int numberIndex) {
		this.numberIndex = numberIndex;
	}
	
	public int getNameIndex() {
		return nameIndex;
	}
	
	public void setNameIndex(int nameIndex) {
		this.nameIndex = nameIndex;
	}
	
	public int getUnitIndex() {
		return unitIndex;
	}
	
	public void setUnitIndex(int unitIndex) {
		this.unitIndex = unitIndex;
	}
	
	public int getQtyIndex() {
		return qtyIndex;
	}
	
	public void setQtyIndex(int qtyIndex) {
		this.qtyIndex = qtyIndex;
	}
	
	public int getTypeIndex() {
		return typeIndex;
	}
	
	public void setTypeIndex(int typeIndex) {
		this.typeIndex = typeIndex;
	}
	
	public int getCodeIndex() {
		return codeIndex;
	}
	
	public void setCodeIndex(int codeIndex) {
		this.codeIndex = codeIndex;
	}
	
	/**
	 * Builds a spec listing through DocumentDirector and takes its child named FX as the new
	 * current group. Clearing listing makes the next material or quota row create a fresh listing.
	 */
	public GrpListing addGrpListing( String specName ){
		//TODO 新建分部工程的很多字段都没处理。
		DocumentDirector dd = new DocumentDirector();
		
		SpecListing specListing = dd.addSpecListing( unitProject, specName, -1 );
		GrpListing newGrpListing = (GrpListing) specListing.getObjectByName("FX");
		
		grpListing = newGrpListing;
		listing = null;
		return grpListing;
	}
	
	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	/**
	 * Creates a group with specName first if none exists. Under 定额计价 the listing comes from
	 * QuotaCalcTypeListingUtil, using the unit project's root cast to Project. Otherwise a
	 * placeholder with an empty code and the name 补充清单 is made. Either way it is appended to the
	 * group and becomes current.
	 */
	public Listing addListing( String specName ){
		if( grpListing == null ){
			grpListing = addGrpListing(specName);
		}

		if( "定额计价".equals(calcType) ){
            listing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing((Project) unitProject.getRoot());
        }
        else{
            listing = new Listing();
            listing.setCode("");
            listing.setName("补充清单");
        }
		grpListing.add( listing );
		return listing;
	}

    public Project getProject() {
        return project;
    }
}
