/*
 * Models a decision tree of conditions: all children of a node share one code (the condition name
 * they test), each child's name is the value it accepts, and ELSE marks the fallback. Leaves hold
 * a conclusion value and a default value. getConclusion, getConclusionDefValue and
 * getConclusionRule walk the tree against a CondSet through match, which subclasses replace for
 * enumerations, patterns and ranges. Adding a branch turns a leaf into a branch node and blanks
 * its values, while setValue or setDefValue drops the branches again. assign and clone copy whole
 * subtrees.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.global.CostConst;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Rule implements Cloneable{

    /**
     * A child with this name is taken only after its siblings are scanned and none of them
     * matched, wherever it sits in the list.
     */
    public static final String ELSE_RULEBRANCH = "ELSE";

    /**
     * The condition name this node is tested against; every child of one node must carry the same
     * code.
     */
    private String code;
    /**
     * The condition value this node accepts, or ELSE.
     */
    private String name;
    private String value;  //条件分支节点有效
    private String defValue;
    private List<Rule> items; //条件分支节点有效
    private Double coef;

    public Rule(String code,String name){
        this.code=code;
        this.name=name;
    }

    public String getCode(){
        return code;
    }

    public void setCode(String code){
        this.code = code;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name=name;
    }


    /**
     * A branch node reports an empty value even if the field holds one; getRealValue returns the
     * field itself.
     */
    public String getValue(){
        if(items!=null) return "";
        return value;
    }

    /**
     * Setting a value makes this node a leaf by dropping all of its children.
     */
    public void setValue(String value){
        if(items!=null) items=null;
        this.value=value;
    }

    public String getDefValue(){
        if(items!=null) return "";
        return defValue;
    }

    public void setDefValue(String defValue){
        if(items!=null) items=null;
        this.defValue=defValue;
    }



    /**
     * @return 返回分支节点的列表，必须是name，value格式
     */
    public List<Rule> getItems(){
        return items;	 //内部实现,不考虑复制问题
    }

    public void setItems(List<Rule> items){
        this.items = items;
    }

    /**
     * addBranch and insertBranch create new children through this method, so a subclass that
     * overrides it decides their type.
     */
    public Rule createRuleBranch(String code,String name){
        return new Rule(code,name);
    }

    /**
     * The first branch turns this node into a branch node and blanks value and defValue. A code
     * that differs from the existing children's throws a RuntimeException, and an existing child
     * with the same code and name is returned instead of a duplicate.
     */
    public Rule addBranch(String code,String name){
        Rule result = null;
        if(items==null){
            items = new ArrayList<Rule>();
            value = "";
            defValue = "";
        }
        if(items.size()>0){
            if(!items.get(0).getCode().equals(code)){
                throw new RuntimeException("分支必须遵循\"code，value\"的规则,本层code: "+code);
            }
        }

        int i = indexOfBranch(code,name);
        if(i==-1){
            Rule item = createRuleBranch(code,name);
            items.add(item);
            result=item;
        }else{
            result = items.get(i);
        }
        return result;
    }

    public int branchSize(){
        if(items!=null) return items.size();
        return 0;
    }

    public void clearBranch(){
        if(items!=null){
            items.clear();
            items = null;
        }
    }

    /**
     * Removing the last child sets items to null, so the node counts as a leaf again and getValue
     * returns its value field.
     */
    public void delBranch(int index){
        if(isValidIndex(index)){
            items.remove(index);
            if(items.size()==0) items=null;
        }
    }

    public Rule getBranch(int index){
        if(isValidIndex(index)) return items.get(index);
        return null;
    }

    public Rule getBranch(String code, String name) {
        if(CollectionUtil.isEmpty(items)) return null;

        Rule result=null;
        for(Rule item:items){
            if(StringUtil.sameStr(item.getCode(),code)&&StringUtil.sameStr(item.getName(),name)){
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Compares names only and returns the first child with that name.
     */
    public Rule getBranch(String name) {
        if(CollectionUtil.isEmpty(items)) return null;

        Rule result=null;
        for(Rule item:items){
            if(StringUtil.sameStr(item.getName(),name)){
                result = item;
                break;
            }
        }
        return result;
    }

    /*
     * 获取分支显示文本
     */
    public String getText() {
        String result="";
        // ELSE branches are shown with a fixed label instead of the keyword.
        if(ELSE_RULEBRANCH.equals(getName()))  result = "其他";
        else result = getName();
        return result;
    }

    public String getBranchText(int index){
        String result="";
        if(isValidIndex(index)){
            Rule item = items.get(index);
            result = item.getText();
        }
        return result;
    }


    public String getName(int index) {
        if(isValidIndex(index))	 return items.get(index).getName();
        return "";
    }

    /**
     * Both code and name must be equal; returns -1 when no child matches or there are no children.
     */
    public int indexOfBranch(String code, String name) {
        int result =-1;
        if(items!=null){
            int i=0;
            for(;i<items.size();i++){
                Rule item = items.get(i);
                if(item.getCode().equals(code)&&item.getName().equals(name)){
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public String getCode(int index) {
        if(isValidIndex(index))	 return items.get(index).getCode();
        return "";
    }

    /**
     * @param cs
     * @return 根据条件执行需要，实现规则分支的匹配，从而得到结论，若无法完全匹配则返回空串
     *
     */
    public String getConclusion(CondSet cs){
        String result = "";
        // A node without children is its own conclusion, even when the condition set is null.
        if(this.branchSize()==0) return value;
        if(cs==null) return "";
        int i;
        Rule curNode = this;
        Rule elsNode = null;
        i=0;
        //规则树遍历
        while(curNode.branchSize()>0&&i<curNode.branchSize()){
            if(!curNode.getName(i).equals(ELSE_RULEBRANCH)){
                Rule rule = curNode.getBranch(i);
                int j = 0;
                for(;j<cs.subSize();j++){
                    Cond cond = cs.getCond(j); //条件名称匹配
                    if(rule.match(cond)){
                        curNode = rule;
                        elsNode= null;
                        i = -1;
                        break;
                    }
                }
            }else elsNode = curNode.getBranch(i);
            i++;
            if(i==curNode.branchSize()&&elsNode!=null){
                curNode = elsNode;
                elsNode = null;
                i=0;
            }
        }
        // Example: with children H=[0,10) as a RangeRule and ELSE, condition H=15 fails the range,
        // ELSE is remembered, the scan ends, and the walk moves into ELSE, whose leaf value is
        // returned.
        if(curNode.branchSize()==0){
            result = curNode.getValue();
        }else{
            result = ""; //传入的匹配数据无法匹配，条件不完整
        }
        return result;
    }

    //获取匹配结论默认值,采用和条件结论一样的规则进行匹配
    public String getConclusionDefValue(CondSet cs){
        String result = "";
        // A childless root returns its raw defValue field; otherwise the walk is the same as in
        // getConclusion and ends on a leaf's defValue.
        if(this.branchSize()==0) return defValue;
        if(cs==null) return "";
        int i;
        Rule curNode = this;
        Rule elsNode = null;
        i=0;
        //规则树遍历
        while(curNode.branchSize()>0&&i<curNode.branchSize()){
            if(!curNode.getName(i).equals(ELSE_RULEBRANCH)){
                Rule rule = curNode.getBranch(i);
                int j = 0;
                for(;j<cs.subSize();j++){
                    Cond cond = cs.getCond(j); //条件名称匹配
                    if(rule.match(cond)){
                        curNode = rule;
                        elsNode= null;
                        i = -1;
                        break;
                    }
                }
            }else elsNode = curNode.getBranch(i);
            i++;
            if(i==curNode.branchSize()&&elsNode!=null){
                curNode = elsNode;
                elsNode = null;
                i=0;
            }
        }
        if(curNode.branchSize()==0){
            result = curNode.getDefValue();
        }else{
            result = ""; //传入的匹配数据无法匹配，条件不完整
        }
        return result;
    }


    //符合规则的结论节点
    public Rule getConclusionRule(CondSet cs){
        // Returns the leaf node the walk reaches, this node when it has no children, or null when
        // the walk stops at a node that still has children.
        Rule result;
        if(this.branchSize()==0) return this;
        if(cs==null) return null;
        int i;
        Rule curNode = this;
        Rule elsNode = null;
        i=0;
        //规则树遍历
        while(curNode.branchSize()>0&&i<curNode.branchSize()){
            if(!curNode.getName(i).equals(ELSE_RULEBRANCH)){
                Rule rule = curNode.getBranch(i);
                int j = 0;
                for(;j<cs.subSize();j++){
                    Cond cond = cs.getCond(j); //条件名称匹配
                    if(rule.match(cond)){
                        curNode = rule;
                        elsNode= null;
                        i = -1;
                        break;
                    }
                }
            }else elsNode = curNode.getBranch(i);
            i++;
            if(i==curNode.branchSize()&&elsNode!=null){
                curNode = elsNode;
                elsNode = null;
                i=0;
            }
        }
        if(curNode.branchSize()==0){
            result = curNode;
        }else{
            result = null; //传入的匹配数据无法匹配，条件不完整
        }
        return result;
    }


    /**
     * @param cond
     * @return 条件处理单元编码，名称，匹配时，第一层判定
     */
    protected boolean match(Cond cond){
        // The base match compares the strings "code=name" and "condName=condValue", so code H with
        // name 5 matches only condition H with value 5.
        String branch = code+CostConst.SEPA_RULECONDNAMEVAL+name;
        return branch.equals(cond.getName()+CostConst.SEPA_RULECONDNAMEVAL+cond.getValue());
    }

    private boolean isValidIndex(int index){
        if(items!=null&&index>-1&&index<items.size()) return true;
        return false;
    }

    /**
     * Copies code, name, value, defValue and children from another Rule; any other object is
     * ignored and coef stays unchanged. It reads through getValue and getDefValue, so copying a
     * branch node yields empty values, and a source with no children leaves this node's existing
     * items in place.
     */
    public void assign(Object src){
        if(!(src instanceof Rule)) return;
        Rule rule = (Rule)src;
        code = rule.getCode();
        name = rule.getName();
        value = rule.getValue();
        defValue = rule.getDefValue();

        // Children are deep-copied. RangeRule children stay RangeRule; every other child keeps its
        // own class.
        if(rule.branchSize()>0){
            List<Rule> rules = new ArrayList<Rule>();
            for(Rule r:rule.getItems()) {
                Rule child =null;
                // The clone already carries copied grandchildren, but child.assign(r) then
                // replaces them with another fresh copy built the same way.
                if(r instanceof RangeRule){
                    child = new RangeRule("","");
                }else{
                    try{
                        child = r.clone();
                    }catch(CloneNotSupportedException e){
                        child = new Rule("","");
                    }
                }
                child.assign(r);
                rules.add(child);
            }
            setItems(rules);
        }
    }

    //改变Rule结论的默认值
    public void useDefaultValue(){
        // Applies to every node below this one, including branch nodes, whose new value stays
        // hidden behind getValue until they become leaves.
        value=defValue;
        if(this.branchSize()>0){
            for(Rule rule:items){
                rule.useDefaultValue();
            }
        }
    }

    @Override
    public Rule clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so items is replaced with a new list of cloned
        // children; an empty list becomes a separate empty list.
        Rule rule = (Rule) super.clone();
        if(items!=null){
            rule.items = new ArrayList();
            if(items.isEmpty()) return rule;
            for(Rule item:items){
                rule.items.add(item.clone());
            }
        }
        return rule;
    }

    // 在指定分支插入规则内容
    public Rule insertBranch(int index,String code, String name) {
        Rule result = null;
        if(items==null){
            items = new ArrayList<Rule>();
            value = "";
            defValue = "";
        }
        if(items.size()>0){
            if(!items.get(0).getCode().equals(code)){
                throw new RuntimeException("分支必须遵循\"code，value\"的规则,本层code: "+code);
            }
        }

        int i = indexOfBranch(code,name);
        if(i==-1){
            Rule item = createRuleBranch(code,name);
            // An index from 0 to size inserts at that position and any other index appends; an
            // existing child with the same code and name is returned where it is, not moved.
            if(index>=0&&index<=items.size())items.add(index,item);
            else items.add(item);
            result=item;
        }else{
            result = items.get(i);
        }
        return result;
    }

    /**
     * Adds the given node itself, not a copy; if a child with the same code and name already
     * exists, that child is returned and the argument is not added.
     */
    public Rule addBranch(Rule result){

        if(items==null){
            items = new ArrayList<Rule>();
            value = "";
            defValue = "";
        }
        if(items.size()>0){
            if(!items.get(0).getCode().equals(result.getCode())){
                throw new RuntimeException("分支必须遵循\"code，value\"的规则,本层code: "+code);
            }
        }

        int i = indexOfBranch(result.getCode(),result.getName());
        if(i==-1){
            items.add(result);
        }else{
            result = items.get(i);
        }
        return result;
    }

    //返回本节点的value值
    public String getRealValue(){
        return value;
    }

    public Double getCoef() {
        return coef;
    }

    public void setCoef(Double coef) {
        this.coef = coef;
    }

}
