/*
 * Offers a fixed array of strings as proposals by passing them to JFace's
 * SimpleContentProposalProvider.
 */
package com.drametia.basic.ui.grid.fieldassist;

import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;

/**
 * 文本内容提示：从给定的一组文字中提示
 */
public class TextContentProposalProvider extends SimpleContentProposalProvider {

	public TextContentProposalProvider(String[] proposals) {
		super(proposals);
	}
}
