/*
 * Holds the server-side action names that listing query requests target, one constant per record
 * kind.
 */
package com.drametia.atom.shell.listingconv.query.service;

public class ServiceConstant {
    // 服务器端URL--清单
    public static final String LISTING_SERVER_URL="listingQueryAction";
    // 服务器端URL--定额
    public static final String QUOTA_SERVER_URL="quotaQueryAction";
    // 服务器端URL--主材
    public static final String MATERIAL_SERVER_URL="materialQueryAction";
    // 服务器端URL--内容
    public static final String CONTENT_SERVER_URL="contentQueryAction";
    // 服务器端URL--工作内容
    public static final String WORKCONTENT_SERVER_URL="workContentAction";
    /**
     * Carries the same action name as WORKCONTENT_SERVER_URL, so both constants route to one
     * action.
     */
    public static final String PROJECTNOTICE_SERVER_URL="workContentAction";
    
}
