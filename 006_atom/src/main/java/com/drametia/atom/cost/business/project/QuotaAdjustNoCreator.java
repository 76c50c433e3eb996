/*
 * Issues adjustment numbers separately for each key, made by joining a quota definition with a
 * code. Each key owns its own MaxNumberCreator, created with the flag true, and keys are compared
 * ignoring case. The public methods fetch, recycle, register or test numbers for the matching key.
 * Entries are found by a linear scan of a list and are created lazily.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.cost.business.util.MaxNumberCreator;

import java.util.ArrayList;
import java.util.List;

public class QuotaAdjustNoCreator {

  private static class QuotaAdjustNo {
    private String quotaDefAndCode;
    private MaxNumberCreator maxNumber;

    public QuotaAdjustNo(String qDefAndCode) {
      this.quotaDefAndCode = qDefAndCode;
      this.maxNumber = new MaxNumberCreator(true);
    }

    public int getNextNumber() {
      return this.maxNumber.getNextNumber();
    }

    public String getQuotaDefAndCode() {
      return this.quotaDefAndCode;
    }

    public void recyleNo(int no) {
      this.maxNumber.recycleNumber(no);
    }

    public void registerDupeNo(int no) {
      this.maxNumber.registerNumber(no);
    }

    public int getNumberInUsed(int no) {
      return this.maxNumber.numberInUsed(no);
    }
  }


  private List<QuotaAdjustNo> quotaAdjustNoContainer = new ArrayList<QuotaAdjustNo>();

  public int getQuotaAdjustNo(String qDef, String code) {
    // Example: qDef "A" and code "01" give key "A01"; a null qDef gives just "01"; both null or an
    // empty result returns 0.
    String qDefAndCode = qDef == null ? code : qDef + code;
    if (qDefAndCode == null || "".equals(qDefAndCode))
      return 0;
    // Keys match case-insensitively, so "a01" and "A01" share one number sequence.
    for (QuotaAdjustNo qAdjNo : quotaAdjustNoContainer) {
      if (qAdjNo.getQuotaDefAndCode().equalsIgnoreCase(qDefAndCode))
        return qAdjNo.getNextNumber();
    }
    // The first request for a new key creates its counter and returns that counter's first number.
    QuotaAdjustNo qAdjNo = new QuotaAdjustNo(qDefAndCode);
    quotaAdjustNoContainer.add(qAdjNo);
    return qAdjNo.getNextNumber();
  }

  public void recyleQuotaAdjustNo(String qDef, String code, int no) {
    String qDefAndCode = qDef == null ? code : qDef + code;
    if (qDefAndCode == null || "".equals(qDefAndCode))
      return;
    // Recycling for a key that has never been seen does nothing.
    for (QuotaAdjustNo qAdjNo : quotaAdjustNoContainer) {
      if (qAdjNo.getQuotaDefAndCode().equalsIgnoreCase(qDefAndCode)) {
        qAdjNo.recyleNo(no);
        break;
      }
    }
  }

  public void registerDupeQuotaAdjustNo(String qDef, String code, int no) {
    String qDefAndCode = qDef == null ? code : qDef + code;
    if (qDefAndCode == null || "".equals(qDefAndCode))
      return;
    for (QuotaAdjustNo qAdjNo : quotaAdjustNoContainer) {
      if (qAdjNo.getQuotaDefAndCode().equalsIgnoreCase(qDefAndCode)) {
        qAdjNo.registerDupeNo(no);
        return;
      }
    }
    // Unlike recycling, registering a number for an unknown key creates the key's entry so the
    // number is reserved.
    QuotaAdjustNo qAdjNo = new QuotaAdjustNo(qDefAndCode);
    quotaAdjustNoContainer.add(qAdjNo);
    qAdjNo.registerDupeNo(no);
  }

  public int getQuotaAdjustNoInUsed(String qDef, String code, int no) {
    String qDefAndCode = qDef == null ? code : qDef + code;
    if (qDefAndCode == null || "".equals(qDefAndCode))
      return 0;
    for (QuotaAdjustNo qAdjNo : quotaAdjustNoContainer) {
      if (qAdjNo.getQuotaDefAndCode().equalsIgnoreCase(qDefAndCode)) {
        return qAdjNo.getNumberInUsed(no);
      }
    }
    // An unknown key reports 0.
    return 0;
  }

  /**
   * Affects only entries that exist now; keys created later start with the constructor's flag of
   * true.
   */
  public void setRecycle(boolean recycle) {
    if (quotaAdjustNoContainer != null) {
      for (QuotaAdjustNo no : quotaAdjustNoContainer) {
        no.maxNumber.setRecycle(recycle);
      }
    }
  }

}
