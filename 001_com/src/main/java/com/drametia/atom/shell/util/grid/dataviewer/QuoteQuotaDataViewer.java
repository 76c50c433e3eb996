/*
 * Grid data viewer for QuotasOfSameListing rows, each pairing a quota with the quantity used for
 * it in a listing. The user adjusts that quantity either directly or through a coefficient
 * expression. Entering a quantity clears the coefficient; entering a coefficient recomputes the
 * quantity from it. The base quantity is the listing's original quantity when the row uses it,
 * else the quota's own, and results are rounded to the project's Qty precision.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class QuoteQuotaDataViewer extends EasyDataViewer {

    @Override
    public Object getFieldValue(Object obj, String fieldName) {

        QuotasOfSameListing qsl = (QuotasOfSameListing) obj;
        Quota quota = qsl.getQuota();

        if ("code".equalsIgnoreCase(fieldName)) {

            String strCode = quota.getDispCode();
            // A system quota's code is shown only up to its first L.
            if (QuotaAdjustDealer.isSysQuota(quota)) {

                int index = strCode.indexOf("L");
                return index >= 0 ? strCode.substring(0, index) : strCode;
            } else {

                return quota.getDispCode();
            }
        } else if ("oldQty".equalsIgnoreCase(fieldName)) {
            // Shows the listing's original quantity when the row is based on it, otherwise the
            // quota's quantity.
            if (qsl.isListingQty()) {
                return qsl.getOrgListingQty();
            }

            return quota.getQty();
        } else if ("adjQty".equalsIgnoreCase(fieldName)) {

            // The result quantity is parsed as a Double, then formatted with the default decimal
            // rule.
            String qty = StringUtil.formatDecimalByDef(Double.valueOf(qsl.getResultQty()));

            return qty;
        } else if ("calcUnit".equalsIgnoreCase(fieldName)) {
            return quota.getCalcUnit();
        } else if ("name".equalsIgnoreCase(fieldName)) {

            // The first character of the tag ID, when there is one, is prefixed to the display
            // name.
            StringBuilder sb = new StringBuilder();
            String tagID = quota.getTagID();
            if (tagID != null) {
                sb.append(tagID.charAt(0));
            }
            sb.append(quota.getDisplayName());

            return sb.toString();
        } else if ("coef".equalsIgnoreCase(fieldName)) {

            return qsl.getCoef();
        } else if ("price".equalsIgnoreCase(fieldName)) {
            return quota.getPrice();
        }

        return super.getFieldValue(obj, fieldName);
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {

        QuotasOfSameListing qsl = (QuotasOfSameListing) obj;
        Quota quota = qsl.getQuota();

        if (quota == null) {
            return RefreshType.NONE;
        }

        // Non-numeric input, or a value equal to the current result, changes nothing. Otherwise
        // the value is rounded to the Qty precision, and the coefficient and its expression are
        // cleared so the row holds a directly entered quantity.
        if ("adjQty".equalsIgnoreCase(fieldName)) {

            String str = String.valueOf(element);
            if (!NumberUtil.isDouble(str)) {
                return RefreshType.NONE;
            }
            double value = Double.valueOf(str);
            double qty = Double.valueOf(qsl.getResultQty());

            if (NumberUtil.sameDouble(value, qty)) {
                return RefreshType.NONE;
            }

            String formValue = FormatUtil.formatDecimal(value, this.getPrecision(quota));
            qsl.setAdjQty(Double.valueOf(formValue));
            qsl.setCoef(null);

            // 清理coefExpr
            qsl.setExpCoef("");

            return RefreshType.TABLE;
        } else if ("coef".equals(fieldName)) {

            // A blank entry is ignored. The expression is stored first because getAdjQtyByCoef
            // reads the coefficient through getCoef.
            String str = String.valueOf(element);
            if (StringUtil.isStringEmptyOrNull(str))
                return RefreshType.NONE;

            qsl.setExpCoef(str);

            Double adjQty = this.getAdjQtyByCoef(qsl, quota);
            qsl.setAdjQty(adjQty);

            return RefreshType.TABLE;
        }

        return super.setFieldValue(obj, fieldName, element);
    }

    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {

        QuotasOfSameListing qsl = (QuotasOfSameListing) obj;

        if ("coef".equals(fieldName)) {

            return qsl.getCoefExprStr();
        }

        return super.getFieldEditValue(obj, fieldName);
    }

    private Double getCoefByAdjQty(QuotasOfSameListing qsl, Quota quota) {

        if (quota.getQty() <= 0) {
            return 0D;
        }

        double coef = (Double.valueOf(qsl.getResultQty()) / quota.getQty());
        String formValue = FormatUtil.formatDecimal(coef, 2);

        return Double.valueOf(formValue);
    }

    /**
     * With no coefficient, the base quantity is returned unrounded. Otherwise base times
     * coefficient is rounded, e.g. base 10 and coefficient 1.5 at precision 2 give 15.00, returned
     * as 15.0.
     */
    private Double getAdjQtyByCoef(QuotasOfSameListing qsl, Quota quota) {

        if (qsl.getCoef() == null) {

            if (qsl.isListingQty()) {
                return qsl.getOrgListingQty();
            }

            return quota.getQty();
        }
        Double qty = null;

        if (qsl.isListingQty()) {
            qty = qsl.getOrgListingQty() * qsl.getCoef();

        } else {
            qty = quota.getQty() * qsl.getCoef();
        }
        int qtyDec = this.getPrecision(quota);
        String formValue = FormatUtil.formatDecimal(qty, qtyDec);

        return Double.valueOf(formValue);
    }

    /**
     * Uses the project the quota belongs to; a quota without a Project root falls back to the
     * active project.
     */
    private int getPrecision(Quota quota) {

        IBaseItem root = quota.getRoot();
        if (root instanceof Project) {

            Project project = (Project) root;
            return project.getProjectParam().getPrecision(quota, "Qty");
        }

      	Project project = ProjectHelperManager.getInstance().getActiveProject();
       	int dec = project.getProjectParam().getPrecision(quota, "Qty");

        return dec;
    }
}
