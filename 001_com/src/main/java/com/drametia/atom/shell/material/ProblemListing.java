/*
 * Top node of the same-code problem tree: wraps a listing and keeps its quota nodes.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;

import java.util.ArrayList;
import java.util.List;

public class ProblemListing {
	private Listing listing;
	private List<ProblemQuota> quotas = new ArrayList <ProblemQuota>();
	
	public ProblemListing(Listing listing){
		this.listing = listing;
	}
	
	public Listing getListing(){
		return this.listing;
	}
	
	public void setListing(Listing listing){
		this.listing = listing;
	}
	
	/**
	 * Reuses the node already holding this very Quota instance (identity, not equals), so repeated
	 * calls add no row; otherwise it creates a node and links it back here as owner.
	 */
	public ProblemQuota addProblemQuota(Quota quota){
		for(ProblemQuota pQuota:quotas){
			if(pQuota.getQuota() == quota){
				return pQuota;
			}
		}
		ProblemQuota pQuota = new ProblemQuota(quota);
		quotas.add(pQuota);
		pQuota.setOwner(this);
		return pQuota;
	}
	
	public List<ProblemQuota> getQuotas(){
		return this.quotas;
	}
}
