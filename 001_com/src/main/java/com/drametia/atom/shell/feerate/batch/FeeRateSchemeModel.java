/*
 * Holds one fee-rate adjustment scheme: its name, its list of FeeRateDictOption items, and two
 * flags that mark a system default scheme and unsaved changes. The constructor and setItems store
 * the list by reference, so the caller and the model share it. clone makes a deep copy for
 * independent editing. The two filter methods return the items that carry a current value or a
 * last value.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 费率调整方案对象
 */

public class FeeRateSchemeModel implements Cloneable
{
    public FeeRateSchemeModel()
    {
    	
    }
    
    public FeeRateSchemeModel(String name,List<FeeRateDictOption> items,
            boolean systemed, boolean changed)
    {
        this.name = name;
        this.setItems( items );
        this.systemed = systemed;
        this.changed = changed;
    }

    /**
     * 名称
     */
    private String name;

    /**
     * 费率项
     */
    private List<FeeRateDictOption> items;
    
    /**
     * 是否为系统默认的计算方案
     */
    private boolean systemed ;
    
    /**
     *  是否做了改变
     */
    private boolean changed ;
    
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setItems( List<FeeRateDictOption> items )
    {
        this.items = items;
    }
    
    public List<FeeRateDictOption> getItems()
    {
        return items;
    }

    /**
     * Returns null, not an empty list, when items is null or empty. Otherwise it returns a new
     * list of the same option objects whose value is non-null; three items with one value set
     * yield a list of one.
     */
    public List<FeeRateDictOption> getItemHasValue()
    {
    	if(CollectionUtil.isEmpty( items ))
    	{
    		return null;
    	}
    	
    	List<FeeRateDictOption> result = new ArrayList<FeeRateDictOption>();
    	for ( FeeRateDictOption option : items )
		{
    		if ( option.getValue( ) != null )
    		{
    			result.add( option );
			}
		}
        return result;
    }
    
    public boolean isSystemed()
    {
        return systemed;
    }

    public void setSystemed( boolean systemed )
    {
        this.systemed = systemed;
    }

    
    public boolean isChanged()
    {
        return changed;
    }

    public void setChanged( boolean changed )
    {
        this.changed = changed;
    }

    @Override
    public FeeRateSchemeModel clone() throws  CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so items is replaced below with a list of cloned
        // options. A null list stays null, and an empty one becomes a new empty list.
        FeeRateSchemeModel model = (FeeRateSchemeModel) super.clone();
        if ( items != null )
        {
            model.items = new ArrayList<FeeRateDictOption>( );
            if ( !items.isEmpty() )
            {
                for ( FeeRateDictOption item : items )
                {
                    model.items.add( item.clone() );
                }
            }
        }
        return model;
    }

    /**
     * Follows the same null and empty rules as getItemHasValue, but filters on lastValue.
     */
    public List<FeeRateDictOption> getItemHasLastValue()
    {
        if (CollectionUtil.isEmpty( items ))
        {
            return null;
        }
        
        List<FeeRateDictOption> result = new ArrayList<FeeRateDictOption>();
        for ( FeeRateDictOption option : items )
        {
            if ( option.getLastValue() != null )
            {
                result.add( option );
            }
        }
        return result;
    }
}
