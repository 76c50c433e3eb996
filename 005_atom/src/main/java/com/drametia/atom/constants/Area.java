/*
 * Holds two place-name string constants, one a city and one a province.
 */
package com.drametia.atom.constants;

public class Area {
	public static final String XM_AREA="厦门";
	public static final String FJ_AREA="福建";
}
