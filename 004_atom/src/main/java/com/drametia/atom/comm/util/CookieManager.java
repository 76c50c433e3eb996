/*
 * Holds one process-wide cookie string that starts empty; each registerCookie replaces it.
 */
package com.drametia.atom.comm.util;

public class CookieManager {

    private static String _cookie = "";

    public static void registerCookie(String coo) {
	_cookie = coo;
    }

    public static String getCookie() {
	return _cookie;
    }
}
