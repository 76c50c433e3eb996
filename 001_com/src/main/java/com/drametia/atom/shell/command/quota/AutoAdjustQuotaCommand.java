/*
 * Applies up to two automatic adjustments to one quota and reports the combined outcome. The first
 * is a quick coefficient adjustment: when adjusts is non-empty, validate clamps userInputs and
 * asks the user whether to continue, then doAutoAdjust applies the inputs. The second is a
 * concrete conversion, run when exactly one concrete material was passed, which parses
 * concreteValue against the quota code. Each step reports a String: "" means success, null means
 * skipped or failed without text, and any other text is a message. execute merges the two reports
 * into a notifier and a Result, and undo hands off to a QuotaAdjustCommandUtil built for the same
 * quota.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.conversion.AdjustGenerator;
import com.drametia.atom.cost.extend.conversion.ConversionProcessor;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

/**
 * 此命令同时处理快速换算和砼换算
 */
public class AutoAdjustQuotaCommand extends UndoableCommand {
    private Quota quota;

    private List<Material> concreteMaterials;

    private QuotaAdjustCommandUtil util;

    private String description;

    private List<AutoAdjustDataModel> adjusts;
    private String concreteValue;
    /**
     * Edited in place by validate, so clamped values replace what the caller passed in.
     */
    private List<Double> userInputs;
    /**
     * Expected number of inputs; doAutoAdjust refuses to run when userInputs has a different size.
     */
    private int textListSize;
    /**
     * Also used as a marker in execute: this text alone, with no quick-adjust message, goes down
     * the no-message branch but still makes the command fail.
     */
    final String CONCRETE_INPUT_ISEMPTY = "未输入新的砼规格，未执行自动砼换算";
    public AutoAdjustQuotaCommand(Quota quota, List<Material> concreteMaterials,
                                  String concreteValue,
                                  List<AutoAdjustDataModel> adjusts,
                                  List<Double> userInputs,
                                  int textListSize
                                  ) {
        this.quota = quota;
        this.concreteMaterials = concreteMaterials;
        this.concreteValue = concreteValue;
        this.adjusts = adjusts;
        this.userInputs = userInputs;
        this.textListSize = textListSize;

        util = new QuotaAdjustCommandUtil(quota);

        description = new StringBuilder("自动换算定额").append(quota.getName()).toString();
    }


