/*
 * Edits Caption rows in a grid, sending some edits through undoable commands and others to the
 * parent viewer. The "selected" flag is set directly, while quantity edits run a
 * QtyExpressionCaptionCommand and "ygType" edits run a SetYGTypeCommand built from the input.
 * Empty names are rejected by validate, and isNeedChange drops code, name and remark edits that
 * match what is stored. Display and editor values for quantity and "ygType" differ: the editor
 * gets the raw expression or edit text, while the cell shows display text.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.shell.command.speclisting.QtyExpressionCaptionCommand;
import com.drametia.atom.shell.command.speclisting.SetYGTypeCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.mole.datasource.dataview.CaptionGetterDataViewer;
import com.drametia.support.tools.StringUtil;

public class CaptionDataViewer extends CaptionGetterDataViewer {
    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#setFieldValue(java.lang.Object, java.lang.String,
     * java.lang.Object)
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
        // The cast comes before any field check, so every object must be a Caption.
        Caption caption = (Caption) obj;
        if ("selected".equals(fieldName)) {
            // A non-Boolean value for "selected" is ignored instead of being coerced.
            if (value instanceof Boolean) {
                Boolean selected = (Boolean) value;
                caption.setSelected(selected);
                return RefreshType.TABLE;
            }
            return RefreshType.NONE;
        }

        // validate returns true when the edit must be rejected, so a true result means NONE.
        if (validate(fieldName, value)) { // 增加简单的校验
            return RefreshType.NONE;
        }

        // qty和totalqty都应该是匹配qty
        if ("qty".equals(fieldName) || "totalqty".equalsIgnoreCase(fieldName)) {
            // The unchanged check trims the text, but the command receives the value as entered.
            if (String.valueOf(value).trim().equals(caption.getQtyExpr())) {
                return RefreshType.NONE;
            }

            execute(new QtyExpressionCaptionCommand(caption, String.valueOf(value)));
            return RefreshType.TABLE;
        }

        // This check comes after the quantity branch, so it only screens code, name, remark and
        // other fields.
        if (!isNeedChange(caption, fieldName, value)) {
            return RefreshType.NONE;
        }

        // super runs for every remaining field, "ygType" included, before the type command below.
        RefreshType refreshType = super.setFieldValue(obj, fieldName, value);
        if ("name".equals(fieldName)) {
            // A renamed caption is also shown in the project tree, so that view is refreshed after
            // the name is stored.
            ProjectViewUtils.refreshProjectTreeView();
        }

        if (StringUtil.sameStrIgnoreCase("ygType", fieldName)) {
            if (value == null) {
                return RefreshType.NONE;
            }
            // A null command means the text could not be turned into a type change. NONE is
            // returned even though super already ran.
            SetYGTypeCommand cmdYG = SetYGTypeCommand.buildCommmand(caption, value.toString());
            if (cmdYG == null) {
                return RefreshType.NONE;
            }
            execute(cmdYG);

            return RefreshType.TABLE;
        }
        return refreshType;
    }

    /**
     * 校验不能为空
     * 
     * @param fieldName
     * @param value
     * @return
     */
    private boolean validate(String fieldName, Object value) {
        // Only "name" is checked, and only for null or exactly empty text, so "  " passes.
        if ("name".equalsIgnoreCase(fieldName)) {
            if (value == null || value.equals("")) {
                return true;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#getFieldValue(java.lang.Object, java.lang.String)
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if (StringUtil.sameStrIgnoreCase("ygType", fieldName)) {
            // The false flag asks for display text, and getFieldEditValue passes true for the
            // editor form of the same value.
            return SetYGTypeCommand.getShowText((Caption) obj, false);
        }
        return super.getFieldValue(obj, fieldName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#getFieldEditValue(java.lang.Object, java.lang.String)
     */
    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
        Caption caption = (Caption) obj;
        if ("qty".equalsIgnoreCase(fieldName) || "totalqty".equalsIgnoreCase(fieldName)) {
            // Both quantity columns edit the one qty expression, matching the setter's routing.
            return caption.getQtyExpr();
        }

        if (StringUtil.sameStrIgnoreCase("ygType", fieldName)) {
            return SetYGTypeCommand.getShowText(caption, true);
        }
        return super.getFieldEditValue(obj, fieldName);
    }

    /**
     * 判断编码、名称、备注的值是否发生改变
     * 
     * @param caption
     * @param fieldName
     * @param value
     * @return
     */
    private boolean isNeedChange(Caption caption, String fieldName, Object value) {
        if ("code".equalsIgnoreCase(fieldName)) {
            
            // The value is cast to String, so these three fields expect text input. A value equal
            // to what is stored means no change.
            if (StringUtil.sameStr(caption.getCode(), (String) value)) {
                return false;
            }
        } else if ("name".equalsIgnoreCase(fieldName)) {
            if (StringUtil.sameStr(caption.getName(), (String) value)) {
                return false;
            }
        } else if ("remark".equalsIgnoreCase(fieldName)) {
            if (StringUtil.sameStr(caption.getCaptionRemark(), (String) value)) {
                return false;
            }
        }
        // Fields other than code, name and remark always count as changed.
        return true;
    }
}
