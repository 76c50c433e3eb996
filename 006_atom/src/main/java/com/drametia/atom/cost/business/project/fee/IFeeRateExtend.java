/*
 * Declares extension points for fee rate handling. Two of them work per city on a spec listing or
 * on a single cost table, each under an apply flag. The other four compute a project total, apply
 * a rate to a sum, check a listing and apply a rate to a listing, all for JZGRSMZCSF.
 */
package com.drametia.atom.cost.business.project.fee;

import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;

public interface IFeeRateExtend {

    /**
     * 在此可以对listing处理，然后applyRate处理
     * 
     * @param cityId 地市
     * @param sourceListing
     * @param apply
     */
    public void dealToSpecListing(String cityId, SpecListing sourceListing, boolean apply);

    /**
     * 重写以增加处理
     * 
     * @param cityId
     * @param costTab
     * @param apply
     */
    public void dealToSingleCostTabNotCalc(String cityId, CostTab costTab, boolean apply);

    public double calcJZGRSMZCSJSTotal(Project project);

    public double applyJZGRSMZCSFRate(Project project, double sumJSJFY);

    public boolean canCalcJZGRSMZCSF(SpecListing spec);

    public void applyRateToJZGRSMZCSF(SpecListing spec, double rate);
}
