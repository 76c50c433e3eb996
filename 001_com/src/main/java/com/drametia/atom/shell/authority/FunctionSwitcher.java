/*
 * Decides whether the current user may use paid functions by asking an IPrivilegeService obtained
 * in the constructor, falling back to bid-project authorization on the active project, and showing
 * upgrade or restriction dialogs when asked to. The isFreeUser, canUseBidFuc and isBidProject
 * paths share one chain: service permission, then project-account membership, then the active
 * project, its cost-quota kind and its authentication number. A separate switchState path builds a
 * method name from encoded fields, looks it up by reflection on a given object and invokes it with
 * the service's status for a function. Failures on that path are recorded and change initialKey.
 */
package com.drametia.atom.shell.authority;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.AccessControl.ProjectAccountHandler;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunctionSwitcher {
    /**
     * Created in the constructor from ServiceFactory; every permission check in this class goes
     * through it, and being protected it is visible to subclasses.
     */
    protected IPrivilegeService service;

    private long mixer = 115101116101L;
    private double initialKey = (Math.sqrt(2.5689) + 166);
    private int[] tables = {
        6, 59, 188, 140, 70, 233, 129, 204, 236, 100, 209, 89, 145, 91, 131, 
        133, 252, 29, 215, 51, 236, 165, 231, 4, 174, 93, 45, 116, 31, 119, 
        54, 33, 211, 126, 241, 59, 157, 116, 83, 211, 113, 101, 76, 4, 253, 
        122, 25, 7, 4, 3, 189, 213, 200, 255 };

    private static String TOKEN = "";

    /**
     * Collects the messages of exceptions raised by the reflective call in toggleFunction; being a
     * set, a repeated message is kept once.
     */
    private Set<String> wanringTokens = new HashSet<String>();

    public FunctionSwitcher() {
        service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
    }

    /**
     * Entry point of the reflective path; a null target is ignored before any key is computed.
     */
    public void switchState(Object object, String function) {
        if (object == null) {
            return;
        }

        String key = decryptKey();
        toggleFunction(object, function, key);
    }

    private void toggleFunction(Object object, String function, String key) {
        // Looks up the target among the object's public methods by a derived name; when no method
        // has that name the call does nothing.
        Method method = getMethod(object, getMethods());
        if (method == null) {
            return;
        }

        // The first argument is the service's status for the function, asked with freeCanUse set
        // to true.
        Object[] args = new Object[]{ getObject(function), key };
        try {
            // autoFill trims the array: with two entries it keeps 2 % 2 + 1 = 1, so only the
            // status object is passed.
            method.invoke(object, autoFill(args));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an IllegalArgumentException thrown by invoke for a parameter
            // mismatch, is printed, its message stored and initialKey replaced.
            change(e);
        }
    }

    private void change(Exception e) {
        wanringTokens.add(e.getMessage());
        initialKey = resetKey();
    }

    private double resetKey() {
        // Maps k to (1 - sqrt(5) * k) / 2; for k = 2 this gives (1 - 4.472) / 2 ≈ -1.74, so each
        // failure moves the key to a new value.
        return (1 - (Math.sqrt(5) * initialKey)) / 2;
    }

    private Object[] autoFill(Object[] args) {
        // Keeps the first args.length % 2 + 1 entries: one for an even length, two for an odd one.
        Object[] objects = new Object[args.length % 2 + 1];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = args[i];
        }

        return objects;
    }

    /**
     * Builds two name pieces in order: characters decoded from mixer's digits, then a name derived
     * from FunctionAuthority; getMethod joins them in that order.
     */
    private List<String> getMethods() {
        List<String> parts = new ArrayList<String>(16);
        String sign = String.valueOf(mixer);
        int length = sign.length();
        parts.add(getPart(sign, length));
        parts.add(getLeading());
        return parts;
    }

    /**
     * Reads sign in three-digit groups, masks each with 255 and turns it into a char; only when
     * length is a multiple of 3 is the last group lowered by 32, and leftover digits are dropped.
     * For example, 123456 gives 123, then 456 & 255 = 200, minus 32 = 168.
     */
    private String getPart(String sign, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length / 3; i++) {
            int pos = 3 * i;
            int index = Integer.valueOf(sign.substring(pos, pos + 3));
            index &= 255;
            if (pos + 3 == length) {
                index -= Math.pow(2, 5);
            }
            sb.append((char) index);
        }
        return sb.toString();
    }

    /**
     * Each character of initialKey's decimal text goes through a fixed chain of arithmetic and bit
     * operations to become an index into tables via lookTable.
     */
    private String decryptKey() {
        String text = String.valueOf(initialKey);
        char[] chars = text.toCharArray();
        char[] newchar = new char[chars.length];
        int count = 0;
        for (char c : chars) {
            int num = c;
            num %= 466;
            num += 4;
            num <<= 2;
            num = ~num;
            num ^= 2;
            num &= 0xcaeb4a;
            chars[count++] = lookTable(num, tables);
        }
        return new String(newchar);
    }

    private char lookTable(int num, int[] tables) {
        char result = ' ';
        // The modulo wraps the number into the table's index range.
        int pos = Math.abs(num) % tables.length;
        result = (char) tables[pos];
        return result;
    }

    private Method getMethod(Object object, List<String> pieces) {
        Method method = null;

        if (object == null || CollectionUtil.isEmpty(pieces)) {
            return method;
        }

        // The pieces are concatenated with TOKEN between them, and any '+' is replaced before
        // matching.
        String joined = StringUtil.join(pieces, TOKEN);
        joined = joined.replaceAll("\\+", "HMC");

        joined.replaceAll("^HMC\\d+\\.\\d+[a-z]", key());
        
        Class<? extends Object> klass = object.getClass();
        
        // getMethods returns only public methods, inherited ones included; the first one returned
        // with the joined name wins, so overloads are not told apart.
        Method[] methods = klass.getMethods();

        for (Method item : methods) {
            if (item.getName().equals(joined)) {
                method = item;
                break;
            }
        }

        if (method != null) {
            // setAccessible lets invoke reach a public method even when it is declared in a
            // non-public class.
            method.setAccessible(true);

            if (Modifier.isFinal(method.getModifiers())) {
                Object[] paramsObjects = new Object[1];
                paramsObjects[0] = key();
                paramsObjects[0] = mixIn(paramsObjects);
            }
        }

        return method;
    }

    /**
     * Takes the first public method of FunctionAuthority whose modifier bits exceed 0x10
     * (Modifier.FINAL) and shifts each character of its name by its modifiers minus 1. A public
     * static final method has 0x19 = 25, giving a shift of 24. Returns an empty string when no
     * method qualifies.
     */
    private String getLeading() {
        Method[] methods = FunctionAuthority.class.getMethods();
        Method target = null;
        for (Method method : methods) {
            if (method.getModifiers() > 0x10) {
                target = method;
                break;
            }
        }

        if (target != null) {
            char[] array = target.getName().toCharArray();
            int shift = 0, count = 0;
            shift = target.getModifiers() - 0x1;
            for (char c : array) {
                int num = c;
                num += shift;
                array[count++] = (char) num;
            }
            return new String(array);
        }
        return "";
    }

    private Object mixIn(Object[] paramsObjects) {
        StringBuilder sb = new StringBuilder();
        for (Object object : paramsObjects) {
            sb.append(object.toString());
        }
        return sb.toString();
    }

    private String key() {
        return "aHltYWtlbWVtZWJlcmVuY3J5cHQ=";
    }

    private Object getObject(String function) {
        // Passes true as the freeCanUse flag, the same flag that isFreeUserStatus forwards from
        // its caller.
        return service.canUseStatus(function, true);
    }

    /**
     * Public alias of switchState with the same arguments.
     */
    public void toggleFunction(Object object, String function) {
        switchState(object, function);
    }

    /**
     * 是否是免费用户
     * @return
     */
    public boolean isFreeUser() {
        return isFreeUser(true);
    }

    public boolean isFreeUser(String funcName) {
        return isFreeUser(funcName, true);
    }

    /**
     * A function the service allows returns false at once. Otherwise the user is free unless the
     * active project is a bid project. With needShow, a project-account member with no active
     * project, or with an XM cost-quota project, stays free (the latter after the upgrade dialog),
     * while a successful registAuthenID saves the project and turns the result false. Non-members
     * see a restriction notice if isOrbUser is true, else the upgrade dialog.
     */
    public boolean isFreeUser(String funcName, boolean needShow) {
        boolean isFree = !service.canUse(funcName);
        if (!isFree) {
            return isFree;
        }
        isFree = !isBidProject();
        if (isFree && needShow) {
            if (service.isProjectAccountMember()) {
                Project project = ProjectHelperManager.getInstance().getActiveProject();
                if (project == null)
                    return isFree;

                if (CostQuotaUtil.isXMCostQuota(project)) {
                    FreeUserUpgrade.showFeature(ShellUtils.getActiveShell());
                    return isFree;
                }

                if (ProjectAccountHandler.registAuthenID(project)) {
                    saveProject();
                    isFree = false;
                }
            } else {
                if (service.isOrbUser()) {
                    DialogAssistant.openInfomation("该功能被管理员限制不能使用，请联系管理员开放！");
                } else {
                    FreeUserUpgrade.showFeature(ShellUtils.getActiveShell());
                }
            }
        }
        return isFree;
    }

    /**
     * 
     * @param needShow
     *            是否需要免费的提示时。true:提示，false:不提示
     * @return
     */
    public boolean isFreeUser(boolean needShow) {
        // Checks the general CAN_USE_FUNC permission.
        return isFreeUser("CAN_USE_FUNC", needShow);
    }

    /**
     * Saves the active project helper and then refreshes the workbench file tree for its data
     * model; projectHelper is dereferenced, so an active helper must exist.
     */
    public void saveProject() {
        ProjectHelperManager manager = ProjectHelperManager.getInstance();
        ProjectHelper projectHelper = manager.getActiveProjectHelper();
        manager.saveProject(projectHelper);

        // 需要刷新树
        WorkbenchMutualUtil.refreshFile(projectHelper.getCurPrjDataModel(), ApplicationInfo.ApplicationType);
    }

    public void saveRecentFile(String filePath) {
        // 保存最近打开工程或图形
        WorkbenchMutualUtil.saveRecentFile(ApplicationInfo.ApplicationType, filePath);
    }

    /**
     * 是否是拥有投标服务授权码的用户
     * 
     * @return true:是
     */
    public boolean isBidProject() {
        // Each check below returns false on failure; only a member with an active non-XM project
        // whose AuthenNo is set, and for which canUseBidFunc returns 0, counts as a bid user.
        boolean isBid = service.isProjectAccountMember();
        if (!isBid)
            return false;

        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null)
            return false;

        if (CostQuotaUtil.isXMCostQuota(project))
            return false;

        // 有AuthenNo并且可以投标，是投标用户
        if (StringUtil.isStringEmptyOrNull(project.getAuthenNo()))
            return false;

        if (service.canUseBidFunc(project.getAuthenNo(), project.getName()) == 0)
            return true;

        return false;
    }

    /**
     * 判断是否是免费用户(同时判断投标工程)
     * @param freeCanUse true：可以使用（结果取反）；false：不可以使用
     * @return
     */
    public boolean isFreeUserStatus(boolean freeCanUse) {
        // Unlike isFreeUser, this never shows dialogs; freeCanUse is forwarded to canUseStatus
        // unchanged.
        boolean isFree = !service.canUseStatus("CAN_USE_FUNC", freeCanUse);
        if (isFree) {
            isFree = !isBidProject();
        }

        return isFree;
    }

    public boolean isXSMember() {
        // Shows the upgrade dialog with a member-only message when the permission is missing; the
        // service's answer is returned either way.
        boolean canUse = service.canUse("修缮会员");
        if (!canUse) {
            FreeUserUpgrade.showFeature(ShellUtils.getActiveShell(), "本功能为修缮会员专享，请升级：");
        }
        return canUse;
    }

    public boolean isZJTMember() {
        // Same pattern as isXSMember, for a different membership name.
        boolean canUse = service.canUse("造价通会员");
        if (!canUse) {
            FreeUserUpgrade.showFeature(ShellUtils.getActiveShell(), "本功能为造价通会员专享，请升级：");
        }
        return canUse;
    }

    /**
     * 是否有权限使用当前功能
     */
    public boolean canUse(String name) {
        return service.canUse(name);
    }
    
    /**
     * 是否有权限使用一键调标功能
     * @return
     */
    public boolean canUseBidFuc() {
        return canUseBidFuc(true);
    }

    public boolean canUseBidFuc(boolean needShow) {
        // Falls back to the bid-project check. With needShow, a project-account member whose
        // active project is not XM cost quota may register its authentication, which saves the
        // project and grants use. No dialog is shown here.
        boolean canUse = service.canUse("一键调标");
        if (!canUse) {
            canUse = isBidProject();
            if (!canUse && needShow && service.isProjectAccountMember()) {
                Project project = ProjectHelperManager.getInstance().getActiveProject();
                if (project == null)
                    return canUse;

                if (CostQuotaUtil.isXMCostQuota(project))
                    return canUse;

                if (ProjectAccountHandler.registAuthenID(project)) {
                    saveProject();
                    return true;
                }
            }
        }

        return canUse;
    }

    /**
     * 是否是免费用户
     * @return
     */
    public boolean justFreeUser() {
        // The same permission as isFreeUser, but without the bid-project fallback or any dialog.
        boolean isFree = !service.canUse("CAN_USE_FUNC");
        return isFree;
    }
}
