/*
 * Sets, replaces or clears a material's brand and can undo the change. The constructor keeps a
 * detached copy of the current brand and builds the description once, against the brand as it is
 * at that moment. execute and undo copy field values into the material's existing Brand with
 * assign where a brand is kept, and attach or clear a brand object otherwise.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class ModifyMaterialBrandCommand extends UndoableCommand {

	private Material material;
	/**
	 * A copy rather than the material's own brand, because execute rewrites that object in place
	 * with assign, which would otherwise also change the backup.
	 */
	private Brand oldBrand;
	private Brand newBrand;
	private String description;

	public ModifyMaterialBrandCommand(Material material, Brand brand) {
		this.material = material;
		Brand oriBrand = material.getBrand();
		if (oriBrand == null) {
			oldBrand = null;
		} else {
			oldBrand = copyOf(oriBrand);
		}
		newBrand = brand;
		description = genDesription(material, brand);
	}
	
	/**
	 * A null brand means the brand is being removed; otherwise a missing current brand is compared
	 * as an empty Brand.
	 */
	private String genDesription(Material material, Brand brand) {
		if (brand == null) {
			return String.format("取消材料 %s 的品牌价", material.getName());
		}
		Brand orig = material.getBrand();
		if (orig == null) {
			orig = new Brand();
		}
		return genInfo(material, orig, brand);
	}

	private String genInfo(Material material, Brand orig, Brand brand) {
		String info = new StringBuilder("修改材料").append(material.getName()).toString();
		
		String origMark = StringUtil.getStringWhetherNull(orig.getTradeMark());
		String mark = StringUtil.getStringWhetherNull(brand.getTradeMark());
		String origFac = StringUtil.getStringWhetherNull(orig.getFactory());
		String fac = StringUtil.getStringWhetherNull(brand.getFactory());
		
		// Only the changed parts are appended. For example, old mark A with factory F against new
		// mark B with factory F gives "修改材料<name> 品牌为B", and if nothing changed only "修改材料<name>"
		// remains.
		if (!origMark.equals(mark)) {
			info = new StringBuilder(info).append(" ").append("品牌为").append(mark).toString();
		}
		if (!origFac.equals(fac)) {
			info = new StringBuilder(info).append(" ").append("厂家为").append(fac).toString();
		}
		
		return info;
	}

	@Override
	public Result execute() {
		// With no old brand the material gets a fresh copy of the new one, or null when the new
		// one is null too, so later edits to the caller's Brand do not reach the material.
		if (oldBrand == null) {
			material.setBrand(copyOf(newBrand));
		} else if (newBrand == null) {
			material.setBrand(null);
		} else {
			// The existing brand object is updated in place; a new one is attached if the material
			// has lost its brand since construction.
			Brand brand = material.getBrand();
			if (brand == null) {
				brand = new Brand();
				material.setBrand(brand);
			}
			brand.assign(newBrand);
		}
		return Result.ok();
	}
	
	private Brand copyOf(Brand orig) {
		if (orig == null) {
			return null;
		}
		Brand brand = new Brand();
		brand.assign(orig);
		return brand;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		// Undo mirrors the saved state: no old brand means the brand is cleared, otherwise the
		// saved values are copied into the material's brand, creating one if needed.
		if (oldBrand == null) {
			material.setBrand(null);
		} else {
			Brand brand = material.getBrand();
			if (brand == null) {
				brand = new Brand();
				material.setBrand(brand);
			}
			brand.assign(oldBrand);
		}
		return Result.ok();
	}

}
