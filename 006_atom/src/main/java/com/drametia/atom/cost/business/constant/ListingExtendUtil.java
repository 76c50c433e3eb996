/*
 * Keeps two listing values, the sub-item code and the feature list, in the listing's "COST_EXTEND"
 * JSON region as well as in its ordinary fields, and decides per listing which copy holds the real
 * value and which holds a randomized one. For the sub-item code the choice comes from the parity
 * of the first three and last two digits of a nine-digit listing code. For features it comes from
 * the parity of the integer part of a quantity. Readers apply the same rule as writers, so
 * getSubCode and getListingFeatures return real values only for data written through setSubCode
 * and genListingFeatures with the same code and quantity.
 */
package com.drametia.atom.cost.business.constant;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ListingExtendUtil {
    /**
     * Separator that joins features into the single "LISTING_FT" string and splits them back; its
     * full-width characters are not regex metacharacters, so split treats it literally.
     */
    private static final String JOIN = "＊￣＊";
    private static final String SEED = "<seed>";

    /**
     * listing，获取子目编码
     */
    public static String getSubCode(Listing listing) {
        // When the listing code selects the extension, the real code is under "SUBCODE"; otherwise
        // it is the subCode field itself.
        if (isExtendProp(listing, "subCode")) {
            JSONObject extendProp = listing.getExtendProp("COST_EXTEND");
            // Reading also attaches an empty region when none exists, so this getter can modify
            // the listing.
            if (extendProp == null) {
                extendProp = new JSONObject();
                listing.setExtendProp(extendProp, "COST_EXTEND");
            }
            if (!extendProp.containsKey("SUBCODE")) {
                return null;
            }

            return extendProp.getString("SUBCODE");
        }

        return (String) ClassUtil.getFieldValue("subCode", listing);
    }

    /**
     * listing，设置子目编码
     */
    public static void setSubCode(Listing listing, String subCode) {
        // Null or empty codes leave both copies unchanged; clearing goes through clearSubCode
        // instead.
        if (StringUtil.isStringEmptyOrNull(subCode)) {
            return;
        }
        JSONObject extendProp = listing.getExtendProp("COST_EXTEND");
        if (extendProp == null) {
            extendProp = new JSONObject();
            listing.setExtendProp(extendProp, "COST_EXTEND");
        }

        // The copy not holding the real code gets a random number 0–9 left-padded with '0' to
        // three characters, e.g. 7 becomes "007".
        Random random = new Random();
        int nextInt = random.nextInt(10);
        String fakeSub = StringUtil.fillLeftString(String.valueOf(nextInt), '0', 3);
        if (isExtendProp(listing, "subCode")) {
            extendProp.put("SUBCODE", subCode);
            ClassUtil.setValue(listing, "subCode", fakeSub);
        } else {
            ClassUtil.setValue(listing, "subCode", subCode);
            extendProp.put("SUBCODE", fakeSub);
        }

    }

    /**
     * 9位清单编码：前三位为偶数且末两位为奇数，或前三位为奇数且末两位为偶数时，子目编码存放在附加属性中
     */
    private static boolean isExtendProp(Listing listing, String propName) {
        // Only "subCode" has a rule; any other name yields false.
        if (StringUtil.sameStr(propName, "subCode")) {
            String code = listing.getCode();
            // Example: "100200301" has an even prefix 100 and an odd suffix 01, so it returns
            // true; "101200301" is odd and odd, so false. A non-numeric prefix or suffix also
            // gives false.
            if (StringUtil.isStringEmptyOrNull(code) || code.length() != 9) {
                return false;
            }
            String specCode = code.substring(0, 3);
            String suffix = code.substring(code.length() - 2);
            if (NumberUtil.isInt(specCode) && NumberUtil.isInt(suffix)) {
                if (Integer.valueOf(specCode) % 2 == 0) {
                    if (Integer.valueOf(suffix) % 2 != 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (Integer.valueOf(suffix) % 2 == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 清单特征附加属性
     */
    public static List<String> getListingFeatures(Listing listing, double qty) {
        if (listing == null) {
            return new ArrayList<>();
        }

        // Without a stored "LISTING_FT" string, the listing's current features are returned as
        // they are.
        List<String> encListingFeatures = getEncListingFeatures(listing, qty);
        if (CollectionUtil.isEmpty(encListingFeatures)) {
            return listing.getCurFeatures();
        }

        List<String> result = new ArrayList<>();
        for (String encFeature : encListingFeatures) {
            try {
                result.add(encFeature);
            } catch (Exception e) {
                e.printStackTrace();
                result.add(encFeature);
            }
        }
        return result;
    }

    private static List<String> getEncListingFeatures(Listing listing, double qty) {
        //是否有附加属性
        JSONObject extendProp = listing.getExtendProp("COST_EXTEND");
        if (extendProp == null) {
            return null;
        }
        if (!extendProp.containsKey("LISTING_FT")) {
            return null;
        }
        String strFeature = extendProp.getString("LISTING_FT");
        if (StringUtil.isStringEmptyOrNull(strFeature)) {
            return null;
        }

        // String.split drops trailing empty strings, so one trailing empty feature is restored
        // when the stored text ends with the separator.
        String[] split = strFeature.split(JOIN);
        List<String> extendFeatures = CollectionUtil.asList(split);
        if (strFeature.endsWith(JOIN)) {
            extendFeatures.add("");
        }

        // Even with stored features, the extension copy wins only for an odd quantity; for an even
        // one the listing's current features are returned.
        return decideFeature(listing, qty, extendFeatures);
    }

    public static List<String> genListingFeatures(Listing listing, Double qty, List<String> newFeatures) {
        if (newFeatures == null) {
            newFeatures = new ArrayList<>();
        }
        // An odd integer part (3.7 → 3) sends the real features to the extension and returns
        // randomized ones; an even part (2.9 → 2) does the reverse. qty is unboxed here, so it
        // must not be null.
        boolean isExtend = isExtendProp(listing, qty);

        JSONObject extendProp = listing.getExtendProp("COST_EXTEND");
        if (extendProp == null) {
            extendProp = new JSONObject();
            listing.setExtendProp(extendProp, "COST_EXTEND");
        }

        if (isExtend) {
            //如果为true,将新清单特征写入附加属性，返回置乱后的特征
            List<String> encFeatures = genEncFeatures(newFeatures);
            extendProp.put("LISTING_FT", StringUtil.join(encFeatures, JOIN));
            newFeatures = randomFeatures(newFeatures);
        }
        // 如果为false,返回新清单特征，置乱后的特征写入到附加属性中
        else {
            extendProp.put("LISTING_FT", StringUtil.join(genEncFeatures(randomFeatures(newFeatures)), JOIN));
        }
        // For an even quantity getListingFeatures reads the listing's current features, so the
        // returned list is what those must hold for the real values to come back.
        return genEncFeatures(newFeatures);
    }

    /**
     * Returns a new list with the same strings in the same order.
     */
    private static List<String> genEncFeatures(List<String> newFeatures) {
        List<String> result = new ArrayList<>();
        for (String feature : newFeatures) {
            try {
                result.add(feature);
            } catch (Exception e) {
                e.printStackTrace();
                result.add(feature);
            }
        }
        return result;
    }

    private static List<String> randomFeatures(List<String> newFeatures) {
        List<String> result = new ArrayList<>();
        for (String feature : newFeatures) {
            result.add(fillRandomChar(feature));
        }
        return result;
    }

    /**
     * Replaces exactly one character at a random index with either a space or a random character,
     * keeping the length, e.g. "abc" may become "a c". Null and empty strings pass through
     * unchanged.
     */
    private static String fillRandomChar(String src) {
        if (StringUtil.isStringEmptyOrNull(src)) {
            return src;
        }
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        int pos = Math.abs(random.nextInt(src.length()));
        for (int i = 0; i < src.length(); i++) {
            if (i == pos) {
                if (random.nextBoolean()) {
                    sb.append(' ');
                } else {
                    try {
                        // The cast keeps only the low 16 bits of the random long, so any UTF-16
                        // code unit can appear.
                        sb.append((char) Math.abs(random.nextLong()));
                    } catch (Exception e) {
                    }
                }
            } else {
                sb.append(src.charAt(i));
            }
        }
        return sb.toString();
    }

    private static List<String> decideFeature(Listing listing, double qty, List<String> extendFeatures) {
        List<String> features = listing.getCurFeatures();
        if (isExtendProp(listing, qty)) {
            return extendFeatures;
        }
        return features;
    }

    private static boolean isExtendProp(Listing listing, double qty) {
        // intValue truncates toward zero, so -3.5 becomes -3, and -3 % 2 is -1, which is non-zero,
        // so negative odd values also count as odd.
        int intValue = new Double(qty).intValue();
        if (intValue % 2 != 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the item's "COST_EXTEND" region and attaches a new empty one when missing, so
     * callers can write into it directly.
     */
    private static JSONObject getRegion(BaseItem bItem) {
        JSONObject extendProp = bItem.getExtendProp("COST_EXTEND");
        if (extendProp == null) {
            extendProp = new JSONObject();
            bItem.setExtendProp(extendProp, "COST_EXTEND");
        }
        return extendProp;
    }

    public static void setListingExtendProp(Listing listing, String propName, Object value) {
        // An empty name or a null value is ignored, so this method cannot store null.
        if (StringUtil.isStringEmptyOrNull(propName) || value == null) {
            return;
        }
        JSONObject extendRegion = getRegion(listing);
        extendRegion.put(propName, value);
    }

    public static String getListingExtendProp(Listing listing, String propName) {
        if (StringUtil.isStringEmptyOrNull(propName)) {
            return null;
        }
        JSONObject extendRegion = getRegion(listing);
        if (CollectionUtil.isMapEmpty(extendRegion)) {
            return null;
        }
        return extendRegion.getString(propName);
    }

    public static void main(String[] args) {
        System.out.println('\uffff');
    }

    /**
     * Nothing changes when the listing has no region; otherwise both the field and "SUBCODE" are
     * set to null, whichever copy held the real code.
     */
    public static void clearSubCode(Listing listing) {

        JSONObject extendProp = listing.getExtendProp("COST_EXTEND");
        if (extendProp == null) {
            return;
        }
        ClassUtil.setValue(listing, "subCode", null);
        extendProp.put("SUBCODE", null);
    }
}
