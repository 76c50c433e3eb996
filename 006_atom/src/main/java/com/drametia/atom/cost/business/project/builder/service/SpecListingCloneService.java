/*
 * Keeps a static list of IBuildSpecListingClone builders. buildSpecListingClone hands one
 * SpecListing to each builder in the order it was registered, so each builder can fill in its part
 * of the clone.
 */
package com.drametia.atom.cost.business.project.builder.service;

import com.drametia.atom.cost.business.project.SpecListing;

import java.util.ArrayList;
import java.util.List;

/**
 * 特殊清单克隆处理，通知所有已注册的构建器
 */
public class SpecListingCloneService {
    private static final List<IBuildSpecListingClone> CLONESPECLISTING = new ArrayList<>();

    public static void addSpecListingCloneBuilder(IBuildSpecListingClone specListingClone) {
        if (CLONESPECLISTING != null) {
            CLONESPECLISTING.add(specListingClone);
        }
    }

    public static void removeSpecListingCloneBuilder(IBuildSpecListingClone specListingClone) {
        if (CLONESPECLISTING != null) {
            CLONESPECLISTING.remove(specListingClone);
        }
    }

    /**
     * Builders run one after another on the same SpecListing object, so a later builder sees the
     * changes made by earlier ones. Adding or removing builders during this loop throws
     * ConcurrentModificationException.
     */
    public static void buildSpecListingClone(SpecListing specListing) {
        for (IBuildSpecListingClone specListingClone : CLONESPECLISTING) {
            specListingClone.buildCloneSpecListing(specListing);
        }
    }

    public interface IBuildSpecListingClone {
        void buildCloneSpecListing(SpecListing specListing);
    }
}
