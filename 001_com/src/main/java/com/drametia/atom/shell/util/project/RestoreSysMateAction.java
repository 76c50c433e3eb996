/*
 * Replaces the codes of the given materials with codes looked up through the material service,
 * then carries each change through the project. run checks the project and its material list. Each
 * material in turn gets a new code and sub-code and is moved to its new place in the list. The old
 * code is then replaced in the contents, quota mementos and adjustment expressions that observe
 * the material, either directly or through another material whose content uses it. The list is
 * sorted once, after every material has been processed.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.action.Action;

public class RestoreSysMateAction extends Action {

    private Project project;
    /**
     * Materials to process, in order; each one's current position in the project list is found by
     * its code and sub-code.
     */
    private List<Material> mates;
    private IMaterialService materialService;

    public RestoreSysMateAction(Project project, List<Material> mates) {
        this.project = project;
        this.mates = mates;
        // Resolved once per action and used by searchNewCode for every material.
        materialService = ServiceFactory.createService(IMaterialService.class);
    }

    @Override
    public void run() {
        // Nothing happens if there is no project, if the material list is null or empty, or if the
        // project's material list has no children.
        if (project == null || CollectionUtil.isEmpty(mates)) {
            return;
        }

        MaterialList list = project.getMaterialList();
        if (list == null || !list.hasChildren()) {
            return;
        }
        handleMaterialList(list);

    }

    private void handleMaterialList(MaterialList list) {
        for (Material mate : mates) {
            handleMaterialCode(list, mate);
        }

        // Sorting runs only after all moves, so each material's index arithmetic works on the list
        // as the previous material left it.
        list.sort();
    }

    private void handleMaterialCode(MaterialList list, Material material) {
        // The old full code is read before setCode changes it; the adjustment expressions are
        // later searched for this value.
        String origFullCode = getFullCode(material);
        String origCode = material.getCode();
        String origSubCode = material.getSubCode();

        MateDest dest = MateDestUtil.getMateDestFrom(project);
        // The project's destination setting is passed to the service lookup together with the
        // material's mate code.
        String newCode = searchNewCode(material.getMateCode(), dest);
        // A material with no looked-up code, or whose looked-up code equals its current code, is
        // left untouched.
        if (newCode == null || StringUtil.sameStr(origCode, newCode)) {
            return;
        }

        // curIndex must be taken before the code changes, while the material can still be found by
        // its old code and sub-code.
        int curIndex = list.getMatchCodeIndex(material.getCode(), material.getSubCode());
        // The generated sub-code is the one the moved material will carry under the new code.
        String subCode = list.genSubCode(newCode);
        // target position for the new code, shifted back when the material moves down the list
        int index = list.getMatchCodeIndex(newCode, subCode);
        if (index > -1) {
            index++;
        } else {
            // A negative result is decoded as -(insertion point) - 1, so -4 gives 3; a hit at 5
            // gives 6, the slot after the match.
            index = -index - 1;
        }

        if (index > curIndex) {
            // Example: curIndex 1 and a computed slot 6 give a final index of 5; a slot at or
            // before curIndex is kept as is.
            index--;
        }
        material.setCode(newCode);
        material.setSubCode(subCode);
        list.move(curIndex, index);

        // The first tuple is the old code and sub-code, used to find mementos; the second holds
        // the old and new full codes, used to rewrite expressions.
        handleQuotaNContent(material, Tuple.of(origCode, origSubCode), Tuple.of(origFullCode, getFullCode(material)));
    }

    /**
     * @param material
     * @param codeTuple 原始编码和子编码Tuple
     * @param dispCodeTuple 原始完整编码与新完整编码显示Tuple
     */
    private void handleQuotaNContent(Material material, Tuple<String, String> codeTuple, Tuple<String, String> dispCodeTuple) {
        // The observers are copied and their count fixed first, so the loop runs over the
        // observers present at the start, whatever the handlers do to the material's own list.
        int size = material.getObserverList().size();
        List<IMessage> obList = new ArrayList<>(size);
        obList.addAll(material.getObserverList());
        for (int i = 0; i < size; i++) {
            IMessage ob = obList.get(i);
            // There are three cases. A content under a quota takes the new code and its quota is
            // updated. A content under another material sends the update through that material's
            // quotas. A quota observing the material directly gets its mementos and adjustments
            // updated.
            if (ob instanceof Content) {
                Content obCont = (Content) ob;
                if (obCont.getOwner() instanceof Quota) {
                    handleContent(material, obCont);
                    Quota quota = (Quota) obCont.getOwner();
                    updateRelaAdjust(quota, material, codeTuple, dispCodeTuple);
                } else if (obCont.getOwner() instanceof Material) {
                    changeBCPMate(obCont, material, codeTuple, dispCodeTuple);
                }
            } else if (ob instanceof Quota) {
                Quota quota = (Quota) ob;
                updateRelaAdjust(quota, material, codeTuple, dispCodeTuple);
            }
        }
    }

    /**
     * Every content of the owner material that belongs to a quota takes the moved material's code
     * and sub-code; each such quota then gets its mementos and adjustments updated.
     */
    private void changeBCPMate(Content obCont, Material material, Tuple<String, String> codeTuple, Tuple<String, String> dispCodeTuple) {
        Material ownerMate = (Material) obCont.getOwner();
        List<IMessage> ownerMateObList = ownerMate.getObserverList();
        if (ownerMateObList.isEmpty()) {
            return;
        }

        List<Quota> qList = new ArrayList<>();
        for (IMessage ownerMateOb : ownerMateObList) {
            if (ownerMateOb instanceof Content && (((Content) ownerMateOb).getOwner() instanceof Quota)) {
                Content content = (Content) ownerMateOb;
                handleContent(material, content);
                Quota owner = (Quota) content.getOwner();
                qList.add(owner);
            }
        }
        // All contents are updated before any quota is touched.
        if (!qList.isEmpty()) {
            for (Quota quota : qList) {
                updateRelaAdjust(quota, material, codeTuple, dispCodeTuple);
            }
        }
    }

    private void handleContent(Material material, Content content) {
        // Copies the material's code and sub-code onto the content, so the material must already
        // hold its new values.
        content.setCode(material.getCode());
        content.setSubCode(material.getSubCode());
    }

    private void updateRelaAdjust(Quota quota, Material material, Tuple<String, String> codeTuple, Tuple<String, String> dispCodeTuple) {
        // A quota's mementos are updated before its adjustments.
        handleMemento(quota, material, codeTuple);

        handleQuotaAdjust(quota, material, codeTuple, dispCodeTuple);
    }

    private void handleQuotaAdjust(Quota quota, Material material, Tuple<String, String> codeTuple, Tuple<String, String> dispCodeTuple) {
        MaterialList mateList = project.getMaterialList();

        if (quota.getQuotaAdjustList().size() > 0) {
            // The adjustment display is cleared whenever the quota has any adjustments.
            quota.setAdjustDisp(null);
            // Example: with old C01_2 and new C05_1, the expression C01_2*2+C01_20 becomes
            // C05_1*2+C01_20, because the trailing 0 is a word character.
            for (QuotaAdjust qa : quota.getQuotaAdjustList().getAdjList()) {
                // Each adjustment is unlinked from its material references before its expression
                // is rewritten, and linked again only after both the expression and its mementos
                // carry the new code.
                QuotaAdjustDealer.unlinkMateRef(quota, mateList, qa);
                // The old full code is matched literally and only when no word character is next
                // to it, and the new one is inserted literally.
                qa.setAdjExpr(qa.getAdjExpr().replaceAll("(?<!\\w)" + Pattern.quote(dispCodeTuple.left()) + "(?!\\w)",
                        Matcher.quoteReplacement(dispCodeTuple.right())));

                Tuples<String, IAdjustQuotaHandler> tuples = qa.getAdjExprTuples();
                if (tuples != null && !tuples.isEmpty()) {
                    for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
                        @SuppressWarnings("unchecked")
                        Tuple<String, IAdjustQuotaHandler> tuple = (Tuple<String, IAdjustQuotaHandler>) iterator.next();
                        if (tuple.right() instanceof AdjustQuotaAddHandler) {
                            AdjustQuotaAddHandler handler = (AdjustQuotaAddHandler) tuple.right();
                            List<ContentMemento> mementos = handler.getMementos();
                            if (!CollectionUtil.isEmpty(mementos)) {
                                for (ContentMemento mem : mementos) {
                                    // Only mementos held by add handlers are rewritten, and only
                                    // those matching both the old code and the old sub-code.
                                    // Sub-codes are compared null-safely, but the old code must
                                    // not be null, since equals is called on it.
                                    if (codeTuple.left().equals(mem.getCode()) && Objects.equals(codeTuple.right(), mem.getSubCode())) {
                                        mem.setCode(material.getCode());
                                        mem.setSubCode(material.getSubCode());
                                    }
                                }
                            }
                        }
                    }
                }

                QuotaAdjustDealer.linkMateRef(quota, mateList, qa);
            }
        }
    }

    private void handleMemento(Quota quota, Material material, Tuple<String, String> codeTuple) {
        // A quota without a memento, or with a null or empty memento list, is left unchanged.
        QuotaMemento quotaMemoto = quota.getQuotaMemoto();
        if (quotaMemoto == null) {
            return;
        }
        List<ContentMemento> contMemList = quotaMemoto.getContentMementoList();
        if (contMemList == null || contMemList.isEmpty()) {
            return;
        }

        for (ContentMemento contMem : contMemList) {
            String code = contMem.getCode();
            String subCode = contMem.getSubCode();
            // A memento with an empty or null sub-code matches on code alone; e.g. a memento (C01,
            // empty) is rewritten when C01_2 moves, and takes the new sub-code too. Other mementos
            // need both code and sub-code to match. A memento's code must be non-null, since
            // equals is called on it.
            if (StringUtil.isStringEmptyOrNull(subCode)) {
                if (code.equals(codeTuple.left())) {
                    contMem.setCode(material.getCode());
                    contMem.setSubCode(material.getSubCode());
                }
                continue;
            }

            if (code.equals(codeTuple.left()) && subCode.equals(codeTuple.right())) {
                contMem.setCode(material.getCode());
                contMem.setSubCode(material.getSubCode());
            }
        }
    }

    private String searchNewCode(String mateCode, MateDest dest) {
        // Only the first returned model is used; null is returned when the service finds none,
        // which leaves the material untouched.
        List<MaterialDataModel> models = materialService.queryMaterialsByMateCode(mateCode, dest);
        if (CollectionUtil.isEmpty(models)) {
            return null;
        }
        return models.get(0).getNumber();
    }

    private String getFullCode(Material material) {
        // Joins code and sub-code with an underscore, e.g. C01 and 2 give C01_2; a null part is
        // written as the text null.
        return new StringBuilder(String.valueOf(material.getCode())).append("_").append(material.getSubCode()).toString();
    }

}
