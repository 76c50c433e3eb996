/*
 * Lists the common tree-editing actions and maps each constant to its action id string.
 */
package com.drametia.atom.shell.frame.views.utils;

import com.drametia.support.tools.StringUtil;

public enum CommonActionIdEnum {
    UP("com.drametia.atom.shell.UpAction"),
    DOWN("com.drametia.atom.shell.DownAction"),
    INSERT("com.drametia.atom.shell.InsertAction"),
    ADD("com.drametia.atom.shell.AddAction"),
    DELETE("com.drametia.atom.shell.DeleteAction")
    ;

    private String id;

    private CommonActionIdEnum(String id) {
        this.id = id;
    }


    public String getId() {
        return id;
    }

    /**
     * 通过id查找枚举值
     */
    public  static CommonActionIdEnum getCommonActionbyID(String id){
        // Scans all constants in order and compares ids with StringUtil.sameStr. It returns null
        // when no id matches, so callers must check the result.
        for( CommonActionIdEnum caie:  values()){
            if(StringUtil.sameStr(caie.getId(),id)){
                return caie;
            }
        }
        return null;
    }




}
