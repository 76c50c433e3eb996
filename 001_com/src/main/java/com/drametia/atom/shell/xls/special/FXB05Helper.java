/*
 * Reads a classified spreadsheet into listing and quota readers on an FXB05Reader. readExcel walks
 * the rows in order, sending rows typed as listing to dealListing and rows typed as quota to
 * dealQuota. Invalid rows and rows of any other type are skipped. Both builders pull trimmed cell
 * text by column title and drop a row whose quantity does not parse as a number.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.List;

public class FXB05Helper {

    /**
     * 按行的识别类型读取清单行和定额行
     */
    public static void readExcel(FXB05Reader fxb05Reader, XlsContent content) {
        List<XlsHeader> headers = content.getHeaders();
        List<XlsRow> currentRows = content.getRows();
        // Nothing is read when either the headers or the rows are empty.
        if (CollectionUtil.isEmpty(headers) || CollectionUtil.isEmpty(currentRows)) {
            return;
        }
        // Built from the headers and used to read each cell by its column title.
        XlsProc proc = new XlsProc(headers);
        for (XlsRow row : currentRows) {
            String identityType = row.getIdentityType();
            if ("无效行".equals(identityType)) {
                continue;
            }
            if ("清单".equals(identityType)) {
                dealListing(fxb05Reader, proc, row);
            }
            if ("定额".equals(identityType)) {
                dealQuota(fxb05Reader, proc, row);
            }

        }

    }

    private static void dealListing(FXB05Reader fxb05Reader, XlsProc proc,
                                    XlsRow row) {
        String qty = proc.getTrimString(row, "清单工程量");
        if (!NumberUtil.isDouble(qty)) {
            return;
        }
        ListingReader listingReader = new ListingReader();
        listingReader.setQty(qty);
        String listingCode = proc.getTrimString(row, "清单编号");
        // Line breaks inside the cell are removed from the listing code; other spaces are kept.
        listingCode = listingCode.replaceAll("\n|\r", "");
        listingReader.setXh(proc.getTrimString(row, "序号"));
        listingReader.setCode(listingCode);
        listingReader.setName(proc.getTrimString(row, "清单名称"));
        listingReader.setCalcUnit(proc.getTrimString(row, "计量单位"));
        fxb05Reader.addListingReader(listingReader);
    }

    private static void dealQuota(FXB05Reader fxb05Reader, XlsProc proc,
                                  XlsRow row) {

        String qty = proc.getTrimString(row, "定额工程量");
        if (!NumberUtil.isDouble(qty)) {
            return;
        }

        QuotaReader quotaReader = new QuotaReader();
        quotaReader.setQty(qty);
        String quotaCode = proc.getTrimString(row, "定额编号");
        // Quota codes lose all spaces and line breaks, so "A1 - 2\n" becomes "A1-2".
        quotaCode = quotaCode.replace(" ", "").trim();
        quotaCode = quotaCode.replaceAll("\n|\r", "");
        quotaReader.setCode(quotaCode);
        quotaReader.setName(proc.getTrimString(row, "定额名称"));
        quotaReader.setCalcUnit(proc.getTrimString(row, "定额单位"));
        fxb05Reader.addQuotaReader(quotaReader);
    }
}
