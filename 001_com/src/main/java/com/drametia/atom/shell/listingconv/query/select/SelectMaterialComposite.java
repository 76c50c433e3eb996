/*
 * A material picker with a chapter tree and a material table, both driven by the MateDest held in
 * mateDes. The tree fetches sub-chapters from IMaterialService for that type, and setMateDes hands
 * the type to the content composite before reloading the tree and re-querying. Callers can attach
 * a mate info provider and raw table listeners after construction. locateMaterial expands the tree
 * through one code prefix per level, with level lengths that depend on whether the item is a
 * custom or a system material, and then positions the table on the material code.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

/**
 * 选择人材机组件
 */
public class SelectMaterialComposite extends BaseSelectComposite {

	/** 人材机服务 */
	private IMaterialService materialService;
	/** 人材机内容组件 */
	protected SelectMaterialContentComposite selectMaterialContentComposite;
	/** 人材机配置 记录人材机类型等 */
	protected MateDest mateDes;

	/**
	 * 构造
	 * 
	 * @param parent
	 *            父容器
	 * @param optionParams
	 *            可选参数
	 */
	public SelectMaterialComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams);
	}

	@Override
	protected BaseSelectContentComposite createContentComposite(Composite parent) {
		// The empty anonymous subclass adds nothing; the field keeps the concrete type for
		// setMateDes and setMateInfoProvider.
		this.selectMaterialContentComposite = new SelectMaterialContentComposite(parent, this.optionParams) {
		};
		return this.selectMaterialContentComposite;
	}
	
	public void setMateInfoProvider(ISelMateInfoProvider mateInfoProvider){
		// Requires createContentComposite to have run, because the content composite is
		// dereferenced directly.
		this.selectMaterialContentComposite.setMateInfoProvider(mateInfoProvider);
	}

	/**
	 * 添加人材机内容的事件监听
	 * 
	 * @param type
	 *            事件类型
	 * @param listener
	 *            监听器
	 */
	public void addContentTableListiner(int type, Listener listener) {
		// The listener is attached straight to the content table with an SWT event type such as
		// SWT.MouseDoubleClick.
		this.selectContentComposite.getTable().addListener(type, listener);
	}

	/**
	 * 设置人材机查询数据源类型
	 * 
	 * @param mateDes
	 *            人材机查询数据源类型
	 */
	public void setMateDes(MateDest mateDes) {
		// A null type is ignored, and a type with the same source key as the current one also
		// returns, so the reload and the query run only on a change.
		if (mateDes == null) {
			return;
		}
		if (this.mateDes != null && mateDes != null
				&& StringUtil.sameStr(this.mateDes.getSourceKey(), mateDes.getSourceKey())) {
			return;
		}
		this.mateDes = mateDes;

		// 设置数据源类型
		this.selectMaterialContentComposite.setMateDes(mateDes);
		// The content composite receives the new type before the tree reload, and mateDes is
		// already set because the tree's getSubChapters reads it.
		this.chapterTreeComposite.setChapterTreeInput();

		// 查询列表
		this.doQueryList();
	}

	/**
	 * @return
	 * @Description 获取人材机服务
	 */
	private IMaterialService getMaterialService() {
		// The service is created on first use and kept in the field for later calls.
		if (materialService == null) {
			materialService = ServiceFactory.createService(IMaterialService.class);
		}
		return materialService;
	}

	@Override
	protected BaseSelChapterTreeComposite createLeftTreeComposite(Composite parent) {
		return new BaseSelChapterTreeComposite(parent) {
			@Override
			public List<Chapter> getSubChapters(String chapterCode) {
				// Chapters come from the service for the given chapter code and the current
				// mateDes, which is null until setMateDes is first called.
				return SelectMaterialComposite.this.getMaterialService().queryChapters(chapterCode,
						SelectMaterialComposite.this.mateDes);
			}
		};
	}
	
	/**
	 * 定位人材机
	 * @param material
	 */
	public void locateMaterial(Material material) {
		if (material==null) {
			return;
		}
		List<String> lstSubChapterCode = null;
		// The material's type serves as its chapter code, and its mate code is the row to locate.
		String chapterCode = material.getType();
		String code = material.getMateCode();
		
		// Prefixes are computed before the blank checks; a blank type already gives null there.
		lstSubChapterCode = this.getMaterialChapterCodesByLevel(chapterCode,material.getMateSrc());
		
		if (chapterCode==null || chapterCode.trim().equals("") || code==null || code.trim().equals("")) {
			return;
		}
		
		// The table is queried to the material code only if the tree reaches the chapter node.
		TreeNode chapterNode = this.chapterTreeComposite.expand2Chapter(lstSubChapterCode);
		if (null!=chapterNode) {
			this.selectContentComposite.queryList4Location(chapterCode, code);
		}		
	}

	/**
	 * 按层级逐级返回材机分部的编号
	 * @param chapterCode 材机分部代号
	 * @return 定位到的材机分部编号，每一级一个
	 */
	private List<String> getMaterialChapterCodesByLevel(String chapterCode, MateSource mateSource) {
		
		if (chapterCode == null || chapterCode.trim().equals("")) {
			return null;
		}
		List<String> lstSubChapterCode = new ArrayList<String>();
		ChapterManager chapterManager = ChapterManager.getInstance();
		int currentLength = 0;
		int nextLength = 0;
		// The code's length caps every prefix, so the last prefix added is always the whole code.
		int length = chapterCode.length();
		// Custom materials use the level lengths for 'C', and all other sources use those for 'S'.
		char mateType = (mateSource==MateSource.CustomMate)?'C':'S';
		while (lstSubChapterCode.isEmpty() || !lstSubChapterCode.get(lstSubChapterCode.size() - 1).equals(chapterCode)) {
			currentLength  =  nextLength;
			
			nextLength = chapterManager.getNextLengthOfMate(currentLength, mateType);
			
			// 下一级长度超出编号长度时，取整个编号
			if (nextLength > length) {
				// Example: with level lengths 2, 4 and 6 and the code "01020", the prefixes are
				// "01", "0102" and "01020" (6 clamped to 5), which equals the code and ends the
				// loop.
				nextLength = length;
			}
			
			lstSubChapterCode.add(chapterCode.substring(0, nextLength));
		}
		return lstSubChapterCode;
	}

}
