/*
 * Pairs a code prefix with a spec string, and offers two strategies for filling a Quota's name and
 * calc unit: keep the values passed in, or copy them from a QuotaDataModel.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;

/**
 * 规格包
 *
 */
public class SpecPack {
	private String prefix;
	private String spec;
	public enum PropHandler{
		STAY_SAME{

			@Override
			public void setName(Quota quota, String name, QuotaDataModel quotaDM) {
				quota.setName(name);
			}

			@Override
			public void setUnit(Quota quota, String unit, QuotaDataModel quotaDM) {
				quota.setCalcUnit(unit);
			}
			
		},
		/**
		 * Ignores the name and unit arguments, so quotaDM must be non-null here, while STAY_SAME
		 * never reads it.
		 */
		USE_STANDARD{
			@Override
			public void setName(Quota quota, String name, QuotaDataModel quotaDM) {
				quota.setName(quotaDM.getName());
			}

			@Override
			public void setUnit(Quota quota, String unit, QuotaDataModel quotaDM) {
				quota.setCalcUnit(quotaDM.getUnit());
			}
			
		};
		
		abstract public void setName(Quota quota, String name, QuotaDataModel quotaDM);
		abstract public void setUnit(Quota quota, String unit, QuotaDataModel quotaDM);
	}
	
	public SpecPack(String prefix, String spec) {
		this.prefix = prefix;
		this.spec = spec;
	}
	
	public String getSpec() {
		return spec;
	}
	
	/**
	 * An empty prefix matches every code; a null code or a null prefix makes startsWith throw.
	 */
	public boolean isPrefixOf(String code) {
		return code.startsWith(prefix);
	}
}
