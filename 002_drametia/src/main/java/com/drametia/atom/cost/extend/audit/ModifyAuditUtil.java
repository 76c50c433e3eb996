/*
 * Static helpers that set a pre-audit quantity or unit price on a quota or listing and then
 * refresh the dependent figures. Each setter first checks a lock flag on the owning Project and
 * creates the audit object through CostAuditManager if it is missing. It ignores changes no larger
 * than LIMIT. A real change goes to calcAudit, which notifies the item. Then, depending on the
 * project parameter AUTO_RECALC_AUDIT, it either recalculates the whole project or rounds the
 * item's price and total locally.
 */
package com.drametia.atom.cost.extend.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.FormatUtil;

/**
 * 建立审前量价的方法
 */
public class ModifyAuditUtil {

	//当做临界点来判断的修改量
	private static final double LIMIT = 0.0000001;

    /**
     * 建立审前数量
     *
     * @param quota    定额
     * @param auditQty 定额的审前数量
     */
    public static void modifyAuditQty(Quota quota, double auditQty) {

    	//检查锁定审前量
    	if(isQuotaAuditQtyLock(quota)) {
    		// A locked quantity leaves the quota untouched; no audit object is created either.
    		return;
    	}
    	
        ModifyAuditUtil.createAuditIfNotExist(quota);
        //获取审前量价对象
        QuotaAudit audit = (QuotaAudit) quota.getAudit();
        // Values within LIMIT count as unchanged: with 2.5 stored, a new 2.50000005 differs by
        // 5e-8, so nothing is set or recalculated.
        if (Math.abs(audit.getAuditQty() - auditQty) > LIMIT) {
            //设置审前数量
            audit.setAuditQty(auditQty);
            //重新计算审前量价
            ModifyAuditUtil.calcAudit(quota, audit.getAuditPrice(), audit.getAuditQty());
        }
    }
    
    /**
     * 是否锁定定额审前量
     * @param costItem 成本项
     * @return 所属工程锁定定额审前量时为true
     */
    public static boolean isQuotaAuditQtyLock(CostItem costItem) {
    	
    	// An item whose root is not a Project, including a null root, counts as unlocked; the
    	// three other lock checks below follow the same rule.
    	IBaseItem root = costItem.getRoot();
    	
		if(root instanceof Project) {
			Project project = (Project)root;
			return project.isQuotaAuditQtyLock();
		}
		
		return false;
    }

    /**
     * 建立审前数量
     *
     * @param listing  定额组
     * @param auditQty 定额组的审前数量
     */
    public static void modifyAuditQty(Listing listing, double auditQty) {
    	
    	//检查锁定审前量
    	if(isListingAuditQtyLock(listing)) {
    		return;
    	}
    	
        ModifyAuditUtil.createAuditIfNotExist(listing);
        ListingAudit audit = (ListingAudit) listing.getAudit();
        if (Math.abs(audit.getAuditQty() - auditQty) > LIMIT) {
            audit.setAuditQty(auditQty);
            // The stored price is passed unchanged, since only the quantity was edited.
            ModifyAuditUtil.calcAudit(listing, audit.getAuditPrice(), audit.getAuditQty());
        }
    }
    
    /**
     * 是否锁定定额组审前量
     * @param costItem 成本项
     * @return 所属工程锁定定额组审前量时为true
     */
    public static boolean isListingAuditQtyLock(CostItem costItem) {
    	
    	IBaseItem root = costItem.getRoot();
    	
		if(root instanceof Project) {
			Project project = (Project)root;
			return project.isListingAuditQtyLock();
		}
		
		return false;
    }


    /**
     * 建立审前单价
     *
     * @param listing    定额组
     * @param auditPrice 定额组的审前单价
     */
    public static void modifyAuditPrice(Listing listing, double auditPrice) {
    	
    	//检查锁定审前价
    	if(isListingAuditPriceLock(listing)) {
    		return;
    	}
    	
        ModifyAuditUtil.createAuditIfNotExist(listing);
        ListingAudit audit = (ListingAudit) listing.getAudit();
        if (Math.abs(audit.getAuditPrice() - auditPrice) > LIMIT) {
            audit.setAuditPrice(auditPrice);
            // The new price is combined with the quantity already stored on the audit.
            ModifyAuditUtil.calcAudit(listing, auditPrice, audit.getAuditQty());
        }
    }
    
    /**
     * 是否锁定定额组审前价
     * @param costItem 成本项
     * @return 所属工程锁定定额组审前价时为true
     */
    public static boolean isListingAuditPriceLock(CostItem costItem) {
    	
    	IBaseItem root = costItem.getRoot();
    	
		if(root instanceof Project) {
			Project project = (Project)root;
			return project.isListingAuditPriceLock();
		}
		
		return false;
    }

