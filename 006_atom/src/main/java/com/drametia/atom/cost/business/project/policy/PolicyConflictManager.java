/*
 * Tracks which policy files cannot be selected together and deselects the conflicting ones. addAll
 * stores conflict groups in confilctMapping and makes them symmetric, so each member lists the
 * others; get reads from that map. removeConflicts instead works on a mapping passed in. It
 * mirrors one-to-one conflicts, gathers the names that conflict with any selected file, and moves
 * those files from files to adjustFiles, unselected, also clearing their selection in
 * currentFiles. findConflict looks only at fullConflicts, matching by policy name.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 政策冲突相关工具类
 *
 */
public class PolicyConflictManager {
  /**
   * Created lazily by getConfilctMapping; maps a policy name to the names of the policies it
   * conflicts with.
   */
  private Map<String,List<String>> confilctMapping; // 冲突映射
  private List<ConflictPolicy> fullConflicts; // 完全互斥政策
  private List<ConflictPolicy> partConflicts; // 部分互斥政策
  

  public List<ConflictPolicy> getFullConflicts() {
    return fullConflicts;
  }

  public void setFullConflicts(List<ConflictPolicy> fullConflicts) {
    this.fullConflicts = fullConflicts;
  }

  public List<ConflictPolicy> getPartConflicts() {
    return partConflicts;
  }

  public void setPartConflicts(List<ConflictPolicy> partConflicts) {
    this.partConflicts = partConflicts;
  }

  public ConflictPolicy findConflict(PolicyFile file) {
    if (CollectionUtil.isEmpty(fullConflicts)) {
      return null;
    }
    for (ConflictPolicy conflict : fullConflicts) {
      // Returns the first full conflict whose policy name equals the file name.
      if (conflict.getPolicyName().equals(file.getName())) {
        return conflict;
      }
    }
    return null;
  }
/**
 * 更新政策复选状态
 * @param file 文件
 * @param isSelected 状态
 * @param currentFiles 当前列
 */
  public void updateSelection(PolicyFile file, boolean isSelected, List<PolicyFile> currentFiles) {
    if (CollectionUtil.isEmpty(currentFiles)) {
      return;
    }
    for (PolicyFile curFile : currentFiles) {
      // Matches by name, so every file in the list with that name gets the new state.
      if (curFile.getName().equals(file.getName())) {
        curFile.setSelected(isSelected);
      }
    }

  }
/**
 * 建立完全冲突映射
 * @param conflictMapping 冲突映射
 */
  public void  buildFullConflictMapping(Map<String, List<String>> conflictMapping){
    // Only single-partner entries are mirrored: A to [B] adds B to [A], replacing whatever B had.
    // Entries with two or more partners stay one-way.
    for (Map.Entry<String,List<String>> entry : conflictMapping.entrySet()) {
      if (entry.getValue().size() == 1) {
        List<String> names = new ArrayList<String>();
        names.add(entry.getKey());
        conflictMapping.put(entry.getValue().get(0), names);
      }
    }
  }
  public Set<String> buildremove(Map<String,List<String>> conflictMapping,List<PolicyFile> selectAdjust){
    buildFullConflictMapping(conflictMapping);
    Set<String> removeSet = new HashSet<String>();
    List<String> result = null;
    for (PolicyFile file : selectAdjust) {
      // A name that conflicts with several selected files appears only once in the set.
      result = conflictMapping.get(file.getName());
      if(CollectionUtil.isEmpty(result)){
        continue;
      }
      removeSet.addAll(result);
    }
    return removeSet;
  }
/**
 * 创建选择政策
 * @param adjustFiles 调整文件
 * @return
 */
  public List<PolicyFile> buildSelectAdjust(List<PolicyFile> adjustFiles){
    
    List<PolicyFile> selectAdjust = new ArrayList<PolicyFile>();
    for (PolicyFile file : adjustFiles) {
      if(file.isSelected()){
        selectAdjust.add(file);
      }
    }
    
    return selectAdjust;
  }
  /**冲突判定
   * 清除冲突
   * 1、如果政策A的完全冲突政策包含政策B,政策A则不能和政策B选择
   * 2、如果政策A的完全冲突政策不包含政策B,政策A能和政策B选择
   * 3、如果政策A部分冲突政策包含政策B,政策A能和政策B选择
   * 4、如果政策A部分冲突政策不包含政策B,政策A能和政策B选择
   * @param adjustFiles 调整文件
   * @param files 政策文件
   * @param selectAdjust 政策调整表
   * @param conflictMapping 冲突关系
   * @param currentFiles 当前政策文件
   */
  public void removeConflicts( List<PolicyFile> adjustFiles,List<PolicyFile> files,List<PolicyFile> selectAdjust,final Map<String,List<String>>conflictMapping,List<PolicyFile> currentFiles){
    
    // The mirroring step changes the passed mapping in place before the removal set is built.
    Set<String> removeSet = buildremove(conflictMapping, selectAdjust);
    Iterator<PolicyFile> it = files.iterator();
    while(it.hasNext()){
      PolicyFile file = it.next();
      if(removeSet.contains(file.getName())){
        file.setSelected(false);
        adjustFiles.add(file);
        updateSelection(file, false, currentFiles);
        // Removing through the iterator lets the loop continue over the same list.
        it.remove();
      }
    }
    
  } 
  public void addAll(Map<String,List<String>> findConflicts){
    if(findConflicts == null){
      return;
    }
    Map<String,List<String>> mapping = getConfilctMapping();
    // The original groups are copied first, then each member gets its own entry.
    mapping.putAll(findConflicts);
    Set<Map.Entry<String,List<String>>> entrySet = findConflicts.entrySet();
    String key;
    List<String> list;
    List<String> policies;
    for (Map.Entry<String, List<String>> entry : entrySet) {
      key = entry.getKey();
      list = entry.getValue();
      // Example: K to [X, Y] also stores X to [K, Y] and Y to [K, X]. A member that appears in
      // several groups keeps only the list from the last group processed.
      for (String item : list) {
        policies = new ArrayList<String>();
        policies.add(key);
        policies.addAll(list);
        policies.remove(item);

        mapping.put(item, policies);
      }
    }
    
  }

  public List<String> get(String name){
    return getConfilctMapping().get(name);
  }
  public Map<String,List<String>> getConfilctMapping() {
    if (confilctMapping == null) {
      confilctMapping = new HashMap<String,List<String>>();
    }
    return confilctMapping;
  }
}
