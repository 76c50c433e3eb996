/*
 * Turns a listing's multi-line feature text into a feature table merged with the listing's
 * existing features, and turns a table back into numbered lines. The text is split on CRLF, and
 * any leading numbering in one of the code styles is stripped. Each line is then parsed as name
 * and value into a user feature. Old system features are merged in at the front, and old user
 * features missing from the text are appended as not contained. getFeatureWithNumber numbers only
 * the contained features with the project's code style. Both constructors read the active project
 * through ProjectHelperManager.
 */
package com.drametia.atom.shell.command.util;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureNumberCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ListingFeatureTableGenerateUtil {
    private String strFeature;
    private Listing listing;
    /**
     * The numbering regex; initPattern must fill it before setFeatureNumber uses it.
     */
    private String pattern;
    private String codeStyle;

    public ListingFeatureTableGenerateUtil(Listing listing, String strFeature) {
        this.listing = listing;
        this.strFeature = strFeature;
        iniCodeStyle();
    }

    public ListingFeatureTableGenerateUtil() {
        iniCodeStyle();
    }

    private void iniCodeStyle() {
        // An empty or null parameter falls back to "%d.", which formats index 1 as "1.".
        codeStyle = getProject().getProjectParam().getStringParam("LISTING_FEATURE_CODE_TYLE");
        if (StringUtil.isStringEmptyOrNull(codeStyle)) {
            codeStyle = "%d.";
        }
    }

    public List<ListingFeature> getListingFeatureTableByListing(Listing listing) {
        this.listing = listing;
        this.strFeature = listing.getFeature();

        return getListingFeatureTable();
    }

    public List<ListingFeature> getListingFeatureTable() {
        List<ListingFeature> lstFeature = new ArrayList<>();
        List<String> nameList = new ArrayList<>();

        /*特征内容转换为表*/
        if (!("").equals(strFeature)) {
            initPattern();
            String[] featureArray = strFeature.split("\r\n");
            List<String> newFeature = setFeatureNumber(featureArray, "");
            addNewFeature(lstFeature, nameList, newFeature);
        }

        /*新增或更新：从原表中新增或更新*/
        List<ListingFeature> oldListingFeature = listing.getFeatureList();
        if (CollectionUtil.isEmpty(oldListingFeature)) {
            return lstFeature;
        }
        // The system merge must run first: it inserts at the front and relies on the new entries
        // still lying at nameList positions plus its own insert count, while the user merge only
        // appends.
        updateSystemFeature(lstFeature, nameList, oldListingFeature);
        updateUserFeature(lstFeature, nameList, oldListingFeature);

        return lstFeature;
    }

    private void addNewFeature(List<ListingFeature> lstFeature, List<String> nameList, List<String> newFeature) {
        /*重新构造一个特征表*/
        for (String str : newFeature) {
            // For example, "Size:10mm" gives name "Size" and value "10mm". A line without ":"
            // gives indexOf -1, so the name is "" and the value is the whole line.
            int intvalue = str.indexOf(":");
            String name = "";
            if (intvalue >= 0) {
                name = str.substring(0, intvalue);
            }
            String value = str.substring(intvalue + 1, str.length());
            ListingFeature featureitem = new ListingFeature();
            featureitem.setName(name);
            featureitem.setValue(value);
            // Every parsed line starts as a contained user feature; updateSystemFeature may copy a
            // system flag and code onto it.
            featureitem.setUser(true);
            featureitem.setContain(true);
            lstFeature.add(featureitem);
            nameList.add(name);
        }
    }

    private void updateUserFeature(List<ListingFeature> lstFeature, List<String> nameList,
                                   List<ListingFeature> oldListingFeature) {
        for (ListingFeature item : oldListingFeature) {
            if (!item.isUser()) {
                continue;
            }

            String featureName = item.getName();
            int i = nameList.indexOf(featureName);
            // A user feature whose name is no longer in the text is kept at the end but marked not
            // contained, so numbering skips it.
            if (i < 0) {
                item.setContain(false);
                lstFeature.add(item);
                continue;
            }
            /*名称为空时，按特征值判断新表中是否已存在*/
            if (StringUtil.isStringEmptyOrNull(featureName)) {
                String featureVale = item.getValue();

                Boolean isExists = false;
                for (ListingFeature newList : lstFeature) {
                    if (StringUtil.isStringEmptyOrNull(newList.getName())) {
                        if (featureVale.equals(newList.getValue())) {
                            isExists = true;
                            break;
                        }
                    }
                }
                if (!isExists) {
                    item.setContain(false);
                    lstFeature.add(item);
                }
            }
        }
    }

    private void updateSystemFeature(List<ListingFeature> lstFeature, List<String> nameList,
                                     List<ListingFeature> oldListingFeature) {
        // j counts the system features inserted at the front. Each insert shifts the new entries
        // by one, so nameList position i sits at i + j. Example: nameList ["A","B"], then old
        // system features X (absent) and B: X goes to index 0 and j becomes 1, and B matches i =
        // 1, which updates index 2, the "B" entry.
        int j = 0;
        for (ListingFeature item : oldListingFeature) {
            /*修改标识不为用户的*/
            if (item.isUser()) {
                continue;
            }

            String systemFeatureName = item.getName();
            int i = nameList.indexOf(systemFeatureName);
            if (i < 0) {
                item.setContain(false);
                lstFeature.add(j, item);
                j++;
                continue;
            }
            // indexOf finds the first match, so with duplicate names only the first new entry
            // takes the system flag and code.
            lstFeature.get(i + j).setUser(item.isUser());
            lstFeature.get(i + j).setCode(item.getCode());
        }
    }

    private void initPattern() {
        StringBuilder sb = new StringBuilder();
        // Anchors at line start and allows half-width or full-width spaces before one of the
        // styles' numberings.
        sb.append("^[ 　]*(");
        for (BatchSetFeatureNumberCommand.ListingFeatureCodeStyle styleFeature : BatchSetFeatureNumberCommand.ListingFeatureCodeStyle.values()) {
            if (BatchSetFeatureNumberCommand.ListingFeatureCodeStyle.STYLENONE != styleFeature) {
                String style = styleFeature.getStyleStr();
                // %d becomes a number without a leading zero, and ".", "(" and ")" are escaped; a
                // style "%d." yields [1-9]\d*\. so "  1.Size:10" becomes "Size:10".
                String part = style.replace("%d", "[1-9]\\d*");
                part = part.replace(".", "\\.").replace("(", "\\(").replace(")", "\\)");
                sb.append(part).append("|");
            }
        }
        // Drops the trailing "|" left by the loop.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        this.pattern = sb.toString();
    }

    /**
     * 去除特征描述行首的序号
     *
     * @param featureArray 特征集合
     * @param format       编号格式
     * @return 去除序号后的特征集合
     */
    private List<String> setFeatureNumber(String[] featureArray, String format) {
        List<String> newFeature = new ArrayList<>(featureArray.length);

        if (featureArray == null || featureArray.length < 1) {
            return newFeature;
        }

        for (String feature : featureArray) {
            feature = feature.replaceAll(pattern, "").trim();
            newFeature.add(feature);
        }
        return newFeature;
    }

    /**
     * 生成完整的特征编号
     *
     * @param listingFeature 特征表
     * @return 带编号的特征内容
     */
    public List<String> getFeatureWithNumber(List<ListingFeature> listingFeature) {
        List<String> newFeature = new ArrayList<>();

        // Null or empty input returns null rather than an empty list.
        if (CollectionUtil.isEmpty(listingFeature)) {
            return null;
        }

        // sno rises only for contained features, so numbering has no gaps: contained, skipped,
        // contained gives 1 and 2.
        int sno = 0;
        for (int index = 0; index < listingFeature.size(); index++) {
            ListingFeature feature = listingFeature.get(index);
            if (!feature.isContain()) {
                continue;
            }
            StringBuffer stringBuffer = new StringBuffer();
            sno++;
            stringBuffer = fillSingleFeatureContent(feature, sno, codeStyle);

            if (!stringBuffer.toString().equals("\r\n")) {
                newFeature.add(stringBuffer.toString());
            }
        }
        return newFeature;
    }

    /**
     * 对特征进行编号格式化
     *
     * @param item   特征单行内容
     * @param index  序号
     * @param format 编号格式
     * @return 返回特征项
     */
    public StringBuffer fillSingleFeatureContent(ListingFeature item, int index, String format) {
        StringBuffer stringBuffer = new StringBuffer();
        // With "%d.", index 3, name "Size" and value "10mm" this gives "3.Size:10mm". An empty
        // name gives "3.10mm" with no colon.
        stringBuffer.append(String.format(format, index));
        stringBuffer.append((StringUtil.isStringEmptyOrNull(item.getName())) ? "" : item.getName());

        if (!StringUtil.isStringEmptyOrNull(item.getName())) {
            stringBuffer.append(":");
        }
        stringBuffer.append((StringUtil.isStringEmptyOrNull(item.getValue())) ? "" : item.getValue());

        return stringBuffer;
    }

    public Project getProject() {
        return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
    }
}
