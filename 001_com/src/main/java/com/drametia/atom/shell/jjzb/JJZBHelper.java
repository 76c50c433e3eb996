/*
 * Lazily creates one POIBuilder on the configured economic-indicator file path when it is first
 * requested, then hands that same builder to every caller.
 */
package com.drametia.atom.shell.jjzb;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.poi.POIBuilder;

public class JJZBHelper {
    
    private static JJZBHelper INSTANCE=new JJZBHelper();

    private JJZBHelper() {}
    
    public static JJZBHelper getInstance(){
        return INSTANCE;
    }
    
    private POIBuilder builder;

    public POIBuilder getBuilder() {
        if(builder == null)
            builder = new POIBuilder(SystemPathInfo.getJJZBFilePath());
        return builder;
    }

}
