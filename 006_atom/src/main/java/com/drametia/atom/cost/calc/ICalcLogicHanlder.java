package com.drametia.atom.cost.calc;

import com.drametia.atom.cost.business.exception.BusinessException;

/**
 * 算法逻辑处理器
 */
public interface ICalcLogicHanlder<T> {
	
	/**
	 * 处理算法逻辑
	 * @param sourceItem 源对象
	 * @throws BusinessException
	 */
	public void handle(T sourceItem) throws BusinessException;

}
