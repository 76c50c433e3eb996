/*
 * Keyword filter that hides Listing rows whose display code and full name both lack the current
 * keyword. Non-listing rows always pass, and a null or empty keyword passes everything.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * <pre>
 * 浙江模版批量编制-清单关键字过滤
 * 检查 Listing 显示编码和名称是否含有关键字
 * </pre>
 */
public class ZJListingGridKeyWordFilter extends ViewerFilter {
	/**
	 * Set from the top filter box. null means no filtering.
	 */
	private String keyWord;
	
	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	/**
	 * Containers and captions are kept whatever the keyword, so a parent can stay visible with
	 * none of its listings shown.
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		/** 空过滤，显示全部 */
		if(StringUtil.isStringEmptyOrNull(keyWord)) return true;
		
		/** 只过滤清单项   */
		if(element instanceof Listing) return isMatch((Listing)element);
		return true;
	}

	/**
	 * 判断是否符合匹配条件 
	 * @param l 清单
	 * @return 含有关键字返回 true ,不含返回 false
	 */
	private boolean isMatch(Listing l) {
		// Plain case-sensitive substring test. For example, keyword "0101" matches code
		// "010101001". Empty or null codes and names never match.
		if((!StringUtil.isStringEmptyOrNull(l.getDispCode()) && l.getDispCode().contains(keyWord)) || 
				(!StringUtil.isStringEmptyOrNull(l.getFullName()) && l.getFullName().contains(keyWord))) return true;
		return false;
	}
}
