/*
 * Finds the component content record for a specification and component group code, and asks the
 * user to pick one when the content service returns several. A map preset through
 * setGJContentMaterial is checked first and is dropped after its first hit, so preset choices
 * serve only one lookup. Choices made in the dialog are stored per group code in curSelGJMateMap.
 * Each queried lookup clears that map first, and getCurrentSelectGJContent exposes it.
 * getFirstGJContentDataModel runs the same query but skips the dialog, the preset map and the
 * stored choices.
 */
package com.drametia.atom.shell.quota.gj;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IGjService;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GJServiceImpl implements IGjService {

    private Map<String, GJContentDataModel> curSelGJMateMap;// 含构件的场景，缓存选择的构件材料物料

    private Map<String, GJContentDataModel> hasSelGJMateMap; // 已经选择过构件的数据

    /**
     * When true, the three-argument lookup takes the first record instead of opening the dialog
     * once name matching fails. It is set through setUseFirstGJ.
     */
    private boolean                  useFirstGJ = false;

    public GJServiceImpl() {
        curSelGJMateMap = new HashMap<>();
    }

    public GJContentDataModel getGJContentDataModel(String spec, String gjGrpCode) {

        if (hasSelGJMateMap != null && hasSelGJMateMap.containsKey(gjGrpCode)) { // 已经选择过，直接取
            GJContentDataModel gjContentDataModel = hasSelGJMateMap.get(gjGrpCode);
            // The whole preset map is discarded after one hit. Any later group code goes to the
            // content service, even if the preset map held an entry for it.
            hasSelGJMateMap = null;
            return gjContentDataModel;
        }

        // The map is cleared before the query, so afterwards it holds at most the one choice made
        // here. It is empty when the result was unique or empty.
        curSelGJMateMap.clear();

        IContentService contentService = ServiceFactory.createService(IContentService.class);

        List<GJContentDataModel> gjContents = contentService.queryGJContents(spec, gjGrpCode);
        if (CollectionUtil.isEmpty(gjContents)) {
            return null;
        }
        if (gjContents.size() == 1) {
            // A single match is returned without the dialog and is not stored in curSelGJMateMap.
            return gjContents.get(0);
        } else {
            SelectGJContentDialog dialog = new SelectGJContentDialog(ShellUtils.getActiveShell(), gjContents);
            dialog.open();
            GJContentDataModel selGJContentDataModel = dialog.getSelGJContentDataModel();
            // The dialog result stays null unless its OK action ran. A null result goes back to
            // the caller and is not stored.
            if (selGJContentDataModel != null) {
                this.curSelGJMateMap.put(gjGrpCode, selGJContentDataModel);
            }
            return selGJContentDataModel;
        }
    }

    public GJContentDataModel getGJContentDataModel(String spec, String gjGrpCode, String listingName) {

        if (hasSelGJMateMap != null && hasSelGJMateMap.containsKey(gjGrpCode)) { // 已经选择过，直接取
            GJContentDataModel gjContentDataModel = hasSelGJMateMap.get(gjGrpCode);
            hasSelGJMateMap = null;
            return gjContentDataModel;
        }

        curSelGJMateMap.clear();

        IContentService contentService = ServiceFactory.createService(IContentService.class);

        List<GJContentDataModel> gjContents = contentService.queryGJContents(spec, gjGrpCode);
        if (CollectionUtil.isEmpty(gjContents)) {
            return null;
        }
        if (gjContents.size() == 1) {
            return gjContents.get(0);
        } else {
            // 按清单名称匹配构件
            if (!StringUtil.isStringEmptyOrNull(listingName)) {
                for (GJContentDataModel gjContentDataModel : gjContents) {
                    String name = gjContentDataModel.getName();
                    // The first record whose name equals the listing name wins. This check runs
                    // before useFirstGJ and before the dialog.
                    if (StringUtil.sameStr(listingName, name)) {
                        return gjContentDataModel;
                    }
                }
            }

            if (useFirstGJ ) {
                return gjContents.get(0);
            }
            
            SelectGJContentDialog dialog = new SelectGJContentDialog(ShellUtils.getActiveShell(), gjContents);
            dialog.open();
            GJContentDataModel selGJContentDataModel = dialog.getSelGJContentDataModel();
            if (selGJContentDataModel == null) {
                // Unlike the two-argument lookup, this one falls back to the first record when the
                // dialog gives no choice, rather than returning null.
                selGJContentDataModel = gjContents.get(0);
            }
            if (selGJContentDataModel != null) {
                this.curSelGJMateMap.put(gjGrpCode, selGJContentDataModel);
            }
            return selGJContentDataModel;

        }
    }

    @Override
    public Map<String, GJContentDataModel> getCurrentSelectGJContent() {

        // Returns the live map, not a copy, so its contents change with the next queried lookup.
        return curSelGJMateMap;
    }

    @Override
    public void setGJContentMaterial(Map<String, GJContentDataModel> contMap) {

        // The map is held by reference and is used up by the next lookup that hits one of its
        // group codes.
        this.hasSelGJMateMap = contMap;

    }

    /**
     * Uses the same query and name matching as the three-argument lookup. It ignores useFirstGJ
     * and the preset map, never opens the dialog and leaves curSelGJMateMap untouched.
     */
    @Override
    public GJContentDataModel getFirstGJContentDataModel(String spec, String gjGrpCode, String listingName) {
        IContentService contentService = ServiceFactory.createService(IContentService.class);

        List<GJContentDataModel> gjContents = contentService.queryGJContents(spec, gjGrpCode);
        if (CollectionUtil.isEmpty(gjContents)) {
            return null;
        }
        if (gjContents.size() == 1) {
            return gjContents.get(0);
        } else {
            // 按清单名称匹配构件，未匹配到则取第一个
            if (!StringUtil.isStringEmptyOrNull(listingName)) {
                for (GJContentDataModel gjContentDataModel : gjContents) {
                    String name = gjContentDataModel.getName();
                    if (StringUtil.sameStr(listingName, name)) {
                        return gjContentDataModel;
                    }
                }
            }

            return gjContents.get(0);
        }

    }

    public void setUseFirstGJ(boolean useFirstGJ) {
        this.useFirstGJ = useFirstGJ;
    }

}
