/*
 * Copies feature values written in listing feature text into the matching items of a GCTZ.
 * synFeature picks the GCTZ of a Caption or SpecListing and the node that holds the listings.
 * syncListingFeature2FB runs only for fee project type "分部". It strips numbering prefixes from
 * each feature line, splits it into name and value, and writes the value into the TZXM2018 of that
 * name. The first value found for an item wins. Option widgets accept only existing option names,
 * and digit items also get the value as their expression.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureNumberCommand;
import com.drametia.mole.bid.helper.TZXMtype;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class YJBASynFeatureUtil {
    public static void  synFeature(CostItem costItem){
        if (costItem instanceof Caption) {
            GCTZ gctz = YJBAHelper.getGCTZ(costItem);
            if (gctz == null) {
                return;
            }
            YJBASynFeatureUtil.syncListingFeature2FB(costItem, gctz);
        } else if (costItem instanceof SpecListing) {
            SpecListing specListing = (SpecListing) costItem;
            GCTZ gctz = YJBAHelper.getGCTZ(specListing);
            if (gctz == null) {
                return;
            }
            // For a spec listing, the listings are read from its "FX" object rather than from the
            // listing itself.
            YJBASynFeatureUtil.syncListingFeature2FB((CostItem) specListing.getObjectByName("FX"), gctz);
        }
    }

    public static void syncListingFeature2FB(CostItem  cItem,GCTZ sysGCTZ) {
        // Any other fee project type returns without changing anything.
        if (!StringUtil.sameStr(sysGCTZ.getFeeProjectType(), "分部")){
            return;
        }
        List<Listing> listings=null;
        // A Caption supplies its related listings; any other item supplies its direct Listing
        // children.
        if (cItem instanceof Caption){
            listings=((Caption)cItem).getRelatedListing();
        }else{
            listings = cItem.getChildrenByClass(Listing.class);
        }

        if (CollectionUtil.isEmpty(listings)) {
            return;
        } else {
            List<TZXM2018> synTMs=new ArrayList<>();
            for (Listing listing : listings) {
                List<String> features = listing.getFeatures();
                if (CollectionUtil.isEmpty(features)) {
                    continue;
                } else {
					// Numbering prefixes are removed first, so a line like "1.name:value" can
					// still split into exactly two parts.
					features=getFeatureContent(features);
                    for (String feature : features) {
                        if (StringUtil.isStringEmptyOrNull(feature)) {
                            continue;
                        }
                        String[] fValue=null;
                        // An ASCII colon is used if present, otherwise the full-width "：". Exactly
                        // two parts are required. "a:b:c" is skipped, and "a:" splits into one
                        // part because split drops trailing empties, so it is skipped too.
                        if (feature.contains(":")){
                             fValue = feature.split("\\:");
                        }else{
                            fValue=feature.split("\\：");
                        }
                        if (fValue.length != 2) {
                            continue;
                        } else {
                            String value=fValue[1];
                            String fName=fValue[0];
                            if (StringUtil.isStringEmptyOrNull(value)||StringUtil.isStringEmptyOrNull(fName)){
                                continue;
                            }else{
                                // The GCTZ items are assumed to be TZXM2018, since the result is
                                // cast without a check.
                                TZXM2018 tzxmByName = (TZXM2018) sysGCTZ.getTZXMByName(fName);
                                if (tzxmByName==null) {
                                    continue;
                                }
                                // synTMs spans all listings, so a feature item takes the value
                                // from the first listing that names it; later values are ignored.
                                if (synTMs.contains(tzxmByName)){
                                    continue;
                                }else{
                                    String widgetType = tzxmByName
                                            .getWidgetType();
                                    // 选项类特征只接受已有选项中的值
                                    if (!StringUtil.isStringEmptyOrNull(widgetType) && widgetType.contains("OPTION")){
                                        List<OptionItem> optionItems=tzxmByName.getOptionItems();
                                        if (CollectionUtil.isEmpty(optionItems)){
                                            continue;
                                        }else{
                                            // Option names must match the value exactly; there is
                                            // no trimming or case folding.
                                            List<String> optiNames=CollectionUtil.getFieldList(optionItems, "name", String.class);
                                            if (!optiNames.contains(value)){
                                                continue;
                                            }
                                        }
                                    }
                                    tzxmByName.setTznr(value);
                                    // Digit-type items also get the value as their expression, so
                                    // the number is used in calculations as well as shown.
                                    TZXMtype editType=YJBAHelper.getEditType(tzxmByName.getWidgetType());
                                    if (editType==TZXMtype.DIGIT){
                                        tzxmByName.setExpr(value);
                                    }
                                    synTMs.add(tzxmByName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	// 去掉特征前面的编号前缀
	private static List<String> getFeatureContent(List<String> features) {
			// The pattern is rebuilt on each call from the current style values.
			String pattern=initPattern();
			List<String> newFeatures=new ArrayList<>();
			for (String feature : features) {
				// The ^ anchor removes only a leading prefix, together with any ASCII or
				// full-width spaces before it, and trim then drops surrounding whitespace.
				String newFeature=feature.replaceAll(pattern, "").trim();
				newFeatures.add(newFeature);
			}
			return newFeatures;
	}

	private static String initPattern(){
		StringBuilder sb=new StringBuilder();
		sb.append("^[ 　]*(");
		for (BatchSetFeatureNumberCommand.ListingFeatureCodeStyle styleFeature : BatchSetFeatureNumberCommand.ListingFeatureCodeStyle.values()) {
			if (BatchSetFeatureNumberCommand.ListingFeatureCodeStyle.STYLENONE==styleFeature){
				continue;
			}else{
				String style=styleFeature.getStyleStr();
				String part = style.replace("%d", "[1-9]\\d*");
				part=part.replace(".","\\.").replace("(","\\(").replace(")","\\)");
				sb.append(part).append("|");
			}
		}
		// Drops the trailing "|" left after the last alternative.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return  sb.toString();
	}
}
