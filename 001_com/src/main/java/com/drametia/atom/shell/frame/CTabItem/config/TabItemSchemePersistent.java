/*
 * Loads the tab layout schemes used by project editors. When the class loads, a static block finds
 * every .rl resource under views/, orders them by the number before the dash in their names,
 * parses each into a Rule, and merges them into one schemaRule. getViewsArranges asks
 * IProjectEditorService to pick a scheme name for a project under that rule. readScheme then
 * parses the resource with that name under views/ into a list of TabItemViewsArrange. Read and
 * parse errors are printed, not thrown: a failing .rl file is skipped and a failing scheme yields
 * null.
 */
package com.drametia.atom.shell.frame.CTabItem.config;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.rule.PatternRule;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.TabItemViewsArrange;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 读取view的布置信息
 * 
 */
public class TabItemSchemePersistent
{
    /** TabItem配置路径 */
    static final String TABITEM_SCHEME_DIR = "views/";
    
    /** 文件名ID组 */
    static Pattern nmPattern = Pattern.compile("^(\\d+)\\-(.*)");
    
    /** 视图布置方案规则 */
    static Rule schemaRule;
    /**
     * Runs once when the class loads; the merged rule it builds is shared by every later call to
     * getViewsArranges.
     */
    static
    {
        
        Map<String, File> schemaMap =
            ClassUtil.getClassResource(TabItemSchemePersistent.class.getClassLoader(),
                TABITEM_SCHEME_DIR,
                ".rl",
                false);
        
        // Stays an empty list when no .rl resource is found.
        List<String> names = new ArrayList<String>();
        
        if (!CollectionUtil.isMapEmpty(schemaMap))
        {
            names = schemaMap.keySet()
                .stream()
                .sorted(new Comparator<String>()
                {
                    @Override
                    public int compare(String name1, String name2)
                    {
                        // A name without a digits-and-dash prefix keeps MAX_VALUE and sorts last.
                        // For example, "2-b" gives 2 and "10-a" gives 10, so "2-b" comes first
                        // even though it sorts later as a string, and a name like "main" goes
                        // after both. Both values are non-negative, so the subtraction cannot
                        // overflow.
                        int pri1 = Integer.MAX_VALUE, pri2 = Integer.MAX_VALUE;
                        
                        Matcher matcher = nmPattern.matcher(name1);
                        if (matcher.find())
                        {
                            String group = matcher.group(1);
                            if (NumberUtil.isDouble(group))
                            {
                                pri1 = Integer.valueOf(group);
                            }
                        }
                        
                        matcher = nmPattern.matcher(name2);
                        if (matcher.find())
                        {
                            String group = matcher.group(1);
                            if (NumberUtil.isDouble(group))
                            {
                                pri2 = Integer.valueOf(group);
                            }
                        }
                        
                        return pri1 - pri2;
                    }
                    
                })
                .collect(Collectors.toList());
        }
        
        // Registers RuleList as a loader class and aliases the XML element names rule, Pattern and
        // ruleList so the .rl files can use them.
        ConfigAssistant configAssistant = new ConfigAssistant();
        configAssistant.addLoaderByClass(new Class<?>[] {RuleList.class});
        configAssistant.alias(Rule.class, "rule");
        configAssistant.alias(PatternRule.class, "Pattern");
        configAssistant.alias(RuleList.class, "ruleList");
        
        List<Rule> rules = new ArrayList<>();
        
        names.forEach(name -> {
            try
            {
                // A file that fails to read or parse is printed and skipped, so it adds no rule.
                rules.add((Rule)configAssistant.readConfig(schemaMap.get(name)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        
        // Appends the items of each later rule to the first, in sorted order. The file with the
        // lowest prefix becomes the base and its items come first: items [A, ELSE] and [B, ELSE]
        // merge into [A, ELSE, B, ELSE].
        for (int i = 1; i < rules.size(); i++)
        {
            rules.get(0).getItems().addAll(rules.get(i).getItems());
        }
        
        schemaRule = rules.get(0);
        
        // 规则提取：有的多个ELSE Rule要去除
        if (schemaRule.branchSize() > 0)
        {
            // After the merge, each file may have added its own item named ELSE. They are
            // collected here in list order.
            List<Rule> elseRules =
                schemaRule.getItems()
                    .stream()
                    .filter(r -> StringUtil.sameStr("ELSE", r.getName()))
                    .collect(Collectors.toList());
            
            if (!CollectionUtil.isEmpty(elseRules) && elseRules.size() > 1)
            {
                // Works from the last collected ELSE back to index 1, removing each one, so a
                // single ELSE stays in the merged items.
                for (int i = elseRules.size() - 1; i >= 1; i--)
                {
                    schemaRule.getItems().remove(elseRules.get(i));
                }
            }
        }
        
    }
    
    /**
     * 获取项目的视图布置信息
     * 
     * @param project
     *            项目
     * 
     * @return 布置信息
     */
    public static List<TabItemViewsArrange> getViewsArranges(Project project)
    {
        // The service chooses the scheme name from the project and the merged rule. The returned
        // string is then used as a file name under views/.
        String scheme = ServiceFactory.createService(IProjectEditorService.class).getProjectLayoutSchema(project,
            schemaRule);
        return getViewArrange(scheme);
    }
    
    /**
     * 读取指定配置路径的指定界面布置信息
     * 
     * @param fileName
     *            布置名称
     * @return 正常，读取布置；异常，null
     */
    public Object readScheme(String fileName)
    {
        Object result = null;
        // A null or empty name returns null without touching any resource.
        if (fileName == null || "".equals(fileName))
        {
            return null;
        }
        String filePath = new StringBuilder(TABITEM_SCHEME_DIR).append(fileName).toString();
        
        try
        {
            // The default assistant is given the loader and the marked classes again on every
            // call.
            ConfigAssistant assistant = ConfigAssistant.getDefault();
            
            assistant.addLoaderByClass(new Class<?>[] {TabItemModel.class});
            
            assistant.autoMark(new Class<?>[] {TabItemViewsArrange.class, TabItemModel.class,
                    TabItemModel.CreateCls.class, TabItemModel.ContainerParam.class});
            // The path is resolved against AtomShellPlugin's resources; for example, a scheme name
            // "a" is read from "views/a".
            InputStream in = ResourceManager.getFileAsInputStream(AtomShellPlugin.class,
                filePath);
            
            // The scheme file is decoded as UTF-8.
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            result = assistant.readConfig(reader);
        }
        catch (Exception e)
        {
            // Any exception, such as a missing resource or a parse error, is printed, and result
            // stays null.
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取指定文件名的布置信息
     * 
     * @param scheme
     *            布置标识
     * @return 正常，布置信息；异常，null
     */
    private static List<TabItemViewsArrange> getViewArrange(String scheme)
    {
        // readScheme is an instance method, so a short-lived instance is created to call it.
        TabItemSchemePersistent persistent = new TabItemSchemePersistent();
        @SuppressWarnings("unchecked")
        List<TabItemViewsArrange> result = (List<TabItemViewsArrange>)persistent.readScheme(scheme);
        return result;
    }
    
}
