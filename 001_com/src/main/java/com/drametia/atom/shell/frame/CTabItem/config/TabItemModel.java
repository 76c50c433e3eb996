/*
 * Configuration bean for one tab: its title, whether it is the default page, and two CreateCls
 * entries, one for the tab item class and one for its container class. Each CreateCls names a
 * class and lists ContainerParam entries, each pairing a parameter type with a string value.
 * TabItemSchemePersistent registers these classes with its ConfigAssistant when it reads a layout
 * scheme. The classes only hold values, with no checks. CreateCls and ContainerParam are inner,
 * non-static classes, so each instance is tied to an enclosing TabItemModel.
 */
package com.drametia.atom.shell.frame.CTabItem.config;

import java.util.List;

/**
 * TTabFolder的元素布置
 * 
 */
public class TabItemModel
{
    
    /** 标题显示 */
    private String name;
    
    /**
     * 参数布局类
     * 
     */
    public class CreateCls
    {
        /** 类名 */
        private String name;
        
        /** 参数集合 */
        private List<ContainerParam> params;
        
        /**
         * Null until setParams is called; the list is returned as held, not copied.
         */
        public List<ContainerParam> getParams()
        {
            return params;
        }
        
        public void setParams(List<ContainerParam> params)
        {
            this.params = params;
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
    }
    
    /**
     * TabItem参数布局
     * 
     */
    public class ContainerParam
    {
        /** 类型 */
        private Class<?> pClass;
        
        /** 参数值 */
        private String value;
        
        /**
         * The type is kept as a Class while the value stays a String; this bean does no conversion
         * between them.
         */
        public Class<?> getpClass()
        {
            return pClass;
        }
        
        public void setpClass(Class<?> pClass)
        {
            this.pClass = pClass;
        }
        
        public String getValue()
        {
            return value;
        }
        
        public void setValue(String value)
        {
            this.value = value;
        }
        
    }
    
    /** 是否是默认页 **/
    private boolean defaultPage = false;
    
    /** TabItem类 */
    private CreateCls tabItemClass;
    
    /** 容器类 */
    private CreateCls containerClass;
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Null until set, as is containerClass.
     */
    public CreateCls getTabItemClass()
    {
        return tabItemClass;
    }
    
    public void setTabItemClass(CreateCls tabItemClass)
    {
        this.tabItemClass = tabItemClass;
    }
    
    public CreateCls getContainerClass()
    {
        return containerClass;
    }
    
    public void setContainerClass(CreateCls containerClass)
    {
        this.containerClass = containerClass;
    }
    
    /**
     * False unless set explicitly.
     */
    public boolean isDefaultPage()
    {
        return defaultPage;
    }
    
    public void setDefaultPage(boolean defaultPage)
    {
        this.defaultPage = defaultPage;
    }
    
}
