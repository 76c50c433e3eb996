/*
 * Orders materials by ascending sort index, comparing by the difference of the two indices; for
 * example, 3 against 7 gives -4, so the first sorts earlier. Any pair with a non-Material compares
 * as equal.
 */
package com.drametia.atom.cost.business.materialgroup;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;

import java.util.Comparator;

public class MateSortIndexComparator implements Comparator<BaseItem>
{
 @Override
 public int compare(BaseItem src, BaseItem dest)
 {
  if ((src instanceof Material) && (dest instanceof Material))
  {
   Material srcMate = (Material) src;
   Material destMate = (Material) dest;
   return srcMate.getSortIndex() - destMate.getSortIndex();
  }
  return 0;
 }
}
