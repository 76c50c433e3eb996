/*
 * Wraps one quota content in the same-code material tree and records which material the user
 * confirmed for it.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;

public class ProblemContent {
	private ProblemQuota owner;
	private Content content;
	private Material confimMate;
	
	public ProblemContent(Content content){
		this.content = content;
		// The confirmation defaults to the material the content already uses, so a row the user
		// never touches keeps its material.
		this.confimMate = content.getMaterial();
	}
	
	/**
	 * Replacing the content leaves the confirmed material as it was.
	 */
	public void setContent(Content content){
		this.content = content;
	}
	
	public Content getContent(){
		return this.content;
	}

	public ProblemQuota getOwner() {
		return owner;
	}

	public void setOwner(ProblemQuota owner) {
		this.owner = owner;
	}

	public Material getConfirmMate() {
		return confimMate;
	}

	public void setConfimMate(Material confimMate) {
		this.confimMate = confimMate;
	}
}
