/*
 * A fluent builder that collects elements into a list in the order of the calls. mustHave always
 * adds its element, while mayHave adds it only when the flag is true.
 */
package com.drametia.atom.shell.excel;

import java.util.ArrayList;
import java.util.List;

public class ChainBuilder<T> {

	private List<T> chain = new ArrayList<>();

	public ChainBuilder<T> mayHave(T element, boolean isRequired) {
		if (isRequired) {
			chain.add(element);
		}
		return this;
	}

	public ChainBuilder<T> mustHave(T element) {
		chain.add(element);
		return this;
	}

	public static <T> ChainBuilder<T> create() {
		return new ChainBuilder<T>();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<T>  chain(){
		return chain;
	}
	
}