    /**
     * 建立审前单价
     *
     * @param quota      定额
     * @param auditPrice 定额的审前单价
     */
    public static void modifyAuditPrice(Quota quota, double auditPrice) {
    	
    	//检查锁定审前价
    	if(isQuotaAuditPriceLock(quota)) {
    		return;
    	}
    	
        ModifyAuditUtil.createAuditIfNotExist(quota);
        QuotaAudit audit = (QuotaAudit) quota.getAudit();
        if (Math.abs(audit.getAuditPrice() - auditPrice) > LIMIT) {
            audit.setAuditPrice(auditPrice);
            //修改单价成本项数据
            if (audit.getTabAudit() != null) {
                //修改综合单价的成本项
                NormalCalcCostItemAudit cAudit = audit.getTabAudit().getAudit("ZHDJ");
                if (cAudit != null) {
                    //保留5位小数
                    cAudit.setAuditBaseExpr(FormatUtil.roundDecimal(auditPrice, 5));
                    cAudit.setAuditBaseValue(auditPrice);
                    cAudit.setAuditRate(100.0);
                    cAudit.setAuditTotal(auditPrice);
                }
            }
            ModifyAuditUtil.calcAudit(quota, auditPrice, audit.getAuditQty());
        }
    }
    
    /**
     * 是否锁定定额审前价
     * @param costItem 成本项
     * @return 所属工程锁定定额审前价时为true
     */
    public static boolean isQuotaAuditPriceLock(CostItem costItem) {
    	
    	IBaseItem root = costItem.getRoot();
    	
		if(root instanceof Project) {
			Project project = (Project)root;
			return project.isQuotaAuditPriceLock();
		}
		
		return false;
    }

    /**
     * 建立审前单价的表达式
     *
     * @param quota      定额
     * @param auditPrice 定额的审前单价
     * @param auditExpr  定额的审前单价的表达式
     */
    public static void modifyAuditPriceWithExpr(Quota quota, double auditPrice,
                                                String auditExpr) {
    	//检查锁定审前价
    	if(isQuotaAuditPriceLock(quota)) {
    		return;
    	}
    	
        ModifyAuditUtil.createAuditIfNotExist(quota);
        QuotaAudit audit = (QuotaAudit) quota.getAudit();
        if (Math.abs(audit.getAuditPrice() - auditPrice) > LIMIT) {
            audit.setAuditPrice(auditPrice);
            //修改单价成本项数据
            if (audit.getTabAudit() != null) {
                //修改综合单价的成本项
                NormalCalcCostItemAudit cAudit = audit.getTabAudit().getAudit("ZHDJ");
                if (cAudit != null) {
                    // Unlike modifyAuditPrice, the caller's expression text is stored verbatim,
                    // while base value and total take the numeric price; the number is not derived
                    // from the text here.
                    cAudit.setAuditBaseExpr(auditExpr);
                    cAudit.setAuditBaseValue(auditPrice);
                    cAudit.setAuditRate(100.0);
                    cAudit.setAuditTotal(auditPrice);
                }
            }
            ModifyAuditUtil.calcAudit(quota, auditPrice, audit.getAuditQty());
        }
    }

    /**
     * 没有审前量价则创建
     *
     * @param item 定额或定额组项
     */
    public static void createAuditIfNotExist(CostItem item) {
        // An existing audit is kept as is; buildAuditItem is called only when hasAudit is false.
        if (!item.hasAudit()) {
            CostAuditManager.getInstance().buildAuditItem(item, false);
        }
    }


    /**
     * 计算审前量价并发出通知
     *
     * @param item       定额或定额组项
     * @param auditPrice 定额或定额组项的审前单价
     * @param auditQty   定额或定额组项的审前数量
     */
    private static void calcAudit(CostItem item, double auditPrice, double auditQty) {
        //通知审前量价模型
        item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
        // The cast requires the item's root to be a Project; any other root throws
        // ClassCastException here, after the notification above has already been sent.
        Project project = (Project) item.getRoot();
        IProjectParam projParam = project.getProjectParam();

        //根据项目参数中是否要求实时计算审前量价，
        // 选择性的统一计算所有审前量价
        boolean recalcFlag = projParam.getBoolParam("AUTO_RECALC_AUDIT");
        // Without auto recalculation only this item changes. Its price is rounded to the
        // configured precision and written back, and the total is taken from the rounded price.
        // E.g. 3.146 at 2 places becomes 3.15, and quantity 2 gives a total of 6.30 rather than
        // 6.292. With auto recalculation the whole project recomputes its audits instead.
        if (!recalcFlag) {
            //根据审前精度设置计算审前合计的小数位数
            int totalDec = projParam.getAuditPrecision(item, "Total");
            //根据审前精度设置计算单价的小数位数
            int priceDec = projParam.getAuditPrecision(item, "Price");
            //单价四舍五入
            auditPrice = FuncMath.roundFloatTo(auditPrice, priceDec);
            if (item instanceof Listing) {
                ((ListingAudit) item.getAudit()).setAuditPrice(auditPrice);
            } else if (item instanceof Quota) {
                ((QuotaAudit) item.getAudit()).setAuditPrice(auditPrice);
            }
            //重新计算金额，并且四舍五入
            double tempTotal = FuncMath.roundFloatTo((auditPrice * auditQty), totalDec);
            //将金额重新赋值
            ((BaseAudit) item.getAudit()).setAuditTotal(tempTotal);
        } else {
            // 计算审前量价
            project.calcAudit();
        }
    }
}
