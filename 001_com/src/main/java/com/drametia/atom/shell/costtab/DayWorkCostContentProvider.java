/*
 * Supplies rows for the day-work cost tree. The input's children come first, followed by one
 * GridItemCreator row owned by the input. hasChildren and getParent tell the tree which rows
 * expand and how to walk back up.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;

import java.util.ArrayList;
import java.util.List;

public class DayWorkCostContentProvider extends ViewContentProvider {
      @Override
      public Object[] getElements(Object inputElement) {
          // Null input, or input that is neither a DayWorkCostItem nor a DayWorkCost, yields no
          // rows.
          if (inputElement == null) {
              return null;
          }
          if (!(inputElement instanceof DayWorkCostItem) && !(inputElement instanceof DayWorkCost)) {
              return null;
          }

          if (inputElement instanceof DayWorkCostItem) {
              DayWorkCostItem owner = (DayWorkCostItem) inputElement;
              if (owner.getOwner() instanceof DayWorkCostItem) {// 下级计日工项不显示费用行
                  return null;
              }
          }
          List<Object> elements = new ArrayList<Object>();
          // An input with no children yields only the creator row; one with two children yields
          // [child1, child2, creator].
          if ((((CostItem) inputElement).getChildren() != null) && (!((CostItem) inputElement).getChildren().isEmpty())) {
              elements.addAll(((CostItem) inputElement).getChildren());
          }
          // The creator row is always last and is owned by the input, which getParent relies on.
          GridItemCreator creator = new GridItemCreator((BaseItem) inputElement);
          elements.add(creator);

          return elements.toArray();
      }

      @Override
      public boolean hasChildren(Object element) {
          // Only a DayWorkCost and the items directly under it are expandable; nested items and
          // creator rows are leaves.
          if (element instanceof DayWorkCost) {
              return true;
          }

          if (element instanceof DayWorkCostItem) {
              if (((DayWorkCostItem) element).getOwner() instanceof DayWorkCost) {
                  return true;
              }
          }

          return false;
      }

      @Override
      public Object getParent(Object element) {
          // Null and List elements report no parent.
          if ((element == null) || (element instanceof List)) {
              return null;
          }

          if (element instanceof GridItemCreator) {
              // A creator row's parent is its owner, so the tree can walk from it back to the
              // input item.
              return ((GridItemCreator) element).getOwner();
          }

          // Any other element must be a BaseItem for this cast.
          return ((BaseItem) element).getOwner();
      }
  }
