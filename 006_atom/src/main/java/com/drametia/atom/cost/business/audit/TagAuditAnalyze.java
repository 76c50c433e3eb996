/*
 * Groups a project's listings by the tag on their audit. analyze clears earlier results, then
 * handles each listing with a BaseAudit and a non-empty tag. It looks the tag up in the project's
 * AuditTagManager, adding it there if missing, records it once in auditTags, and accumulates the
 * listing and its total difference in an AuditTagAnalyzeResult keyed by the tag text. Finally it
 * registers itself on the project's AuditAnalizer.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagAuditAnalyze {
    private List<AuditTag> auditTags = new ArrayList<>();

    /**
     * Keyed by the raw tag string, with one result per tag collecting every listing that carries
     * it.
     */
    private Map<String, AuditTagAnalyzeResult> aTagListingMap = new HashMap<>();

    public TagAuditAnalyze() {
    }


    public void analyze(Project project) {
        // Cleared before the early return, so a null or non-auditing project leaves both
        // collections empty and the analizer is not updated.
        auditTags.clear();
        aTagListingMap.clear();
        if (project == null || !project.isInAuditing()) {
            return;
        }
        AuditAnalizer auditAnalizer = project.getAuditAnalizer();
        AuditTagManager tagMgr = auditAnalizer.getTagMgr();
        collectionTagListings(project, tagMgr);
        auditAnalizer.setTagAuditAnalyze(this);
    }

    private void collectionTagListings(Project project, AuditTagManager tagMgr) {
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) return;
        for (Listing listing : listings) {
            IAudit audit = listing.getAudit();
            if (!(audit instanceof BaseAudit)) {
                continue;
            }
            BaseAudit bAudit = ((BaseAudit) audit);
            String tag = bAudit.getTag();
            if (StringUtil.isStringEmptyOrNull(tag)) {
                continue;
            }
            AuditTag aTag = tagMgr.find(tag);
            if (aTag == null) {
                // addTag returns the index of the new tag, which is used to fetch it from the
                // manager's list.
                int addTag = tagMgr.addTag(tag, "");
                aTag = tagMgr.getAuditTags().get(addTag);
            }
            // Keeps each tag once even when several listings share it.
            if (!auditTags.contains(aTag)) {
                auditTags.add(aTag);
            }
            AuditTagAnalyzeResult analyzeResult = aTagListingMap.get(tag);
            if (analyzeResult == null) {
                analyzeResult = new AuditTagAnalyzeResult();
                aTagListingMap.put(tag, analyzeResult);
            }
            analyzeResult.setaTag(aTag);
            analyzeResult.addListing(listing);
            // Differences add up per tag; for example, listings with diffs of 200 and -50 give
            // 150.
            analyzeResult.addTotalDiff(bAudit.getTotalDiff(listing));
        }
    }


    public List<AuditTag> getAuditTags() {
        return auditTags;
    }

    public void setAuditTags(List<AuditTag> auditTags) {
        this.auditTags = auditTags;
    }

    public Map<String, AuditTagAnalyzeResult> getaTagListingMap() {
        return aTagListingMap;
    }

    public void setaTagListingMap(Map<String, AuditTagAnalyzeResult> aTagListingMap) {
        this.aTagListingMap = aTagListingMap;
    }
}
