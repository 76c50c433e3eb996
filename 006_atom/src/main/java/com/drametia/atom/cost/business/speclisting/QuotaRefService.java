/*
 * Keeps one static list of callbacks and, in refQuota, runs each on the given Quota in
 * registration order. Registering the same callback twice makes it run twice; removing drops one
 * entry.
 */
package com.drametia.atom.cost.business.speclisting;

import com.drametia.atom.cost.business.listing.Quota;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于定额而外操作的服务
 * 
 *
 */
public class QuotaRefService {
	
	private static final List<IBuildRefQuota> REFQUOTA = new ArrayList<IBuildRefQuota>();

	public static void addQuotaRef(IBuildRefQuota refQuota) {
		if (REFQUOTA != null) {
			REFQUOTA.add(refQuota);
		}
	}

	public static void removeQuotaRef(IBuildRefQuota refQuota) {
		if (REFQUOTA != null) {
			REFQUOTA.remove(refQuota);
		}
	}

	public static void refQuota(Quota quota) {
		for (IBuildRefQuota refQuota : REFQUOTA) {
			refQuota.buildRefQuota(quota);
		}
	}
	
	
	public interface IBuildRefQuota {
		void buildRefQuota(Quota quota);
	}
	
}
