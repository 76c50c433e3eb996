/*
 * Holds one grid row that pairs an existing machine material with a reference data record. The
 * constructor copies their code, name and price into plain fields. The getters feed the grid, and
 * the setters change only these copies, never the source objects.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

public class UpdateMachineModel {

    /**
     * The source objects are used only by init, and no getter exposes them.
     */
    private Material mate;

    private MaterialDataModel model;

    private String oldMateCode; //现有机械台班
    private String oldMateName;
    private Double oldMatePrice;
    private String newMateCode; //参考数据机械台班
    private String newMateName;
    private Double newMatePrice;

    public UpdateMachineModel(Material mate, MaterialDataModel model) {
        this.mate = mate;
        this.model = model;
        init();
    }

    /**
     * Values are copied once, so later changes to mate or model do not show in this row; a null
     * mate or model throws NullPointerException here.
     */
    private void init() {

        oldMateCode = mate.getMateCode();
        oldMateName = mate.getName();
        // The old price is the material's market price, while the new price below is the reference
        // record's getMonPrice value.
        oldMatePrice = mate.getMarketPrice();

        newMateCode = model.getMateNumber();
        newMateName = model.getName();
        newMatePrice = model.getMonPrice();

    }

    public String getOldMateCode() {
        return oldMateCode;
    }

    public void setOldMateCode(String oldMateCode) {
        this.oldMateCode = oldMateCode;
    }

    public String getOldMateName() {
        return oldMateName;
    }

    public void setOldMateName(String oldMateName) {
        this.oldMateName = oldMateName;
    }

    public Double getOldMatePrice() {
        return oldMatePrice;
    }

    public void setOldMatePrice(Double oldMatePrice) {
        this.oldMatePrice = oldMatePrice;
    }

    public String getNewMateCode() {
        return newMateCode;
    }

    public void setNewMateCode(String newMateCode) {
        this.newMateCode = newMateCode;
    }

    public String getNewMateName() {
        return newMateName;
    }

    public void setNewMateName(String newMateName) {
        this.newMateName = newMateName;
    }

    public Double getNewMatePrice() {
        return newMatePrice;
    }

    public void setNewMatePrice(Double newMatePrice) {
        this.newMatePrice = newMatePrice;
    }
}
