/*
 * Empty BaseItem subclass that serves as the owner of BidCheckResultItem rows.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

public class BidCheckResult extends BaseItem {

}
