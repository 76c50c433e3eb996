/*
 * Keeps an ordered list of audit tags, each with a name and a remark, and uses a tag's position in
 * the list as its index.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 审核标签管理器
 * 
 */
public class AuditTagManager {

	private List<AuditTag> auditTags = new ArrayList<AuditTag>();

	public List<AuditTag> getAuditTags() {
		return auditTags;
	}

	public void removeTag(AuditTag tag) {
		if (tag == null)
			return;

		auditTags.remove(tag);
	}

	/**
	 * 添加某个审核标签
	 * 
	 * @param name
	 * @param remark
	 * @return -1 不合法的名称 其它：对应的审核标签序号
	 */
	public int addTag(String name, String remark) {
		if (StringUtil.isStringEmptyOrNull(name))
			return -1;
		int index = 0;
		// A tag with the same name is reused and its position returned; its remark is left
		// unchanged.
		for (AuditTag tag : auditTags) {
			if (StringUtil.sameStr(tag.getName(), name)) { 
				return index;
			}
			index ++;
		}
		AuditTag auditTag = new AuditTag();
		auditTag.setRemark(remark);
		auditTag.setName(name);

		auditTags.add(auditTag);
		// The new tag sits at the end, so its index is the list size minus one; for example, with
		// three existing tags the new one gets index 3.
		return auditTags.size() - 1;
	}

	/**
	 * 根据代号查询标签
	 * @param name
	 * @return
	 */
	public AuditTag find(String name) {
		
		for (AuditTag tag : auditTags) {
			if (StringUtil.sameStr(tag.getName(), name)) {
				return tag;
			}
		}
			
		return null;
	}
	
	/**
	 * 获取所有不同的标签编码列表
	 * @return
	 */
	public List<String> getTagNames(){
		List<String> result = new ArrayList<String>();
		for(AuditTag tag: auditTags){
			result.add(tag.getName());
		}
		return result;
	}

	/**
	 * 获取审核标签选择器的数据
	 * @return
	 */
	public String[][] getAuditTagInfo() {
		// Each row is one tag in list order, with the name in column 0 and the remark in column 1.
		String[][] result = new String[auditTags.size()][2];
		for(int i =0;i<auditTags.size();i++){
			AuditTag auditTag = auditTags.get(i);
			result[i][0] = auditTag.getName();
			result[i][1] = auditTag.getRemark();
		}
		return result;
	};
}
