/*
 * Keeps two shared lists of rules: one decides whether a quota's quantity may be edited, the other
 * whether the engine may delete a quota automatically. The static block gives each list one
 * default rule, and the add methods append more but skip null. The check methods run the rules in
 * the order they were added and return false at the first rule that refuses, so a quota passes
 * only when every rule agrees.
 */
package com.drametia.atom.cost.business.listing;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额数量调整是否允许判定类，外部通过实现接口的方式，实现自己的业务逻辑，
 * 所有判定均通过时才允许调整、允许删除。
 */
public class QuotaModifyJudgeService {

	/**
	 * Static and shared by all callers; no method here removes a rule, so a rule added once
	 * applies to every later check.
	 */
	private static final List<IQtyModifiableJudge> JUDGES = new ArrayList<IQtyModifiableJudge>();
	private static final List<IQuotaAutoDeleteJudge> QUOTADELETEJUDGES = new ArrayList<IQuotaAutoDeleteJudge>();

	static {
		//缺省实现，对所有非AutoSum的允许修改
		JUDGES.add(new IQtyModifiableJudge() {
			@Override
			public boolean isModifiable(Quota quota) {
				return !quota.isAutoSum();
			}
		});
		//缺省实现，对所有无主定额的允许删除
		QUOTADELETEJUDGES.add(new IQuotaAutoDeleteJudge(){
			@Override
			public boolean canDelete(Quota quota) {
				// A null main-quota list counts the same as an empty one, so either allows
				// deletion.
				return (quota.getMainQuotas() == null ||
						quota.getMainQuotas().size() ==0);
			}
		});
	}

	/**
	 * 定额数量是否允许修改的判定
	 */
	public interface IQtyModifiableJudge {
		boolean isModifiable(Quota quota);
	}

	/**
	 * 定额是否由引擎自动删除
	 */
	public interface IQuotaAutoDeleteJudge {
		boolean canDelete(Quota quota);
	}

	/**
	 * 增加数量是否允许修改的判定
	 */
	public static void addQtyModifableJudge(IQtyModifiableJudge judge) {
		if(judge != null) {
			JUDGES.add(judge);
		}
	}

	/**
	 * 增加删除判定
	 */
	public static void addQuotaAutoDeleteJudge(IQuotaAutoDeleteJudge judge) {
		if(judge != null) {
			QUOTADELETEJUDGES.add(judge);
		}
	}

	/**
	 * 定额数量是否允许修改
	 */
	public static boolean isQtyModifiable(Quota quota) {
		// With no rule refusing, the result stays true.
		boolean result = true;
		for(IQtyModifiableJudge judge: JUDGES) {
			if(!judge.isModifiable(quota)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * 定额是否允许删除
	 */
	public static boolean isQuotaAutoDelete(Quota quota) {
		boolean result = true;
		for(IQuotaAutoDeleteJudge judge: QUOTADELETEJUDGES) {
			if(!judge.canDelete(quota)) {
				result = false;
				break;
			}
		}
		return result;

	}
}
