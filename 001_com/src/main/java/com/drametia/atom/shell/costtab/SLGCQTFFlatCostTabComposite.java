/*
 * Project flat cost table composite that changes only the scheme file it reads; construction and
 * everything else come from SLProjectFlatCostTabComposite.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

/**
 * <p>Description: 各项对应工程措施项目费调增费！<p>
 *
 */
public class SLGCQTFFlatCostTabComposite extends SLProjectFlatCostTabComposite {
	/**
	 * 构造方法.
	 * @param parent
	 * @param style
	 * @param costTabCode
	 */
	public SLGCQTFFlatCostTabComposite(final Composite parent, final int style, final String costTabCode) {
		super(parent, style, costTabCode);
	}

	@Override
	protected String getSchemeName() {
		return "SL_CostTabTableScheme.xml";
	}
}
