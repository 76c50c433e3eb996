/*
 * Fixes the UTF-8 text encoding, a header marker and six status markers, each status wrapped in
 * '#' characters like the header.
 */
package com.drametia.atom.constants;

public class CommunicationCmd {

	public static final String ENCODING="UTF-8";
	
	public static final String HEAD="#DRAMETIA_HEAD#";
	
	public static final String STATUS_BUSY="#BUSY#";
	
	public static final String STATUS_FREE="#FREE#";
	
	public static final String STATUS_FINISH="#FINISH#";
	
	public static final String STATUS_EMPTY="#EMPTY#";
	
	public static final String STATUS_ERRO="#ERRO#";
	
	public static final String STATUS_START="#START#";
}
