package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.Result;

/**
 * 定额调整命令
 */
public class AdjustMaterialCommand extends ContentCommonCommand{
	private String adjExpr;
	private Quota quota;
	private String description;

	/**
	 * 定额及调整表达式
	 * @param quota 定额
	 * @param adjExpr 函数表达式
	 * @param dsescription 命令描述
	 */
	public AdjustMaterialCommand(Quota quota,
			String adjExpr,String dsescription) {
		super(quota);
		
		this.adjExpr = adjExpr;
		this.quota = quota;
		this.description = dsescription;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#execute()
	 */
	@Override
	public Result execute() {
		// The expression is appended exactly as given; it is not validated or checked for
		// duplicates here.
		try {
			// 追加调整项到此定额
			quota.addAdjust(adjExpr,null,null);
		} catch (BusinessException e) {
			return fail("调整材料出错");
		}
		
		return Result.ok();
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.Command#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.command.UndoableCommand#undo()
	 */
	@Override
	public Result undo() {
		// 撤销添加的cost fun
		return doQuotaAdjust();
	}
}
