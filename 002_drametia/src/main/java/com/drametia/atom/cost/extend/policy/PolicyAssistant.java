/*
 * Compares, resolves and switches the policy files executed on a project. The comparison helpers
 * match PolicyFile lists by name, and by version as well for differences; getIntactFiles swaps
 * each file for the factory's full copy, looked up by the project's cost quota name.
 * changeAreaScheme and clearAreaScheme follow the same path: build the scheme's files, merge them
 * with the executor's last executed files, let handleConflicts ask the user to confirm and strip
 * conflicts, then run the executor and record the scheme in the POLICY_AREA_SCHEME project
 * parameter. Nothing is undone or executed unless the dialog is confirmed.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyConflictManager;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PolicyAssistant {
	
	/**
	 * Positional check by name only: returns true on different sizes or on any index whose names
	 * differ, so [A,B] against [B,A] is true. Returns false when either list is null or empty, and
	 * versions are ignored.
	 */
	public static boolean hasDifferFiles(List<PolicyFile> sourceFiles,List<PolicyFile> targetFiles){
		if(CollectionUtil.isEmpty(sourceFiles) || CollectionUtil.isEmpty(targetFiles)) return false;
		if(sourceFiles.size() != targetFiles.size()) return true;
		for(int i=0;i<sourceFiles.size();i++){
			PolicyFile srcFile = sourceFiles.get(i);
			PolicyFile targetFile = targetFiles.get(i);
			if(!srcFile.getName().equals(targetFile.getName())) return true;
		}
		return false;
	}
	
	/**
	 * 传入源文件和目标文件得到不同的文件列表
	 * @param sourceFiles
	 * @param targetFiles
	 * @return
	 */
	public static List<PolicyFile> getDifferFiles(List<PolicyFile> sourceFiles,List<PolicyFile> targetFiles){
		List<PolicyFile> differFiles = new ArrayList<PolicyFile>();
		// If either side is empty, the other non-empty list is returned as is, which is the
		// caller's own list and not a copy. Both empty gives a new empty list.
		if(CollectionUtil.isEmpty(sourceFiles) || CollectionUtil.isEmpty(targetFiles)){
			if(!CollectionUtil.isEmpty(sourceFiles)){
				differFiles = sourceFiles;
			}else if(!CollectionUtil.isEmpty(targetFiles)){
				differFiles = targetFiles;
			}
			return differFiles;
		}
		// Otherwise the result is the difference in both directions by name plus version: source
		// [A v1, B v1] and target [A v2] give A v1, B v1, then A v2.
		List<PolicyFile> sourceDifferFiles = findDifferFiles(sourceFiles, targetFiles);
		if(!CollectionUtil.isEmpty(sourceDifferFiles)) differFiles.addAll(sourceDifferFiles);
		List<PolicyFile> targetDifferFiles = findDifferFiles(targetFiles, sourceFiles);
		if(!CollectionUtil.isEmpty(targetDifferFiles)) differFiles.addAll(targetDifferFiles);
		return differFiles;
	}
	
	/**
	 * 传入源文件和目标文件得到源文件中不同的文件列表
	 * @param srcFiles
	 * @param desFiles
	 * @return
	 */
	public static List<PolicyFile> findDifferFiles(List<PolicyFile> srcFiles,List<PolicyFile> desFiles){
		List<PolicyFile> differFiles = new ArrayList<PolicyFile>();
		// Each source file is kept unless some destination file has the same name and an equal
		// version. The cost is source size times destination size.
		for(PolicyFile firstFile : srcFiles){
			boolean isFind = false;
			for(PolicyFile secondFile : desFiles){
				if(secondFile.getName().equals(firstFile.getName()) && secondFile.getVersion()==firstFile.getVersion()){
					isFind = true;
					break;
				}
			}
			if(!isFind) differFiles.add(firstFile);
		}
		return differFiles;
	}
	
	/**
	 * 获取完整的政策文件
	 * @param name
	 * @param files
	 * @return
	 */
	public static List<PolicyFile> getIntactFiles(String name,List<PolicyFile> files){
		List<PolicyFile> intactFiles = new ArrayList<PolicyFile>();
		if(!CollectionUtil.isEmpty(files)) {
			// Files are replaced by the factory's full definitions, looked up by name. Names the
			// factory lacks are dropped, and an unknown factory name gives an empty list.
			PolicySourceFactory factory = PolicySourceFactory.get(name);
			if(factory == null) return intactFiles;
			for(PolicyFile file : files){
				PolicyFile intactFile = factory.getPolicyByName(file.getName());
				if(intactFile!=null) intactFiles.add(intactFile);
			}
		}
		return intactFiles;
	}
	
	/**
	 * 获取漳建筑[2020]17号文的计算规则
	 * @return  
	 */
	public static Rule getCalcJZGRSMZCSFRule(Project project){
		PolicyExecutor executor = project.getExecutor();
		// Scans the executor's last executed files for the one fixed file name. It returns the
		// calculation rule of the factory's full copy of that file, or null when the file was not
		// executed.
		List<PolicyFile> policyFiles = executor.getLastPolicyFiles();
		if(!CollectionUtil.isEmpty(policyFiles)){
			for(PolicyFile policyFile : policyFiles){
				if("漳建筑[2020]17号文".equals(policyFile.getName())){
					PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
					PolicyFile intactFile = factory.getPolicyByName(policyFile.getName());
					return intactFile.getCalcRule();
				}
			}
		}
		return null;
	}
	
	/**
	 * 是否存在闽建筑[2012]36号文或厦建筑[2012]152号文
	 * 	本方法适合专门用来判断文件名称固定的文件是否存在
	 * @param project
	 * @return
	 */
	public static boolean hasJGTJJJ(Project project){
		PolicyExecutor executor = project.getExecutor();
		List<PolicyFile> policyFiles = executor.getLastPolicyFiles();
		if(!CollectionUtil.isEmpty(policyFiles)){
			for(PolicyFile policyFile : policyFiles){
				// Returns true as soon as either of the two fixed names appears among the last
				// executed files.
				if("闽建筑[2012]36号文".equals(policyFile.getName()) || "厦建筑[2012]152号文".equals(policyFile.getName())){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 	切换地区方案
	 * @param project		项目对象
	 * @param schemeName	方案名称
	 */
	public static boolean changeAreaScheme(Project project, String schemeName) {
		// schemeName must be non-null. Picking the scheme already stored returns false without any
		// dialog.
		String projectScheme = project.getProjectParam().getStringParam("POLICY_AREA_SCHEME");
		//切换到同一种方案，不需要切换。
		if(schemeName.equals(projectScheme)) return false;
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if(factory == null) return false;
		String msg = "切换方案，费用项的费率和工程的费用表均会更新，如有改过费率或费用表，切换后请重新执行。";
		//获取需要调整的文件，根据方案定义
		List<PolicyFile> adjustFileList = getAreaPolicys(project, factory, schemeName);
		if(CollectionUtil.isEmpty(adjustFileList)) return false;
		//获取需要选择的文件，结合当前显示的文件
		List<PolicyFile> files = getSelectFiles(project, adjustFileList);
		//处理文件间的冲突
		if(handleConflicts(factory, adjustFileList, files, msg)){
			//撤销当前已执行的文件
			List<PolicyFile> undoFiles = getIntactFiles(project.getCostQuotaName(), project.getExecutor().getLastPolicyFiles());
			// This runs only after confirmation. The currently executed files are undone first, so
			// executing the merged list below starts from a state without them.
			project.getExecutor().undoPolicyFiles(project, undoFiles);
			//移除原方案里的文件
			if(!StringUtil.sameStr(projectScheme, PolicySchemeManage.PERSONAL_SCHEME)){
				undoFiles = getAreaPolicys(project, factory, projectScheme);
				removeUndoFiles(files, undoFiles, adjustFileList);
			}
			// The merged list is passed as both file arguments to the executor.
			project.getExecutor().execute(project, files, files);
			//设置新方案
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME", schemeName);
			return true;
		}
		return false;
	}

	/**
	 * undoFiles is trimmed in place first, so files that belong to both schemes stay in the
	 * result. Then every entry of files whose name matches a remaining undo file is removed.
	 */
	private static void removeUndoFiles(List<PolicyFile> files, List<PolicyFile> undoFiles, List<PolicyFile> adjustFileList) {
		if(CollectionUtil.isEmpty(undoFiles)) return;
		getUndoFileList(undoFiles, adjustFileList);
		Iterator<PolicyFile> iterator = files.iterator();
		while(iterator.hasNext()){
			PolicyFile policyFile = iterator.next();
			if(isRemoveFile(policyFile.getName(), undoFiles)) iterator.remove();
		}
	}

	/**
	 * Removes from undoFiles, in place, every file whose name also appears in adjustFileList.
	 */
	private static void getUndoFileList(List<PolicyFile> undoFiles, List<PolicyFile> adjustFileList) {
		if(CollectionUtil.isEmpty(adjustFileList)) return;
		Iterator<PolicyFile> iterator = undoFiles.iterator();
		while(iterator.hasNext()){
			PolicyFile policyFile = iterator.next();
			if(isRemoveFile(policyFile.getName(), adjustFileList)) iterator.remove();
		}
	}

	private static boolean isRemoveFile(String fileName, List<PolicyFile> undoFiles) {
		for(PolicyFile policyFile : undoFiles){
			if(StringUtil.sameStr(fileName, policyFile.getName())) return true;
		}
		return false;
	}

	/**
	 * 处理文件间的冲突
	 * @param factory
	 * @param adjustFileList
	 * @param files
	 * @param msg
	 * @return
	 */
	private static boolean handleConflicts(PolicySourceFactory factory, List<PolicyFile> adjustFileList, List<PolicyFile> files, String msg) {
		boolean isConflict = false;
		PolicyConflictManager conflictManager = factory.getConflictManager();
		// selectAdjust is built from the adjust list before the dialog and is later given to
		// removeConflicts.
		List<PolicyFile> selectAdjust = conflictManager.buildSelectAdjust(adjustFileList);
		StringBuilder builder = new StringBuilder(msg+"\n");
		// Conflicts are checked over the full merged list. Each entry maps a file name to the
		// names it conflicts with, and the message lists these under the warning text.
		Map<String, List<String>> conflictMapping = factory.checkConflict(files);
		if(!conflictMapping.isEmpty()){
			isConflict = true;
			buildConflictMsg(builder, conflictMapping);
		}
		// On confirm, any conflicts are removed through the manager and true is returned. On
		// cancel, each adjust file's selection is passed back to the manager inverted, and false
		// is returned.
		if(DialogAssistant.openConfirm(builder.toString())){
			if(isConflict) conflictManager.removeConflicts(adjustFileList, files, selectAdjust, conflictMapping, null);
			return true;
		}else{
			for(PolicyFile file : adjustFileList){
				conflictManager.updateSelection(file, !file.isSelected(), null);
			}
		}
		return false;
	}
	
	private static void buildConflictMsg(StringBuilder builder, Map<String, List<String>> conflictMapping) {
		for(Map.Entry<String, List<String>> entry : conflictMapping.entrySet()){
			// Produces one line per entry, for example 政策文件:【X】与【Y】  【Z】  存在冲突。
			builder.append("政策文件:【"+entry.getKey()+"】与");
			for(String name : entry.getValue()){
				builder.append("【"+name+"】  ");
			}
			builder.append("存在冲突。\n");
		}
	}

	/**
	 * 	获取当前已选中的文件
	 * @param project			项目对象
	 * @param adjustFileList	需要调整的文件
	 * @return
	 */
	private static List<PolicyFile> getSelectFiles(Project project, List<PolicyFile> adjustFileList) {
		PolicyExecutor executor = project.getExecutor();
		// Current executed files come first, so for a name shared with an adjust file the current
		// copy is kept. The list is then sorted by PolicyFile's natural order.
		List<PolicyFile> currentFiles = getIntactFiles(project.getCostQuotaName(), executor.getLastPolicyFiles());
		List<PolicyFile> files = new ArrayList<PolicyFile>();
		if(!CollectionUtil.isEmpty(currentFiles)) files.addAll(currentFiles);
		//追加需要选择的文件
		if(!CollectionUtil.isEmpty(adjustFileList)){
			for(PolicyFile policyFile : adjustFileList){
				if(unfoundFile(policyFile, files)) files.add(policyFile);
			}
		}
		Collections.sort(files);
		return files;
	}
	/**
	 * 	确认未找到该文件
	 * @param policyFile	查找的文件
	 * @param files			查询的列表
	 * @return				true未找到文件，false其他
	 */
	private static boolean unfoundFile(PolicyFile policyFile, List<PolicyFile> files) {
		// Matches by name only; an empty list always counts as not found.
		if(CollectionUtil.isEmpty(files)) return true;
		for(PolicyFile file : files){
			if(StringUtil.sameStr(file.getName(), policyFile.getName())) return false;
		}
		return true;
	}

	/**
	 * 	获取地区方案包含的文件
	 * @param project			项目对象
	 * @param factory			文件来源
	 * @param projectScheme		方案名称
	 * @return
	 */
	private static List<PolicyFile> getAreaPolicys(Project project, PolicySourceFactory factory, String projectScheme) {
		// Resolves the scheme's policy names for this project's cost quota into factory files
		// marked selected.
		List<String> policies = PolicySchemeManage.getInstance().getAreaPolicies(project.getCostQuotaName(), projectScheme);
		return tranceToPolicy(factory, true, policies);
	}
	
	private static List<PolicyFile> tranceToPolicy(PolicySourceFactory factory, 
			boolean selected, List<String> policies) {
		// Returns null, not an empty list, when there are no names. Names the factory does not
		// know are skipped, and the selected flag is set on each returned file object.
		if(CollectionUtil.isEmpty(policies)) return null;
		List<PolicyFile> adjustFileList = new ArrayList<PolicyFile>();
		for(String policy : policies){
			PolicyFile pol = factory.getPolicyByName(policy);
			if(pol!=null){
				pol.setSelected(selected);
				adjustFileList.add(pol);
			}
		}
		return adjustFileList;
	}
	
	/**
	 * 	清除地区方案
	 * @param project		项目对象
	 * @return				true清除成功，false取消或其他
	 */
	public static boolean clearAreaScheme(Project project) {
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		if(factory == null) return false;
		String msg = "取消地区方案，费用项的费率和工程的费用表均会更新，如有改过费率或费用表，切换后请重新执行。";
		//获取需要调整的文件，根据方案定义
		List<PolicyFile> adjustFileList = getAllAreaPolicys(project, factory, false);
		if(CollectionUtil.isEmpty(adjustFileList)) return false;
		//需要选择的文件，从当前显示的文件里去除地区方案
		List<PolicyFile> files = filterSelectFiles(project, adjustFileList);
		//处理文件间的冲突
		if(handleConflicts(factory, adjustFileList, files, msg)){
			// Unlike changeAreaScheme, nothing is undone first. The remaining files and the area
			// files go to the executor as separate arguments, and then the scheme is set to the
			// personal one.
			project.getExecutor().execute(project, files, adjustFileList);
			//设置新方案
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME", PolicySchemeManage.PERSONAL_SCHEME);
			return true;
		}
		return false;
	}
	
	/**
	 * 	获取所有的地区方案包含的文件
	 * @param project			项目对象
	 * @param factory			文件来源
	 * @param selected			是否选中
	 * @return
	 */
	private static List<PolicyFile> getAllAreaPolicys(Project project, PolicySourceFactory factory, boolean selected) {
		List<String> policies = PolicySchemeManage.getInstance().getAllAreaPolicies(project.getCostQuotaName());
		return tranceToPolicy(factory, selected, policies);
	}
	
	/**
	 * 	过滤掉当前所有的地区方案文件
	 * @param project			项目对象
	 * @param adjustFileList	地区方案的文件列表
	 * @return
	 */
	private static List<PolicyFile> filterSelectFiles(Project project, List<PolicyFile> adjustFileList) {
		PolicyExecutor executor = project.getExecutor();
		// Works on a copy of the current full files, removing any name present in adjustFileList.
		// The executor's own list is not touched.
		List<PolicyFile> currentFiles = getIntactFiles(project.getCostQuotaName(), executor.getLastPolicyFiles());
		List<PolicyFile> files = new ArrayList<PolicyFile>();
		if(!CollectionUtil.isEmpty(currentFiles)) files.addAll(currentFiles);
		//移除地区方案的文件
		Iterator<PolicyFile> iterator = files.iterator();
		while(iterator.hasNext()){
			PolicyFile policyFile = iterator.next();
			if(needRemove(policyFile, adjustFileList)) iterator.remove();
		}
		return files;
	}

	/**
	 * 	确认该文件是否需要移除
	 * @param policyFile		查找的文件
	 * @param adjustFileList	调整的列表
	 * @return					true要移除，false其他
	 */
	private static boolean needRemove(PolicyFile policyFile, List<PolicyFile> adjustFileList) {
		if(CollectionUtil.isEmpty(adjustFileList)) return false;
		for(PolicyFile adjustPolicy : adjustFileList){
			if(StringUtil.sameStr(policyFile.getName(), adjustPolicy.getName())) return true;
		}
		return false;
	}

	/**
	 * 	确认是否存在地区方案
	 * @param project			项目对象
	 * @return					true存在，false不存在
	 */
	public static boolean hasAreaPolicy(Project project){
		// Returns false when there is no executor, no executed file, or no area policy name.
		// Otherwise it returns true if any executed file's name is one of those names.
		PolicyExecutor executor = project.getExecutor();
		if(executor == null) return false;
		List<PolicyFile> lastPolicyFiles = executor.getLastPolicyFiles();
		if(CollectionUtil.isEmpty(lastPolicyFiles)) return false;
		List<String> policies = PolicySchemeManage.getInstance().getAllAreaPolicies(project.getCostQuotaName());
		if(CollectionUtil.isEmpty(policies)) return false;
		for(PolicyFile policyFile : lastPolicyFiles){
			if(hasAreaPolicy(policyFile, policies)) return true;
		}
		return false;
	}
	
	/**
	 * 	查询是否存在地区方案的文件
	 * @param policyFile	查询的文件
	 * @param policies		地区方案的政策列表
	 * @return				true存在，false不存在
	 */
	private static boolean hasAreaPolicy(PolicyFile policyFile, List<String> policies) {
		for(String policy: policies){
			if(StringUtil.sameStr(policy, policyFile.getName())) return true;
		}
		return false;
	}
	
	/**
	 * 	2017简易计税法文件是否存在
	 * @param policys		文件列表
	 * @return  			true存在false不存在
	 */
	public static boolean has17JYJSFPolicyFile(List<PolicyFile> policys) {
		if(CollectionUtil.isEmpty(policys)) return false;
		// Returns true when any file's name matches this fixed name exactly.
		return policys.stream().anyMatch(file->StringUtil.sameStr(file.getName(), "2017简易计税法"));
	}
	
}
