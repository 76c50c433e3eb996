/*
 * Holds a version string and build label with derived display forms: getSimpleVersion trims a
 * dotted version to three parts, getVersionWithV prefixes that result, getFullInfo formats both
 * values into one line, and getProductName tidies the stored name.
 */
package com.drametia.atom.constants.application;

import com.drametia.support.tools.StringUtil;

public class VersionInfo {
    // 软件精简版本信息生成用参数
    private static final String SIMPLE_VERSIONINFO = "%s.%s.%s";

    // 软件详细版本信息生成用参数
    private static final String FULL_VERSIONINFO = "版本号：V%s ( Build %s )";

    private String version;

    private String build;

    // 软件ID
    private String softwareID;

    // GUID
    private String guid;

    // 版本描述名称
    private String name;

    public VersionInfo() {
    };

    public VersionInfo(String version, String build) {
        this.version = version;
        this.build = build;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the build
     */
    public String getBuild() {
        return build;
    }

    /**
     * @param build the build to set
     */
    public void setBuild(String build) {
        this.build = build;
    }

    /**
     * Both version and build must be non-null; empty strings still count as valid.
     */
    public boolean isValid() {
        if (version != null && build != null) {
            return true;
        }
        return false;
    }

    // 取得精简版本信息，取前三个
    public String getSimpleVersion() {
        if (version == null) {
            return null;
        }

        // The dot is escaped because split takes a regex, where a bare "." would match every
        // character.
        String[] versions = version.split("\\.");
        String simpleVersion = version;
        // Only four or more parts are cut: "5.2.1.1030" becomes "5.2.1", while "5.2.1" or "5.2" is
        // returned unchanged.
        if (versions.length >= 4) {
            simpleVersion = String.format(SIMPLE_VERSIONINFO, versions[0], versions[1], versions[2]);
        }

        return simpleVersion;
    }

    // 根据版本号，获取带V的版本号
    public String getVersionWithV() {
        // 将版本号加上V前缀并返回
        String ver = getSimpleVersion();
        if (StringUtil.isEmpty(ver)) {
            return "";
        }
        // The check ignores case, so "v5.2.1" keeps its lowercase prefix and "5.2.1" becomes
        // "V5.2.1".
        if (!ver.toUpperCase().startsWith("V")) {
            ver = "V" + ver;
        }
        return ver;
    }

    public String getFullInfo() {
        // A null version or build is formatted as the text "null".
        return String.format(FULL_VERSIONINFO, version, build);
    }

    public String getSoftwareID() {
        return softwareID;
    }

    public void setSoftwareID(String softwareID) {
        this.softwareID = softwareID;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public String getProductName() {
        // An empty or null name is returned unchanged.
        if (StringUtil.isStringEmptyOrNull(name)) {
            return name;
        }

        String pName = name.replaceAll("64位", "").replaceAll("（", "(").replaceAll("）", ")");

        // Removing "64位" from a bracketed suffix leaves empty brackets, so "Tool（64位）" becomes
        // "Tool()" and then "Tool".
        if (pName.endsWith("()")) {
            pName = pName.substring(0, pName.length() - 2);
        }

        return pName;
    }

    public void setName(String name) {
        this.name = name;
    }
}
