/*
 * Middle node of the same-code problem tree: wraps a quota, holds its content nodes and points
 * back to the listing node that owns it.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;

import java.util.ArrayList;
import java.util.List;

public class ProblemQuota {
	private ProblemListing owner;
	private Quota quota;
	private List<ProblemContent> contents = new ArrayList <ProblemContent>();
	
	public ProblemQuota(Quota quota){
		this.quota = quota;
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
	}
	
	/**
	 * Matches existing nodes by Content identity, so a content met twice still gives one row; a
	 * new node gets this quota as owner, which the listing grid climbs to find the listing.
	 */
	public ProblemContent addProblemContent(Content content){
		for(ProblemContent pContent:contents){
			if(content == pContent.getContent()){
				return pContent;
			}
		}
		ProblemContent pContent = new ProblemContent(content);
		contents.add(pContent);
		pContent.setOwner(this);
		return pContent;
	}
	
	public List<ProblemContent> getContents(){
		return this.contents;
	}

	public ProblemListing getOwner() {
		return owner;
	}

	public void setOwner(ProblemListing owner) {
		this.owner = owner;
	}
	
}
