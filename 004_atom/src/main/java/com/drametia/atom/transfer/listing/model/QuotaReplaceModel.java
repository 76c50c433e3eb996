/*
 * Describes one quota replacement: the original item's number, name, unit and spec; the new item's
 * number, name, unit, spec and remark; and a coefficient. Identity for equals and hashCode rests
 * on the two item numbers and the two specs.
 */
package com.drametia.atom.transfer.listing.model;

public class QuotaReplaceModel {
	private String qno; //原子目编号
	private String qname; //原子目名称
	private String unit; //原单位
	private String spec; //原规格
	private String nqno; //新子目编号
	private String nname; //新子目名称
	private String nunit; //新子目单位
	private String nspec; //新子目规格
	private String remark; //新子目备注
	/**
	 * Boxed Double, so unlike the primitive coefficients in the other models it can be null when
	 * no coefficient is given.
	 */
	private Double coef;  //系数
	public String getQno() {
		return qno;
	}
	public void setQno(String qno) {
		this.qno = qno;
	}
	public String getQname() {
		return qname;
	}
	public void setQname(String qname) {
		this.qname = qname;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public String getNqno() {
		return nqno;
	}
	public void setNqno(String nqno) {
		this.nqno = nqno;
	}
	public String getNname() {
		return nname;
	}
	public void setNname(String nname) {
		this.nname = nname;
	}
	public String getNunit() {
		return nunit;
	}
	public void setNunit(String nunit) {
		this.nunit = nunit;
	}
	public String getNspec() {
		return nspec;
	}
	public void setNspec(String nspec) {
		this.nspec = nspec;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Double getCoef() {
		return coef;
	}
	public void setCoef(Double coef) {
		this.coef = coef;
	} 
	
	  /**
	   * Two models are equal when qno, nqno, spec and nspec all match; names, units, remark and
	   * coef are ignored, so entries differing only in coefficient collapse into one as HashSet
	   * members or map keys.
	   */
	  @Override
      public boolean equals(Object other) {
            if (other instanceof QuotaReplaceModel) {
            	QuotaReplaceModel otherModel = (QuotaReplaceModel) other;
                  if (otherModel.getQno().equals(this.qno) && otherModel.getNqno().equals(this.nqno) && otherModel.getSpec().equals(this.spec)
                			  && otherModel.getNspec().equals(this.nspec)) {
                        return true;
                  } else {
                        return false;
                 }
            }
            return false;
      }
      
      /**
       * Combines the same four fields that equals compares, so equal models get equal hashes:
       * starting at 17, each step multiplies by 37 and adds the next field's hash, giving
       * ((((17*37+h(qno))*37+h(nqno))*37+h(spec))*37+h(nspec)), with int overflow wrapping
       * silently.
       */
      @Override
      public int hashCode() {
            int code = 17;
            code = 37 * code + this.qno.hashCode();
            code = 37 * code + this.nqno.hashCode();
            code = 37 * code + this.spec.hashCode();
            code = 37 * code + this.nspec.hashCode();
            return code;
      }
      
}
