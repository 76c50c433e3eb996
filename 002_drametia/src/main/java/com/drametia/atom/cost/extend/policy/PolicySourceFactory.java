/*
 * Loads the policy files of each cost-quota subfolder, stored as XStream XML, and serves them to
 * projects. The static initialize first reloads the global content-adjust history from the 消耗量调整
 * folder. It then builds one factory for each subfolder that holds a 政策文件 folder and registers it
 * in FACTORY_MAP under the subfolder name, where get finds it. Each factory fills its policy list
 * and name map, resolves its default policies by name through PolicySchemeManage, then loads the
 * conflict configuration and merges the conflicts found for the loaded policies. Projects later
 * receive default, area or named-scheme policies through their PolicyExecutor, and selections can
 * be checked for conflicts and for newer local versions.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.ConflictPolicy;
import com.drametia.atom.cost.business.project.policy.ContentAdjustHistory;
import com.drametia.atom.cost.business.project.policy.ContentAdjustManager;
import com.drametia.atom.cost.business.project.policy.PolicyConflictManager;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicySourceFactory
{

    public static final String POLICY_2010_43_FILE = "闽建筑[2010]43号文";

    /**
     * Keyed by the name of each quota subfolder scanned in initialize; put replaces any earlier
     * factory of the same name, and get returns null for a name that produced no factory.
     */
    private static final Map<String, PolicySourceFactory> FACTORY_MAP = new HashMap<String, PolicySourceFactory>();

    /**
     * 费用变更历史文件的后缀
     */
    private static final String CONTADJUST_FILE_EXT = ".cah"; // ContentAdjust_History

    /**
     * 标准费用版本信息
     */
    private static final String OLDCONTENT_FILE = "OldContent.xml";

    /**
     * 冲突文件名
     */
    private static final String CONFLICT_FILE = "PolicyFileConflictConf.xml";

    /**
     * 默认的政策文件列表配置
     */
    private static final String DEFAULT_CONFIG = "默认";

    /**
     * 政策文件后缀名
     */
    private static final String POLICY_FILE_EXT = ".pol";

    /**
     * 所有的政策文件
     */
    private List<PolicyFile> policyFiles;

    /**
     * 所有政策名称到政策文件的对应
     */
    private Map<String, PolicyFile> namePolicyMapping;

    /**
     * 默认应用的政策文件
     */
    private List<PolicyFile> defaultPolicies;

    /**
     * 政策冲突管理器
     */
    private PolicyConflictManager conflictManager;

    /**
     * Starts with empty collections; conflictManager stays null until readPolicyConflicts runs, so
     * contructFrom is the call that makes conflict queries usable.
     */
    public PolicySourceFactory()
    {
        policyFiles = new ArrayList<PolicyFile>();
        namePolicyMapping = new HashMap<String, PolicyFile>();
        defaultPolicies = new ArrayList<PolicyFile>();
    }

    /**
     * 初始化各个单项定额的Factory
     */
    public static void initialize()
    {
        // Returns quietly when the quota root is missing or empty, leaving FACTORY_MAP unchanged.
        String path = SystemPathInfo.getCostQuatoFilePath();
        File dir = new File(path);
        if (!dir.exists())
        {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0)
        {
            return;
        }
        // The content-adjust history lives globally in ContentAdjustManager, so it is read once
        // here before the per-quota loop; the same folder is also passed to every factory as an
        // extra source of .pol files.
        File contentFolder = new File(dir, "消耗量调整");
        readContentAdjstHistoryList(contentFolder);
        // Only subdirectories that contain a 政策文件 folder become factories; plain files and other
        // folders are skipped.
        for (File file : files)
        {
            if (!file.isDirectory())
            {
                continue;
            }
            File policyFolder = new File(file, "政策文件");
            if (!policyFolder.exists())
            {
                continue;
            }
            buildPolicyFactory(file.getName(), policyFolder, contentFolder);
        }

    }

    public static PolicySourceFactory get(String name)
    {
        return FACTORY_MAP.get(name);
    }

    private static void buildPolicyFactory(String name, File policyFolder, File contentFolder)
    {
        // Policy files are recognised only by the .pol suffix; listFiles returns null if the
        // folder cannot be read.
        File[] policyFiles = policyFolder.listFiles(new FilenameFilter()
        {

            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(POLICY_FILE_EXT);
            }
        });

        File[] contentfiles = contentFolder.listFiles(new FilenameFilter()
        {

            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(POLICY_FILE_EXT);
            }
        });
        // Files from the policy folder come first, then those from the shared content folder; this
        // fixes load order and, for equal policy names, which one the name map keeps (the later
        // one).
        List<File> files = new ArrayList<File>();
        if (!CollectionUtil.isEmpty(policyFiles))
        {
            files.addAll(CollectionUtil.asList(policyFiles));
        }

        if (!CollectionUtil.isEmpty(contentfiles))
        {
            files.addAll(CollectionUtil.asList(contentfiles));
        }
        // No factory is registered when neither folder yields a file, so get returns null for this
        // quota name.
        if (CollectionUtil.isEmpty(files))
        {
            return;
        }
        PolicySourceFactory factory = new PolicySourceFactory();
        factory.contructFrom(policyFolder, files, name);
        FACTORY_MAP.put(name, factory);
    }

    /**
     * The steps must run in this order: the name map must be filled before defaults are looked up
     * by name, and readPolicyConflicts must create conflictManager before findConflicts queries it
     * and addAll merges the result.
     */
    public void contructFrom(File policyFolder, List<File> files, String name)
    {
        for (File file : files)
        {
            // A file that fails to load yields null and is skipped; a repeated name stays twice in
            // policyFiles while the map keeps the last one read.
            PolicyFile policy = readPolicyFromFile(file);
            if (policy != null)
            {
                policyFiles.add(policy);
                namePolicyMapping.put(policy.getName(), policy);
            }
        }

        // 使用政策方案管理器，读取默认的政策文件
        readDefaultPolicy(name);

        readPolicyConflicts(new File(policyFolder, CONFLICT_FILE).getPath());
        // Merges, for each loaded policy with at least one conflict, its name mapped to the
        // conflicting names found by conflictManager.findConflict.
        conflictManager.addAll(findConflicts(policyFiles));
    }

    /**
     * Returns the live field, sorted by PolicyFile's natural order, not a copy.
     */
    public List<PolicyFile> getDefaultPolicies()
    {
        return defaultPolicies;
    }

    /**
     * 读取消耗量调整历史记录列表
     * 
     * @param dir 消耗量调整目录
     */
    public static void readContentAdjstHistoryList(File dir)
    {
        // Clearing first makes a repeated call replace the global history instead of adding to it.
        ContentAdjustManager.clear();
        File baseFile = new File(dir, OLDCONTENT_FILE);
        // The base version is optional; when the file exists but fails to parse, setBaseVersion
        // receives null.
        if (baseFile.exists())
        {
            ContentAdjustHistory contAdj = readContentAdjustFromFile(baseFile);
            ContentAdjustManager.setBaseVersion(contAdj);
        }

        File[] files = dir.listFiles(new FilenameFilter()
        {

            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(CONTADJUST_FILE_EXT);
            }
        });
        // Without any .cah file the method returns before reading names.ini and before sorting.
        if (files == null || files.length == 0)
        {
            return;
        }
        for (File file : files)
        {
            ContentAdjustHistory contAdj = readContentAdjustFromFile(file);
            if (contAdj != null)
            {
                ContentAdjustManager.add(contAdj);
            }
        }
        // 读取名称列表
        readContentAdjustNames(dir);

        // 排序
        ContentAdjustManager.sort();

    }

    /**
     * 从名称列表文件里读取文件名称.
     * 
     * @param dir
     */
    private static void readContentAdjustNames(File dir)
    {
        // names.ini is read as GB2312, one name per line, each trimmed; blank lines are still
        // passed on as empty strings, and on a read error the stack trace is printed and names
        // read so far are kept.
        File file = new File(dir, "names.ini");
        if (file.exists())
        {
            BufferedReader reader = null;
            InputStreamReader is = null;
            try
            {
                String tmp = "";
                is = new InputStreamReader(new FileInputStream(file), "GB2312");
                reader = new BufferedReader(is);
                while ((tmp = reader.readLine()) != null)
                {
                    ContentAdjustManager.addContentAjustName(tmp.trim());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (is != null)
                {
                    IOUtil.close(is);
                }
                if (reader != null)
                {
                    IOUtil.close(reader);
                }
            }
        }
    }

    /**
     * 读取消耗量调整历史文件
     * 
     * @param file 调整历史文件
     * @return 调整历史
     */
    private static ContentAdjustHistory readContentAdjustFromFile(File file)
    {
        ContentAdjustHistory contAdjustHistory = null;
        try
        {
            // Any IOException is printed and null returned, which the callers treat as a file to
            // skip.
            XStream xs = PersistentUtil.getXStream();
            contAdjustHistory = (ContentAdjustHistory) PersistentUtil.loadFromXML(xs, file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return contAdjustHistory;
    }

    /**
     * 从目录下的“默认”文件中读取默认应用的政策文件（当前未使用）
     * 
     * @param dir
     */
    private void readDefaultPolicy(File dir)
    {
        // Reads names one per line in UTF-8 from the file named by DEFAULT_CONFIG; names missing
        // from namePolicyMapping are ignored, so this depends on the policies being loaded first.
        File file = new File(dir, DEFAULT_CONFIG);
        if (!file.exists())
        {
            return;
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (reader != null)
        {
            String line = null;
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    PolicyFile policyFile = namePolicyMapping.get(line.trim());
                    if (policyFile != null)
                    {
                        defaultPolicies.add(policyFile);
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Collections.sort(defaultPolicies);
        }
    }

    private void readDefaultPolicy(String costQuotaName)
    {
        // Scheme names from PolicySchemeManage are trimmed before lookup and unknown names are
        // dropped; the result is sorted so policies are applied in PolicyFile's natural order.
        List<String> policies = PolicySchemeManage.getInstance().getDefaultPolicies(costQuotaName);
        if (CollectionUtil.isEmpty(policies))
        {
            return;
        }
        for (String policy : policies)
        {
            PolicyFile policyFile = namePolicyMapping.get(policy.trim());
            if (policyFile != null)
            {
                defaultPolicies.add(policyFile);
            }
        }
        Collections.sort(defaultPolicies);

    }

    /**
     * Builds the list to apply from the quota's default policies plus the policies of the
     * project's area, runs it through the project's executor and records the default scheme names
     * in the project parameters.
     */
    public void applyDefaultPolicyFile(Project project)
    {
        // With a null project the area is null, getAreaPolicyFile returns null before touching the
        // project, and the null check below skips execution.
        String area = getPolicyArea(project);

        List<PolicyFile> areaFiles = getAreaPolicyFile(project, area);

        // Copying keeps defaultPolicies itself unchanged when area policies are added and the list
        // is re-sorted; a policy listed both as default and for the area appears twice in the
        // merged list.
        List<PolicyFile> appPolFiles = new ArrayList<PolicyFile>(this.defaultPolicies);
        if (!CollectionUtil.isEmpty(areaFiles))
        {
            appPolFiles.addAll(areaFiles);
            Collections.sort(appPolFiles); // 保证适用顺序.
        }
        // Scheme parameters are written only when something was executed; an empty list leaves
        // POLICY_SCHEME and POLICY_AREA_SCHEME as they were.
        if (project != null && !appPolFiles.isEmpty())
        {
            project.getExecutor().execute(project, appPolFiles, appPolFiles);
            String defaultScheme = PolicySchemeManage.getInstance().getDefaultScheme(project.getCostQuotaName());
            IProjectParam projectParam = project.getProjectParam();
            projectParam.setStringParam("POLICY_SCHEME", defaultScheme);
            String defaultAreaScheme = PolicySchemeManage.getInstance().getDefaultAreaScheme(project.getCostQuotaName(), area);
            projectParam.setStringParam("POLICY_AREA_SCHEME", defaultAreaScheme);

        }

    }

    /**
     * 获取地区名称
     * 
     * @param project
     * @return
     */
    private String getPolicyArea(Project project)
    {
        if (project == null)
        {
            return null;
        }
        Survey survey = project.getSurvey();
        if (survey == null)
        {
            return null;
        }
        // The area is the value of the survey item named 地市; a missing survey or item gives null.
        SurveyItem cityItem = survey.getItemByName("地市");
        return cityItem == null ? null : cityItem.getValue();
    }

    /**
     * 根据地区，获取政策文件列表.
     * 
     * @param project
     * @param area 地区名称
     * @return
     */
    private List<PolicyFile> getAreaPolicyFile(Project project, String area)
    {
        if (StringUtil.isStringEmptyOrNull(area))
        {
            return null;
        }
        // Names are looked up exactly as returned, with unknown ones dropped; the method returns
        // null, not an empty list, when the area is empty or the scheme has no entry for it.
        List<String> policies = PolicySchemeManage.getInstance().getDefaultAreaPolicies(project.getCostQuotaName(), area);
        if (CollectionUtil.isEmpty(policies))
        {
            return null;
        }
        List<PolicyFile> policyFiles = new ArrayList<PolicyFile>();
        for (String policy : policies)
        {
            PolicyFile policyFile = getPolicyByName(policy);
            if (policyFile != null)
            {
                policyFiles.add(policyFile);
            }
        }
        return policyFiles;
    }

    /**
     * 读取政策文件，构造政策结构
     * 
     * @param file 政策文件 .pol
     * @return 政策结构
     */
    private PolicyFile readPolicyFromFile(File file)
    {
        PolicyFile policyFile = null;
        try
        {
            XStream xs = PersistentUtil.getXStream();
            // The DateConveter converter is registered before parsing; on IOException the stack
            // trace is printed and null returned.
            xs.registerConverter(new DateConveter());
            policyFile = (PolicyFile) PersistentUtil.loadFromXML(xs, file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return policyFile;
    }

    /**
     * 创建政策文件列表的摘要信息
     * 
     * @return 政策文件摘要列表
     */
    public List<PolicyFile> getPolicyFileSummarys()
    {
        // Returns a new list holding summary() of each loaded policy in load order, so changes to
        // the list do not touch policyFiles.
        List<PolicyFile> files = new ArrayList<PolicyFile>();
        for (PolicyFile file : policyFiles)
        {
            files.add(file.summary());
        }
        return files;
    }

    /**
     * 读取默认的政策冲突配置文件
     * 
     * @param conflictFilePath 路径
     */
    public void readPolicyConflicts(String conflictFilePath)
    {
        // A missing conflict file still leaves an empty manager, so later calls on conflictManager
        // do not meet null.
        if (!new File(conflictFilePath).exists())
        {
            conflictManager = new PolicyConflictManager();
            return;
        }
        // Element, field and attribute aliases bind the XML to PolicyConflictManager and
        // ConflictPolicy, with policyName read as an attribute.
        ConfigAssistant ca = new ConfigAssistant();
        ca.addLoaderByClass(new Class[] { PolicySourceFactory.class });
        ca.alias(PolicyConflictManager.class);
        ca.aliasField(PolicyConflictManager.class, "fullConflicts", "fullConflicts");
        ca.aliasField(PolicyConflictManager.class, "partConflicts", "partConflicts");
        ca.alias(ConflictPolicy.class);
        ca.aliasAttr(ConflictPolicy.class, "policyName", "policyName");
        ca.aliasField(ConflictPolicy.class, "conflicts", "conflicts");
        this.conflictManager = (PolicyConflictManager) ca.readConfig(conflictFilePath);
    }

    /**
     * 判断政策是否存在
     * 
     * @param name
     * @return
     */
    public boolean containsPolicy(String name)
    {
        return this.namePolicyMapping.containsKey(name);
    }

    /**
     * 根据名称获取政策文件
     * 
     * @param name
     * @return
     */
    public PolicyFile getPolicyByName(String name)
    {
        return this.namePolicyMapping.get(name);
    }

    /**
     * 判断政策是否在给定的政策列表中存在<br>
     * 也就是这个参数列表， 是否包含这个政策名称
     * 
     * @param fileName
     * @param files
     * @return
     */
    public boolean isPolicyFileExist(String fileName, List<PolicyFile> files)
    {
        // Only the argument is trimmed, not the stored policy names; a null name or a null or
        // empty list gives false.
        if (fileName == null || files == null || files.isEmpty())
        {
            return false;
        }
        fileName = fileName.trim();
        boolean foundTargetFile = false;
        if (files != null && !files.isEmpty())
        {
            for (PolicyFile file : files)
            {
                if (fileName.equals(file.getName()))
                {
                    foundTargetFile = true;
                    break;
                }
            }
        }
        return foundTargetFile;
    }

    /**
     * 查找这个政策文件的所有冲突列表
     * 
     * @param file 要查询的政策文件
     * @return 存在政策冲突列表
     */
    private List<String> findConflict(PolicyFile file)
    {

        // Returns a fresh copy of the configured conflict names, empty when the policy has no
        // entry or an empty one, never null.
        List<String> conflictNames = new ArrayList<String>();
        ConflictPolicy conflict = conflictManager.findConflict(file);
        if (conflict == null || CollectionUtil.isEmpty(conflict.getConflicts()))
        {
            return conflictNames;
        }
        for (String name : conflict.getConflicts())
        {
            conflictNames.add(name);
        }
        return conflictNames;
    }

    private Map<String, List<String>> findConflicts(List<PolicyFile> files)
    {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (PolicyFile file : files)
        {
            List<String> conflict = findConflict(file);
            if (!CollectionUtil.isEmpty(conflict))
            {
                result.put(file.getName(), conflict);
            }
        }

        return result;
    }

    /**
     * 检查所选择的政策是否和其他政策存在冲突
     * 
     * @param selectFiles 选择的政策列表
     * @return 被选择政策中，存在冲突的数据
     */
    public Map<String, List<String>> checkConflict(List<PolicyFile> selectFiles)
    {
        // conflictSet holds every name already reported as key or value, so a group is reported
        // once, keyed by the first selected policy that has a conflict; with A, B, C selected and
        // A configured against B and C, the result is {A: [B, C]} and B and C are then skipped as
        // keys.
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        Set<String> conflictSet = new HashSet<String>();
        for (PolicyFile file : selectFiles)
        {
            if (conflictSet.contains(file.getName()))
            {
                continue;
            }
            List<String> conflicts = conflictManager.get(file.getName());
            if (CollectionUtil.isEmpty(conflicts))
            {
                continue;
            }
            List<String> names = new ArrayList<String>();
            for (PolicyFile other : selectFiles)
            {
                // A policy is never listed against itself even if its own name is in its conflict
                // list, and one selected policy may be listed under several keys.
                if (conflicts.contains(other.getName()) && !other.getName().equals(file.getName()))
                {
                    names.add(other.getName());
                }
            }
            if (!CollectionUtil.isEmpty(names))
            {
                result.put(file.getName(), names);
                conflictSet.add(file.getName());
                conflictSet.addAll(names);
            }
        }

        return result;
    }

    /**
     * 返回该项目中，本地存在更新版本的政策文件名称
     * 
     * @param project
     * @return
     */
    public List<String> getNeedsUpdatePolicyFiles(Project project)
    {
        // Compares each policy last applied to the project, as recorded by its executor, with the
        // loaded file of the same name.
        if (project == null)
        {
            return Collections.emptyList();
        }

        List<String> toUpdateFiles = new ArrayList<String>();
        PolicyExecutor executor = project.getExecutor();
        List<PolicyFile> lastPolicyFiles = executor.getLastPolicyFiles();
        for (PolicyFile persistPolicy : lastPolicyFiles)
        {
            PolicyFile localPolicy = this.namePolicyMapping.get(persistPolicy.getName());
            // Only a strictly higher local version counts: local 3 over persisted 2 is listed,
            // while equal versions or names no longer loaded are skipped.
            if (localPolicy == null || localPolicy.getVersion() <= persistPolicy.getVersion())
            {
                continue;
            }
            toUpdateFiles.add(persistPolicy.getName());
        }
        return toUpdateFiles;
    }

    public PolicyConflictManager getConflictManager()
    {
        return this.conflictManager;
    }

    public List<PolicyFile> getPoliciesByName(String costQuotaName, String schemeName)
    {
        // Returns null when the scheme lists no policies but an empty list when it lists only
        // names that are not loaded; names are trimmed before lookup and keep the scheme's order,
        // unsorted.
        List<String> policies = PolicySchemeManage.getInstance().getPoliciesByName(costQuotaName, schemeName);
        if (CollectionUtil.isEmpty(policies))
        {
            return null;
        }
        List<PolicyFile> files = new ArrayList<>();
        for (String policy : policies)
        {
            PolicyFile policyFile = namePolicyMapping.get(policy.trim());
            if (policyFile != null)
            {
                files.add(policyFile);
            }
        }
        return files;
    }

    public void applyJYJSPolicyFile(Project project)
    {
        if (project == null)
        {
            return;
        }
        // Only POLICY_SCHEME is set here and POLICY_AREA_SCHEME is left untouched; nothing changes
        // when the scheme resolves to no loaded policy.
        String defaultScheme = PolicySchemeManage.getInstance().getJYJSScheme(project.getCostQuotaName());
        List<PolicyFile> policies = getPoliciesByName(project.getCostQuotaName(), defaultScheme);
        if (CollectionUtil.isEmpty(policies))
        {
            return;
        }
        project.getExecutor().execute(project, policies, policies);
        IProjectParam projectParam = project.getProjectParam();
        projectParam.setStringParam("POLICY_SCHEME", defaultScheme);
    }

    public PolicyFile readPolicyFromFile(Project project, String policyName)
    {
        // Reads straight from the quota's policy folder at folder/policyName.pol instead of the
        // loaded name map, so it reflects the file on disk now; returns null if the file does not
        // exist or fails to parse.
        String folder = SystemPathInfo.getPolicyFilePath(project.getCostQuotaName());
        String filePath = folder + File.separator + policyName + POLICY_FILE_EXT;
        File file = new File(filePath);
        if (!file.exists())
        {
            return null;
        }
        return readPolicyFromFile(file);
    }

}
