/*
 * Pairs one option with the operations applied when it is chosen; the operation list starts empty,
 * and the setter stores the given list itself.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 降效条件的一个选项及选中它时执行的操作
 */
public class OptionOperate {

	private JXOption option;

	private List<IOperate> operates = new ArrayList<IOperate>();

	public JXOption getOption() {
		return option;
	}

	public void setOption(JXOption option) {
		this.option = option;
	}

	public List<IOperate> getOperates() {
		return operates;
	}

	public void setOperates(List<IOperate> operates) {
		this.operates = operates;
	}
}
