/*
 * Extends ContentDataModel with three text properties, a material database code, a name and a
 * system database key, each read and written directly.
 */
package com.drametia.atom.transfer.enterpriselisting.model;

import com.drametia.atom.transfer.listing.model.ContentDataModel;

public class EnterpriseContentDataModel extends ContentDataModel {

    /**
     * Fixed at 1L; changing it stops Java serialization from reading data written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    private String mateDBCode;

    private String name;

    private String sysDBKey;

    public String getMateDBCode() {
        return mateDBCode;
    }

    public void setMateDBCode(String mateDBCode) {
        this.mateDBCode = mateDBCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSysDBKey() {
        return sysDBKey;
    }

    public void setSysDBKey(String sysDBKey) {
        this.sysDBKey = sysDBKey;
    }
}
