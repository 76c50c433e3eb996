/*
 * One survey entry whose stored value is normalised by its ClassType when set. For expression
 * items, calcExpr evaluates the expression text against the owning Survey and stores the result as
 * a two-decimal string. level and the owner's list order form a flat tree, and hasChildren uses
 * them to detect a deeper item directly below. Numeric reads go through getFloatValue, which turns
 * missing or non-numeric text into 0.
 */
package com.drametia.atom.cost.business.project.extend;

import com.drametia.atom.core.costintf.IFlatTree;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调查项类，对应调查信息里的每一项
 */
public class SurveyItem implements IFlatTree, Cloneable, Serializable {
	
	private static final long serialVersionUID = 1678000900432124616L;

	/**
	 * 调查项分配类型
	 */
	public static enum ClassType {
		STRING {
			@Override
			public String getName() {
				return "字符";
			}
		},
		BOOLEAN {
			@Override
			public String getName() {
				return "是/否";
			}
		},
		FLOAT {
			@Override
			public String getName() {
				return "数值";
			}
		},
		DATE {
			@Override
			public String getName() {
				return "日期";
			}
		},
		OPTION {
			@Override
			public String getName() {
				return "选项";
			}
		},
		EXPRESSION {
			@Override
			public String getName() {
				return "表达式";
			}
		},
        /**
         * 分组
         */
        GROUP {
            @Override
            public String getName() {
                return "分组";
            }
        };

		public abstract String getName();
	}
	
		/**
		 * This is the only pattern accepted for DATE values, after slashes are turned into dashes.
		 */
		private static final String DATE_TIME_FORMAT = "yyyy-MM-dd";
	
	public static final String BOOLEAN_TRUE_STR = "是";
	
	public static final String BOOLEAN_FALSE_STR = "否";

	/**
	 * 层级结构
	 */
	private int level = 1;

	/**
	 * 名称（变量名称，编码）
	 */
	private String name;
	
	/**
	 * 值，set时会根据ClassType进行处理
	 */
	private String value;
	
	/**
	 * 编辑值，用于编辑状态
	 */
	private String editValue;
	
	/**
	 * 分配类型（根据不同类型在value设置时应强制按对应类型进行转换，以防用户错误输入导致系统异常）
	 */
	private ClassType classType = ClassType.STRING;
	
	/**
	 * 单位
	 */
	private String unit;
	
	/**
	 * 只读，只读时应屏蔽当前调差项编辑能力
	 */
	private boolean readOnly;
	
	/**
	 * 是否显示，显示时正常显示，默认显示
	 */
	private boolean visible = true;
	
	/**
	 * 对应Survey
	 */
	private Survey owner;
	
	/**
	 * 系统内置
	 */
	private boolean system = false;
	
	/**
	 * Only meaningful for FLOAT and EXPRESSION items; setAddToSummary enforces that.
	 */
	private boolean addToSummary = false;
	
	private int catalogue; //目次编号
	
	public int getCatalogue() {
		return catalogue;
	}

	public void setCatalogue(int catalogue) {
		this.catalogue = catalogue;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean isSystem) {
		this.system = isSystem;
	}

	public SurveyItem() {
		super();
	}

	public Survey getOwner() {
		return owner;
	}

	public void setOwner(Survey owner) {
		this.owner = owner;
	}
	
	public String getEditValue() {
		return editValue;
	}

	public void setEditValue(String editValue) {
		this.editValue = editValue;
	}

	@Override
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) throws NumberFormatException,
			ParseException {
		// May throw NumberFormatException for bad FLOAT text or ParseException for bad DATE text,
		// leaving the old value in place.
		onSetValue(value);
	}

	public ClassType getClassType() {
		return classType;
	}

	public void setClassType(ClassType classType) {
		this.classType = classType;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * 根据类型设置Value值
	 * 
	 * @param value 待设置的值
	 * @throws ParseException 日期格式不正确时抛出
	 */
	private void onSetValue(String value) throws NumberFormatException, ParseException {
		// A null or blank value is stored unchanged for any type, with no validation.
		if (value == null || "".equals(value.trim())) {
			this.value = value;
			return;
		}
		
		if (getClassType() == ClassType.FLOAT) {
            double f=0;
            f=Double.parseDouble(value);
            // Double.toString switches to scientific notation for magnitudes of 1e7 and above or
            // below 1e-3. So "12345678" is stored as "1.2345678E7" without rounding, while
            // "3.14159" is rounded to 2 places.
            if(String.valueOf(f).indexOf("E")>=0){
                this.value =String.valueOf(f);
            }
            else{
                this.value =FormatUtil.roundDecimal(f, 2);;
            }
        } else if (getClassType() == ClassType.BOOLEAN) {
			// Anything other than the exact true or false strings becomes the false string.
			if (value != null
					&& (BOOLEAN_TRUE_STR.equals(value) || BOOLEAN_FALSE_STR
							.equals(value))) {
				this.value = value;
			} else {
				this.value = BOOLEAN_FALSE_STR;
			}
		} else if (getClassType() == ClassType.DATE) {
			SimpleDateFormat sm = new SimpleDateFormat(DATE_TIME_FORMAT);

			// Slash-separated input is stored in its dash form; input the pattern cannot parse
			// throws before value changes.
			value = value.replaceAll("/", "-");
			Date date = sm.parse(value);
			if (date != null) {
				this.value = value;
			}
		} else {
			this.value = value;
		}
	}
	
	/**
	 * 表达式计算
	 */
	public void calcExpr(){
		// A blank expression clears the value instead of evaluating.
		if(this.getEditValue() == null || "".equals(this.getEditValue())){
			this.value = "";
			return ;
		}

		CalcObj calcObj = CalcObj.getCalcObjInstance();
		
		// The owning Survey is passed as the context for the names used in the expression.
		double result=calcObj.calc(editValue,getOwner());
		
		value=StringUtil.formatDoubleValue(FuncMath.roundFloatTo(result, 2));
		
		return ;
	}

	public int getItemIndex() {
		Survey owner=this.getOwner();
		// Needs an owner. Since equals is not overridden, the position is found by identity.
		return owner.getSurveyItems().indexOf(this);
	}

	@Override
	public boolean hasChildren() {
		
		// An item has children when the very next item in the owner's list is deeper: level 1
		// followed by level 2 gives true. The last item always gives false.
		int index=getItemIndex()+1;
		Survey owner=this.getOwner();
		if(owner.getSurveyItems().size()>index){
			SurveyItem item=owner.getSurveyItems().get(index);
			if(item!=null && item.getLevel()>this.getLevel())
				return true;
		}
		return false;
	}

	public void setAddToSummary(boolean isAddSummary) {
		// The class type must be set first; for any other type the flag is forced to false.
		if(getClassType() == ClassType.EXPRESSION || getClassType() == ClassType.FLOAT){
			this.addToSummary=isAddSummary;
		}else{
			this.addToSummary=false;
		}
		
	}

	public boolean isAddToSummary() {
		return this.addToSummary;
	}

    public double getFloatValue(){

        // Empty or non-numeric values, such as STRING or DATE text, read as 0 instead of throwing.
        try{
            String itemValue=getValue();
            if(StringUtil.isEmpty(itemValue)){
                return 0;
            }

            return Double.valueOf(itemValue);
        }catch (NumberFormatException ex){
            return 0;
        }
    }
    
    @Override
    public SurveyItem clone() throws CloneNotSupportedException{
    	// A shallow field copy, detached from the owning Survey.
    	SurveyItem sureveryItem = (SurveyItem)super.clone();
    	sureveryItem.owner = null;
    	return sureveryItem;
    }

}
