/*
 * Extends TZXM with a list of OptionItem entries and a code tzbm, and deep-copies the option items
 * on clone.
 */
package com.drametia.atom.cost.business.project.extend.tz;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class TZXM2018 extends TZXM {
    @Override
    public List<String> getOptions() {
        return super.getOptions();
    }

    private List<OptionItem> optionItems;

    private String tzbm;

    public List<OptionItem> getOptionItems() {
        return optionItems;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        TZXM2018 result = (TZXM2018) super.clone();
        // A fresh list is set before the empty check, so the clone never shares the source list,
        // even when that list is null or empty.
        result.optionItems = new ArrayList<>();

        if (CollectionUtil.isEmpty(this.optionItems)) {
            return result;
        }

        for (OptionItem oi : optionItems) {
            // Each OptionItem is cloned too, so edits to the copy stay local.
            result.optionItems.add((OptionItem) oi.clone());
        }

        return result;
    }

    public String getTzbm() {
        return tzbm;
    }

    public void setTzbm(String tzbm) {
        this.tzbm = tzbm;
    }
}
