/*
 * Holds one static list of IBuildRefQuota callbacks. refQuota passes a Quota to each callback in
 * the order it was registered.
 */
package com.drametia.atom.cost.business.project.builder.service;

import com.drametia.atom.cost.business.listing.Quota;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额关联处理
 */
public class QuotaRefService {
    private static final List<IBuildRefQuota> REFQUOTA = new ArrayList<>();

    public static void addQuotaRef(IBuildRefQuota refQuota) {
        if (REFQUOTA != null) {
            REFQUOTA.add(refQuota);
        }
    }

    /**
     * ArrayList.remove drops only the first equal entry, so a callback registered twice stays
     * registered once.
     */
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
