/*
 * Builds display strings from a project's data: the period files in use, the latest policy file
 * names, the quota remarks and a survey item's value. Each helper collects values into a list and
 * joins them with the caller's separator.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ProjectSurveyHelper {

  public static String getUseMonFiles(Project proj, String joinChar) {
    List<String> monList = proj.getMonList();
    List<String> jxtbList = proj.getJxtbList();
    List<String> result = new ArrayList<String>();
    // Either list may be null or empty and is then skipped; entries from monList always come
    // before those from jxtbList.
    if (!CollectionUtil.isEmpty(monList)) {
      result.addAll(monList);
    }

    if (!CollectionUtil.isEmpty(jxtbList)) {
      result.addAll(jxtbList);
    }

    return StringUtil.join(result, joinChar);
  }

  public static String getPolicyNames(Project proj, String joinChar) {
    List<String> sb = new ArrayList<String>();
    List<PolicyFile> lastPolicyFiles = proj.getExecutor().getLastPolicyFiles();
    // With no policy files the result is an empty string rather than a joined empty list.
    if (CollectionUtil.isEmpty(lastPolicyFiles)) {
      return "";
    }

    // Names keep the order in which the executor returns the files.
    for (PolicyFile policyFile : lastPolicyFiles) {
      sb.add(policyFile.getName());
    }

    return StringUtil.join(sb, joinChar);
  }

  public static String getQuotaRemarks(Project proj, String joinChar) {


    List<String> sb = QuotaDefSingleton.getUseQuotaRemark(proj);
    if (CollectionUtil.isEmpty(sb)) {
      return "";
    }
    return StringUtil.join(sb, joinChar);
  }

  public static String getPreiodName(Project proj, String tempStr) {
    SurveyItem surItem = proj.getSurvey().getItemByName(tempStr);
    // When no survey item has that name, the result is an empty string instead of null.
    if (surItem != null)
      return surItem.getValue();
    return "";
  }
}
