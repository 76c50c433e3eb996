/*
 * Sums coef × mbQty from GJMBQuota objects into a map keyed by quota code and definition, next to
 * an owning CostItem and either a Listing or a plain listing number. addNumber builds the key
 * "code&def", multiplies with BigDecimal and adds the product to any total already stored. getCode
 * uses the Listing's code whenever a Listing is attached.
 */
package com.drametia.atom.shell.gjmb;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GJMBListing {
    private CostItem owner;
    private Listing listing;
    private String listingNo;
    /**
     * Created lazily by addNumber, so it stays null until the first non-null quota is added;
     * setQuotaMap can replace it at any time.
     */
    private Map<String, Double> quotaMap;
    
    public static final String SPILT_TAG = "&";
    
    public void addNumber(GJMBQuota gjmbQuota) {
        if(gjmbQuota == null) {
            return;
        }
        
        if(this.quotaMap == null) {
            this.quotaMap = new HashMap<>();
        }
        
        // String.valueOf and append both turn null into the text "null", so quotas with a null
        // code or definition still share one key.
        String key = new StringBuilder(String.valueOf(gjmbQuota.getQuotaCode())).append(SPILT_TAG).append(gjmbQuota.getQuotaDef()).toString();
        
        BigDecimal coef = BigDecimal.valueOf(gjmbQuota.getCoef());
        BigDecimal mbQty = BigDecimal.valueOf(gjmbQuota.getMbQty());
        
        
        
        BigDecimal multiply = coef.multiply(mbQty);
        double qty = multiply.doubleValue();
        
        // Example: for key "A1&x", coef 0.5 with mbQty 4 stores 2.0, and a later quota with coef 2
        // and mbQty 3 raises the total to 8.0.
        Double value = this.quotaMap.get(key);
        
        if(value == null) {
            value = qty;
        } else {
            BigDecimal bigQty = BigDecimal.valueOf(qty);
            BigDecimal bigValue = BigDecimal.valueOf(value);
            BigDecimal add = bigQty.add(bigValue);
            value = add.doubleValue(); 
        }
        
        this.quotaMap.put(key, value);
    }
    
    

    public CostItem getOwner() {
        return owner;
    }

    public void setOwner(CostItem owner) {
        this.owner = owner;
    }

    public Listing getListing() {
        return listing;
    }

    public void setListing(Listing listing) {
        this.listing = listing;
    }

    public String getListingNo() {
        return listingNo;
    }

    public void setListingNo(String listingNo) {
        this.listingNo = listingNo;
    }

    public Map<String, Double> getQuotaMap() {
        return quotaMap;
    }

    public void setQuotaMap(Map<String, Double> quotaMap) {
        this.quotaMap = quotaMap;
    }


    /**
     * listingNo is used only when no Listing is attached.
     */
    public String getCode(){
    	if(listing==null)
    		return listingNo;
    	else
    		return listing.getCode();
    }
}
