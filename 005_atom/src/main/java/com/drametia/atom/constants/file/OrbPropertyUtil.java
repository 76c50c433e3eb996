/*
 * Loads a set of directory paths from a user orb.conf file, fills each empty user entry from the
 * bundled default copy, and writes the merged file back. The paths are then kept as fields, which
 * saveOrbConfig writes back under the same keys. The static getters share one instance. The
 * isWorkbench flag they set is passed to SystemPathInfo to choose where the user file lives, but
 * it has effect only while that instance is first built.
 */
package com.drametia.atom.constants.file;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.Properties;

public class OrbPropertyUtil {
    private final String ORB_CONFIG = "orb.conf";

    // orb根路径
    private String orb_root_path = "";

    private String orb_web_root_path = "";

    // 授权目录
    private String auth_path = "";

    private String enterprise_listing_path = "";

    private String enterprise_quota_path = "";

    // ws目录
    private String workspace_path = "";

    // PROJECT目录
    private String project_path = "";

    /**
     * Created in readOrbConf and reused by saveOrbConfig.
     */
    private PropertyFile propUser;

    private static OrbPropertyUtil instance;

    private static boolean isWorkbench = false;

    private void readOrbConf() {
        String path = SystemPathInfo.getOrbConfigFilePath(isWorkbench);

        propUser = new PropertyFile(new File(path, ORB_CONFIG));

        Properties propSystem = new Properties();
        try {
            // The default is read from config/orb.conf on the classpath; if loading or saving
            // fails, the stack trace is printed and the fields are still read from the user file
            // as it stands.
            propSystem.load(this.getClass().getClassLoader().getResourceAsStream("config/" + ORB_CONFIG));

            // 用户配置中缺少的值用内置默认配置补齐
            propSystem.forEach((k, v) -> {
                String sV = (String) v;
                // Empty defaults are skipped, so they fill nothing, and a non-empty user value is
                // always kept: a user WORKSPACE stays even when the default differs.
                if (StringUtil.isStringEmptyOrNull(sV)) {
                    return;
                }

                String defValue = propUser.getValue(k.toString());
                if (StringUtil.isStringEmptyOrNull(defValue)) {
                    propUser.setValue(k.toString(), sV);
                }
            });

            // Saved only after the merge loop, so the file on disk gains the filled-in defaults.
            propUser.saveFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read after the merge, so each field holds the user value or, if that was empty, the
        // default.
        orb_root_path = propUser.getValue("ORB_ROOT");

        orb_web_root_path = propUser.getValue("ORB_WEB_ROOT");

        auth_path = propUser.getValue("AUTH");

        enterprise_listing_path = propUser.getValue("ENTERPRISE_LISTING");

        enterprise_quota_path = propUser.getValue("ENTERPRISE_QUOTA");

        workspace_path = propUser.getValue("WORKSPACE");

        project_path = propUser.getValue("PROJECT");
    }

    public void saveOrbConfig() {
        // Setters only change the fields; nothing reaches disk until this method runs, and it
        // writes all seven keys each time.
        propUser.setValue("ORB_ROOT", orb_root_path);
        propUser.setValue("ORB_WEB_ROOT", orb_web_root_path);
        propUser.setValue("AUTH", auth_path);
        propUser.setValue("ENTERPRISE_LISTING", enterprise_listing_path);
        propUser.setValue("ENTERPRISE_QUOTA", enterprise_quota_path);
        propUser.setValue("WORKSPACE", workspace_path);
        propUser.setValue("PROJECT", project_path);

        propUser.saveFile();
    }

    // 初始化属性对象
    public OrbPropertyUtil() {
        readOrbConf();
    }

    public static OrbPropertyUtil getWorkbenchInstance() {
        // The flag is static and set before the null check; once an instance exists, later calls
        // to either getter return that same object without rereading the config.
        isWorkbench = true;
        if (instance == null) {
            instance = new OrbPropertyUtil();
        }

        return instance;
    }

    public static OrbPropertyUtil getMainInstance() {
        isWorkbench = false;
        if (instance == null) {
            instance = new OrbPropertyUtil();
        }

        return instance;
    }

    public String getOrb_root_path() {
        return orb_root_path;
    }

    public void setOrb_root_path(String orb_root_path) {
        this.orb_root_path = orb_root_path;
    }

    public String getAuth_path() {
        return auth_path;
    }

    public void setAuth_path(String auth_path) {
        this.auth_path = auth_path;
    }

    public String getEnterprise_listing_path() {
        return enterprise_listing_path;
    }

    public void setEnterprise_listing_path(String enterprise_listing_path) {
        this.enterprise_listing_path = enterprise_listing_path;
    }

    public String getEnterprise_quota_path() {
        return enterprise_quota_path;
    }

    public void setEnterprise_quota_path(String enterprise_quota_path) {
        this.enterprise_quota_path = enterprise_quota_path;
    }

    public String getWorkspace_path() {
        return workspace_path;
    }

    public void setWorkspace_path(String workspace_path) {
        this.workspace_path = workspace_path;
    }

    public String getProject_path() {
        return project_path;
    }

    public void setProject_path(String project_path) {
        this.project_path = project_path;
    }

    public String getOrb_web_root_path() {
        return orb_web_root_path;
    }

    public void setOrb_web_root_path(String orb_web_root_path) {
        this.orb_web_root_path = orb_web_root_path;
    }
}
