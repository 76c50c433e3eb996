/*
 * Creates the default "CTQ" listing used by projects priced by quota with unit cost, and places it
 * either at the end of a parent or directly after a caption. Both placement methods do nothing
 * unless the parent's root is a Project with both flags set. genQuotaCalTypeListing builds the
 * listing itself.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;

/** 按照定额计价清单创建和插入清单操作类 */
public class QuotaCalcTypeListingUtil {

  /** 按照定额计价时增加默认清单 */
  public static void addDefaultListing(BaseItem parent) {
    if (parent == null) {
      return;
    }
    IBaseItem root = parent.getRoot();
    if (!(root instanceof Project)) {
      return;
    }
    Project project = (Project)root;
    if (project.isQuotaPricingType() && project.isUnitCost()) {
      Listing defaultListing = genQuotaCalTypeListing((Project)root);
      parent.add(defaultListing);
    }
  }

  public static void insertDefaultListing(Caption parent) {
    if (parent == null) {
      return;
    }
    IBaseItem root = parent.getRoot();
    if (!(root instanceof Project)) {
      return;
    }
    Project project = (Project)root;
    if (project.isQuotaPricingType() && project.isUnitCost()) {
      Listing defaultListing = genQuotaCalTypeListing(project);
      // The listing is placed one level below the caption but is inserted into the caption's owner
      // immediately after the caption, so it becomes a sibling positioned as a child.
      defaultListing.setLevel(parent.getLevel() + 1);
      BaseItem owner = (BaseItem)parent.getOwner();
      owner.insert(owner.indexOf(parent) + 1, defaultListing);
    }
  }

  /** 通过定额计价生成的清单 */
  public static Listing genQuotaCalTypeListing(Project project) {
    Listing listing = new Listing();
    listing.setCode("CTQ");
    // The subcode comes from the project's subcode creator. Any exception, including a null
    // creator, falls back to "001".
    try {
      listing.setSubCode(project.getListingSubCodeCreator().getListingSubCode("CTQ"));
    } catch (Exception e) {
      listing.setSubCode("001");
    }
    listing.setName("定额计价清单");
    return listing;
  }
}
