/*
 * Looks up a material's base price, market price and price source by material code.
 */
package com.drametia.atom.shell.listingconv.query.select;

public interface ISelMateInfoProvider {
	public Double queryMonPrice(String mateCode);

	public Double queryBasePrice(String mateCode);

	public String querySource(String mateCode);
}