    @Override
    public Result execute() {
        // Stays null when adjusts is empty, so a concrete-only run has no quick-adjust report.
        String autoinfo = null;
        if(!CollectionUtil.isEmpty(adjusts)) {
            // A declined dialog aborts the whole command, so the concrete conversion does not run
            // either.
            if(!validate(userInputs)){
                return Result.fail("用户撤销换算");
            }
            autoinfo = doAutoAdjust();
        }

        String concreteInfo = null;
        if(canAutoConcreteAdjust(concreteMaterials)){
            concreteInfo = doConcreteAdjust(concreteValue);
        }

        // This branch is taken when neither step produced a real message, meaning each report is
        // null or "", or the concrete report is only the no-input text.
        if(StringUtil.isStringEmptyOrNull(autoinfo) &&
                (StringUtil.sameStr(CONCRETE_INPUT_ISEMPTY,concreteInfo) ||
                        StringUtil.isStringEmptyOrNull(concreteInfo))){
            // With the "isShowInfoDialog" parameter off, the command returns ok silently, even
            // when the concrete input was empty.
            if(!showInfoDialog()){
                return ok();
            }else{
                String msg = "";
                // Example: autoinfo "" and concreteInfo "" give "自动换算成功\n自动砼换算成功".
                if("".equals(autoinfo)){
                    msg = "自动换算成功";
                }
                if("".equals(concreteInfo)){
                    msg = msg.isEmpty()?"自动砼换算成功":  msg + "\n"+"自动砼换算成功";
                }
                // A step succeeded: the success notice is shown only for system quotas, but the
                // command succeeds for any quota.
                if(!"".equals(msg)){
                    if(quota.isSysQuota()){
                        Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS, getNotifierTitle(), msg);
                    }
                    return ok();
                }

                // Here no step succeeded; concreteInfo is null or the "no input" text, and the
                // latter makes the command fail.
                if(concreteInfo!=null){ //如果是砼换算 错误信息不为null
                    Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, getNotifierTitle(), concreteInfo);
                    return Result.fail(concreteInfo);
                }
                Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, getNotifierTitle(), "换算未执行");
                return ok();
            }

        }else{
            // Reached when at least one step returned real text; the texts are joined with a
            // newline, for example "输入异常，定额无法执行快速换算\n无法识别砼换算表达式，执行自动砼换算失败".
            String errorMsg = "";
            if(!StringUtil.isStringEmptyOrNull(autoinfo)){
                errorMsg = autoinfo;
            }
            if(!StringUtil.isStringEmptyOrNull(concreteInfo)){
                errorMsg = errorMsg.isEmpty()? concreteInfo: errorMsg+"\n"+concreteInfo;
            }
            Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, getNotifierTitle(), errorMsg);
            //只要有一项换算成功，即视为执行成功
            if(!"".equals(autoinfo) && !"".equals(concreteInfo)){
                return Result.fail(errorMsg);
            }else{
                return  Result.ok();
            }
        }
    }

    private boolean showInfoDialog(){
       // The global parameter defaults to true when it is not set.
       return GlobalParams.getParams().getBoolParam("isShowInfoDialog",true);
    }


    /**
     * <li>判断输入值是否超过最大值，或小于最小值
     * <li>弹出提示框之后，由用户决定是否继续换算
     * <li>超出范围的输入值被替换为最大值或最小值
     */
    private boolean validate(List<Double> usrInput){
        // Collects one warning line per out-of-range input and writes the bound back into
        // usrInput, so the clamped values are used even though the dialog comes afterward.
        StringBuffer buf = new StringBuffer();
        // Only index positions present in both lists are checked; extra inputs or models are
        // ignored here.
        for (int index=0;index<adjusts.size() && index<usrInput.size();index++) {
            AutoAdjustDataModel  model = adjusts.get(index);
            // A null or non-positive max disables the upper check because of the max>0 test below;
            // for example, max 10 and input 12 becomes 10.
            Double max = model.getMax() == null ? 0d : model.getMax();
            Double input = usrInput.get(index);
            String strInput = StringUtil.formatDecimalByDef(input);
            String strMx = StringUtil.formatDecimalByDef(max);
            if(max>0 && max < input){
                buf.append(model.getName()).append("输入值[")
                        .append(strInput).append("]大于最大值[")
                        .append(strMx)
                        .append("]将按最大值[").append(strMx).append("]计算，");
                buf.append("\n");
                usrInput.set(index,max);
            }else{
                // A null min becomes 0, so a negative input such as -3 is raised to 0.
                Double min = model.getMin() == null ? 0d : model.getMin();
                String strMin = StringUtil.formatDecimalByDef(min);
                if(input < min){
                    buf.append(model.getName()).append("输入值[")
                            .append(strInput).append("]小于最小值[")
                            .append(strMin)
                            .append("]将按最小值[").append(strMin).append("]计算，");
                    buf.append("\n");
                    usrInput.set(index,min);
                }
            }
        }

        if(buf.length() > 0){
            // Only the first dialog choice (index 0) continues; any other choice makes execute
            // fail with "用户撤销换算".
            int selectedIndex = DialogAssistant.openQuestion(buf.toString()+"是否继续？" );
            if(selectedIndex==0) {
                return true;
            }else{
                return false;
            }
        }
        return true;
    }


    /***用作提示框中title**/
    private String getNotifierTitle(){
        return String.format("定额【%s】自动换算", quota.getCode());
    }


    /**
     * 设置换算系数
     * 自动换算
     */
    private String doAutoAdjust() {
        // Returns "" when AdjustGenerator succeeds and null when it reports failure; for example,
        // textListSize 3 with two inputs returns the error text.
        if(CollectionUtil.isEmpty(userInputs)){
            return "未输入信息，定额不需要执行快速换算";
        }else if(userInputs.size()!=textListSize) {
            return "输入异常，定额无法执行快速换算";
        }

        boolean isSuccess = AdjustGenerator.addAdjustFromAutoAdjust(quota,adjusts,userInputs);
        if(!isSuccess){
            return null;
        }
        return "";
    }

    /**
     * Returns "" on success or text describing why the conversion was not done.
     */
    private String doConcreteAdjust(String value){
        if(StringUtil.isStringEmptyOrNull(value)){
            return CONCRETE_INPUT_ISEMPTY;
        }

        // The parsed expression is "code,value" in upper case, for example code 1-2 with "c30"
        // becomes "1-2,C30".
        String fullValue = new StringBuilder(String.valueOf(quota.getCode())).append(",")
                .append(value).toString();
        fullValue = fullValue.toUpperCase();
        String[] fieldValues = ConversionProcessor.parseCode(fullValue);
        //只处理完全识别的转码换算表达式
        if(fieldValues.length<=1 || fieldValues[0] == null
                || "".equals(fieldValues[0].trim())) {
            return "无法识别砼换算表达式，执行自动砼换算失败";
        }

        // canAutoConcreteAdjust has already ensured that get(0) is the only concrete material.
        Quota adjustQuota = ConversionProcessor.processConcreteConversion(
                quota,concreteMaterials.get(0),fieldValues);

        // A null result returns "" here, which execute counts as success.
        if(adjustQuota==null){
            return "";
        }

        // The error text is read from ConversionProcessor right after the conversion; a null value
        // is reported as success.
        String errInfo = ConversionProcessor.getErrInfo();
        return errInfo==null ? "" : errInfo;
    }

    private boolean canAutoConcreteAdjust(List<Material> concreteMaterials){
        // Controls both whether doConcreteAdjust runs and that its get(0) is safe.
        if(CollectionUtil.isEmpty(concreteMaterials) ){
            return false;
        }

        //只有一种砼材料时才执行自动砼换算
        if(concreteMaterials.size()==1){
            return true;
        }else{
            return false;
        }
    }

    private Result ok(){
        return Result. ok();
    }

    @Override
    public String getDescription() {
        // Rebuilt on each call so the current quota name is shown; the constructor value is used
        // only when quota is null.
        if(quota!=null) {
            description = new StringBuilder("自动换算定额").append(quota.getName()).toString();
        }
        return description;
    }

    @Override
    public Result undo() {
        // Undo relies on the utility created for this quota in the constructor, not on any state
        // recorded by execute.
        return util.recycleAdjNoNDoQuotaAdjust();
    }



}
