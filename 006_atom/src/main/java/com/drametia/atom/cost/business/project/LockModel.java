/*
 * Names the two lock modes, controlling-price and bidding, each with a display label, plus checks
 * for which mode a possibly null value is in.
 */
package com.drametia.atom.cost.business.project;

public enum LockModel
{
    /**
     * 控制价模式下的锁定
     */
    IN_CONTROLING("控制价模式"),
    /**
     * 投标模式下的锁定
     */
    IN_BIDING("投标模式");
    private String name;

    public String getName()
    {
        return name;
    }

    private LockModel(String name)
    {
        this.name = name;
    }

    /**
     * 是否处于控制价模式
     * @param model
     * @return
     */
    public static boolean isInControlling(LockModel model)
    {
        // A null model counts as neither mode, here and in isInBiding.
        if (model == null)
        {
            return false;
        }
        
        if (model == LockModel.IN_CONTROLING)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * 是否处于投标模式
     * @param model
     * @return
     */
    public static boolean isInBiding(LockModel model)
    {
        if (model == null)
        {
            return false;
        }
        
        if (model == LockModel.IN_BIDING)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * 是否处于上述两个模式中
     * @param model
     * @return
     */
    public static boolean isInModel(LockModel model)
    {
        // With only two constants, any non-null value is in one of the two modes.
        if (model != null)
        {
            return true;
        }
        
        return false;
    }

}
