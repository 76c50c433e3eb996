/*
 * Provides the save, import, export and delete toolbar for a price-fix or fee-rate detail table,
 * acting on the data, name and template combo that IPriceFixCtrl exposes. The isFeeRate flag picks
 * the user directory, the file type names and the class used to write or read the XML. Save and
 * export both go through doSaveOrExport, which writes the controller's current list with
 * ConfigAssistant; save also registers the file in PriceFixFileHelper's cache and clears the
 * isModify flag. Import validates a chosen file, resolves any name clash through
 * OverrideFileDialog and copies it into the user directory. Delete removes a user file and its
 * cache entry, then reselects the first combo entry.
 */
package com.drametia.atom.shell.project.material.pricefix;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.atom.cost.extend.pricefix.PriceFixType;
import com.drametia.atom.shell.windowsexplorer.dialog.FileNameInputValidator;
import com.drametia.atom.shell.windowsexplorer.dialog.OverrideFileDialog;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PriceFixCustomToolBarComposite extends HComposite {

    /**
     * Source of the current template name, its data list, the template combo and the project.
     * Every action here reads its state through this controller.
     */
    private IPriceFixCtrl priceFixCtrl;

    private ToolItem saveItem;

    private ToolItem importItem;

    private ToolItem exportItem;

    private ToolItem delItem;

    /**
     * 是否费率界面
     */
    private boolean isFeeRate;

    /**
     * 当前工程
     */
    private Project project;

    /**
     * 标记明细表是否有修改
     */
    private boolean isModify;

    /**
     * 下浮率/费率界面-上方工具栏按钮
     *
     * @param parent
     * @param priceFixCtrl
     * @param isFeeRate
     */
    public PriceFixCustomToolBarComposite(Composite parent, IPriceFixCtrl priceFixCtrl, boolean isFeeRate) {
        super(parent, SWT.NONE);
        // Stretches the toolbar horizontally and aligns it to the trailing edge, so the buttons
        // sit at the right of the row.
        GridLayoutFactory.fillDefaults().extendedMargins(2, 5, 0, 0).applyTo(this);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(this);
        this.priceFixCtrl = priceFixCtrl;
        // The project is read once here. All later type lookups and cache keys use this instance,
        // not a fresh one from the controller.
        this.project = priceFixCtrl.getProject();
        this.isFeeRate = isFeeRate;
        createContent(this);
    }

    /**
     * 构建页面
     *
     * @param parent
     */
    private void createContent(Composite parent) {
        ToolBar toolBar = WidgetFactory.createToolBar(parent);
        GridLayoutFactory.fillDefaults().applyTo(toolBar);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(toolBar);

        saveItem = WidgetFactory.createToolItem(toolBar, "", "icons/保存.png");
        saveItem.setToolTipText("保存");
        saveItem.addListener(SWT.Selection, e -> {
            doBtnSave();
        });

        importItem = WidgetFactory.createToolItem(toolBar, "", "icons/import.gif");
        importItem.setToolTipText("导入");
        importItem.addListener(SWT.Selection, e -> {
            doImport();
        });

        exportItem = WidgetFactory.createToolItem(toolBar, "", "icons/export.gif");
        exportItem.setToolTipText("导出");
        exportItem.addListener(SWT.Selection, e -> {
            // Export passes changeTemplate=true, but doSaveOrExport only reads that flag when save
            // is true, so it has no effect here.
            doSaveOrExport(false, true);
        });

        delItem = WidgetFactory.createToolItem(toolBar, "", "icons/delete.gif");
        delItem.setToolTipText("删除");
        delItem.addListener(SWT.Selection, e -> {
            doDel();
        });

    }

    private void doDel() {
        PriceFixType priceFixType = PriceFixFileHelper.getPriceFixType(priceFixCtrl.getCurPriceFixName(), project, isFeeRate);
        // Only templates classed as USERDATA live in the user directory and may be deleted. System
        // and quota templates stop here.
        if (PriceFixType.USERDATA != priceFixType) {
            DialogAssistant.openInfomation("选中模板为系统模板，无法删除!");
            return;
        }

        //查询是否有数据
        List<Object> objs = priceFixCtrl.getCurrentData();
        // An empty list is taken to mean no template is selected.
        if (CollectionUtil.isEmpty(objs)) {
            DialogAssistant.openInfomation("请选择需要删除的方案文件!");
            return;
        }

        boolean confirm = DialogAssistant.openConfirm("确定删除该方案文件?");
        if (!confirm) {
            return;
        }

        String userPriceFixFilePath = isFeeRate ? SystemPathInfo.getUserAdjustRateFilePath() : SystemPathInfo.getUserPriceFixFilePath();
        // Built the same way as the save path for user data, for example dir + separator + "abc" +
        // PRICE_FIX_FILE. A file that is already gone is skipped, but the cache entry is still
        // removed.
        String filePath = userPriceFixFilePath + File.separator + priceFixCtrl.getCurPriceFixName() + FileExtension.PRICE_FIX_FILE;
        if (FileUtil.fileExist(filePath)) {
            FileUtil.deleteFile(filePath);
        }
        //移除缓存数据
        String fullName = getFormatName(priceFixCtrl.getCurPriceFixName());
        PriceFixFileHelper.delCache(fullName, isFeeRate);

        //刷新页面
        isModify = false;
        priceFixCtrl.getCmbStandard().select(0);
        // SWT's select() does not fire a Selection event, so one is sent by hand to make the
        // controller reload the first template.
        priceFixCtrl.getCmbStandard().notifyListeners(SWT.Selection, new Event());
    }

    /**
     * 获取带定额名称的缓存名称
     *
     * @param priceFixName
     * @return
     */
    private String getFormatName(String priceFixName) {
        // For a quota named "Q" and template "T", the key is "Q" + SPILT_CHAR + "T". Templates
        // with the same name under different quotas therefore keep separate cache entries.
        return project.getCostQuotaName() + PriceFixFileHelper.SPILT_CHAR + priceFixName;
    }

    /**
     * 保存-明细表
     *
     * @return
     */
    public boolean doBtnSave() {
        String curPriceFixName = priceFixCtrl.getCurPriceFixName();
        boolean change = false;
        // Only the USER_EDIT_FILE working table asks for a template switch after saving. Any other
        // name keeps the current selection.
        if (PriceFixFileHelper.USER_EDIT_FILE.equals(curPriceFixName)) {
            //如果是自定义明细表，保存后需要更新模板名称，变更为保存的名称
            change = true;
        }
        return doSaveOrExport(true, change);
    }

    /**
     * Returns true only when the list was written. It returns false when there is no data, when
     * the name or path dialog is cancelled, or when the write fails.
     */
    public boolean doSaveOrExport(boolean save, boolean changeTemplate) {
        //判断是否有数据
        List<Object> objs = priceFixCtrl.getCurrentData();
        if (CollectionUtil.isEmpty(objs)) {
            openInformation(String.format("没有数据可以%s!", save ? "保存" : "导出"));
            return false;
        }
        // A cancelled dialog yields null, which is caught by the empty check below.
        String filePath = save ? getSaveFilePath() : getExportFilePath();
        if (StringUtil.isEmpty(filePath)) {
            return false;
        }
        boolean success = saveObjs(objs, filePath, save);
        if (!success) {
            return false;
        }
        if (save) {
            //保存成功
            isModify = false;
            // The cache key uses the name FileUtil.getTrueFileName derives from the written path,
            // which may differ from the current name when the user typed a new one.
            PriceFixFileHelper.addCache(getFormatName(FileUtil.getTrueFileName(filePath)), isFeeRate);
            if (!changeTemplate) {
                return true;
            }
            // Points the controller at the newly saved file so that later saves go straight to it
            // as user data.
            priceFixCtrl.setCurPriceFixName(FileUtil.getTrueFileName(filePath), false);
        }
        return true;
    }

    /**
     * 保存文件地址
     *
     * @return
     */
    private String getSaveFilePath() {
        String userPriceFixFilePath = isFeeRate ? SystemPathInfo.getUserAdjustRateFilePath() : SystemPathInfo.getUserPriceFixFilePath();
        //如果是用户自定义数据，直接保存到自定义数据目录下的对应文件
        PriceFixType priceFixType = PriceFixFileHelper.getPriceFixType(priceFixCtrl.getCurPriceFixName(), project, isFeeRate);
        if (PriceFixType.USERDATA == priceFixType) {
            // User-data templates are overwritten in place with no prompt.
            return userPriceFixFilePath + File.separator + priceFixCtrl.getCurPriceFixName() + FileExtension.PRICE_FIX_FILE;
        }
        //否则需要输入名称保存在自定义数据目录下
        Combo combo = priceFixCtrl.getCmbStandard();
        String[] items = combo.getItems();
        List<String> names = null;
        if (!CollectionUtil.isEmpty(items)) {
            // Blank combo entries are dropped. names stays null when the combo has no items, and
            // it is handed to the validator with the directory and extension.
            names = Arrays.asList(items).stream().filter(name -> !StringUtil.isEmpty(name)).collect(Collectors.toList());
        }
        InputDialog dialog = new InputDialog(ShellUtils.getActiveShell(), "文件保存", "请输入文件名", "新建_自定义", new FileNameInputValidator(userPriceFixFilePath, FileExtension.PRICE_FIX_FILE, names));
        if (dialog.open() != Window.OK) {
            return null;
        } else {
            // The typed name is joined to the user directory with the extension appended.
            return userPriceFixFilePath + File.separator + dialog.getValue() + FileExtension.PRICE_FIX_FILE;
        }
    }

    /**
     * 保存文件内容-返回失败或者成功
     *
     * @param objs
     * @param filePath
     */
    private boolean saveObjs(List<Object> objs, String filePath, boolean save) {
        if (StringUtil.isEmpty(filePath)) {
            return false;
        }
        ConfigAssistant ca = new ConfigAssistant();
        // Only the class of the current mode is registered for writing, whereas readFileContent
        // registers both.
        ca.autoMark(isFeeRate ? new Class<?>[]{FeeRateDictOption.class} : new Class<?>[]{MatePriceFix.class});
        try {
            // Only IOException is turned into a failure dialog. Any other exception propagates to
            // the listener.
            ca.saveToXML(objs, filePath);
        } catch (IOException e) {
            openInformation("保存失败!");
            return false;
        }

        return true;
    }

    /**
     * 导出路径
     *
     * @return
     */
    private String getExportFilePath() {
        String path;
        if (isFeeRate) {
            // Suggests the current template name as the file name and filters on PRICE_FIX_FILE. A
            // cancel leaves path empty or null.
            path = FileDialogCreator.saveFile(ShellUtils.getActiveShell(), priceFixCtrl.getCurPriceFixName(), "费率文件", new String[]{"*" + FileExtension.PRICE_FIX_FILE}, new String[]{"费率文件（" + FileExtension.PRICE_FIX_FILE + "）"});
        } else {
            path = FileDialogCreator.saveFile(ShellUtils.getActiveShell(), priceFixCtrl.getCurPriceFixName(), "下浮率文件", new String[]{"*" + FileExtension.PRICE_FIX_FILE}, new String[]{"下浮率文件（" + FileExtension.PRICE_FIX_FILE + "）"});
        }
        return path;
    }

    /**
     * 导入重新定义下浮率表或者费率表
     */
    private void doImport() {
        //选择文件路径
        File file = importPath();
        if (file == null) {
            return;
        }
        //导入路径
        String userPriceFixFilePath = isFeeRate ? SystemPathInfo.getUserAdjustRateFilePath() : SystemPathInfo.getUserPriceFixFilePath();
        if (StringUtil.isEmpty(userPriceFixFilePath)) {
            return;
        }
        //目标文件
        File targetFile = FileUtil.build(userPriceFixFilePath, file.getName());
        //判断是否支持覆盖
        Tuple<Boolean, File> result = checkFile(targetFile, file);
        // A false left value means the content was invalid or the user cancelled, so nothing is
        // copied.
        if (!result.left()) {
            return;
        }
        // The right value may be a renamed file in the same directory.
        targetFile = result.right();
        boolean copyResult = FileUtil.copyFile(file, targetFile);
        //复制导入文件
        if (!copyResult) {
            DialogAssistant.openInfomation("文件导入失败!");
            return;
        }
        String newName = FileUtil.getTrueFileName(targetFile.getPath());
        boolean same = StringUtil.sameStr(newName, priceFixCtrl.getCurPriceFixName());
        // When the imported name differs and the user declines, the controller refreshes via
        // updateCom and the current template stays. When the name matches the current one, no
        // question is asked and the template is reloaded.
        if (!same && !DialogAssistant.openConfirm("文件已经导入成功，是否切换到该模板?")) {
            priceFixCtrl.updateCom();
            return;
        }

        priceFixCtrl.setCurPriceFixName(newName, true);
        // The table now shows the freshly imported file, so there are no unsaved edits.
        isModify = false;
    }

    /**
     * 检查导入的文件地址是否支持保存
     *
     * @param targetFile
     * @param sourceFile
     * @return 返回左边:true-支持复制,false-不支持,右边为目标文件(如果右边发生变化，需要重新复制)
     */
    private Tuple<Boolean, File> checkFile(File targetFile, File sourceFile) {
        // Starts as (false, original target), so every early return below means the import is
        // refused.
        Tuple<Boolean, File> result = new Tuple<>(false, targetFile);
        //判断复制的文件内容是否正确
        if (!checkContent(sourceFile)) {
            return result;
        }
        //收集所有命名
        Combo combo = priceFixCtrl.getCmbStandard();
        String[] items = combo.getItems();
        List<String> names = new ArrayList<>();
        if (!CollectionUtil.isEmpty(items)) {
            names = Arrays.asList(items).stream().filter(name -> !StringUtil.isEmpty(name)).collect(Collectors.toList());
        }
        //如果文件不存在，直接返回
        if (!targetFile.exists() && !names.contains(FileUtil.getTrueFileName(targetFile.getPath()))) {
            result.setLeft(true);
            return result;
        }
        //判断文件是否支持覆盖
        boolean canOverride = canOverride(targetFile);
        //显示重写提示
        OverrideFileDialog dialog = new OverrideFileDialog(ShellUtils.getActiveShell(), new FileNameInputValidator(targetFile.getParent(), FileExtension.PRICE_FIX_FILE, names), FileUtil.getTrueFileName(sourceFile.getName()), canOverride);
        if (dialog.open() != Window.OK) {
            //取消
            return result;
        }
        int type = dialog.getType();
        // Type 1 means cancel and type 0 means replace. Any other value takes the rename path
        // below.
        if (type == 1) {
            //取消
            return result;
        }
        //直接替换
        if (type == 0) {
            result.setLeft(true);
            return result;
        }
        //重命名
        String newName = dialog.getNewName();
        // The new name is placed in the same directory with the extension added.
        targetFile = FileUtil.build(targetFile.getParent(), newName + FileExtension.PRICE_FIX_FILE);
        result.setLeft(true);
        result.setRight(targetFile);
        return result;

    }

    /**
     * 是否支持覆盖原文件
     *
     * @param targetFile
     * @return
     */
    private boolean canOverride(File targetFile) {
        String fileName = FileUtil.getTrueFileName(targetFile.getPath());
        PriceFixType priceFixType = PriceFixFileHelper.getPriceFixType(fileName, project, isFeeRate);
        boolean canOverride = true;
        // Common, cost-quota and user-edit templates cannot be replaced. Any other type, including
        // USERDATA, can.
        if (PriceFixType.COMMON == priceFixType || PriceFixType.COSTQUOTA == priceFixType || PriceFixType.USEREDIT == priceFixType) {
            canOverride = false;
        }
        return canOverride;
    }

    /**
     * 判断复制的文件内容是否正确
     *
     * @param targetFile
     * @return
     */
    private boolean checkContent(File targetFile) {
        if (!targetFile.exists()) {
            DialogAssistant.openInfomation("导入的文件不存在，请检查是否已被删除!");
            return false;
        }
        Object obj = readFileContent(targetFile);
        // A read failure (null) or an empty list both count as a bad format.
        if (obj == null || (obj instanceof List && CollectionUtil.isEmpty((List<?>) obj))) {
            DialogAssistant.openInfomation("导入的文件格式有误，无法导入!");
            return false;
        }
        return true;
    }

    /**
     * 选择要导入的文件
     *
     * @return
     */
    private File importPath() {
        FileDialog openDialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
        openDialog.setText(isFeeRate ? "选择费率文件" : "选择下浮率文件");
        openDialog.setFilterNames(
                new String[]{(isFeeRate ? "费率文件（" : "下浮率文件（") + FileExtension.PRICE_FIX_FILE + "）"});
        openDialog.setFilterExtensions(new String[]{"*" + FileExtension.PRICE_FIX_FILE});
        String realPath = openDialog.open();
        // A cancelled dialog returns null and ends the import.
        if (StringUtil.isStringEmptyOrNull(realPath)) {
            return null;
        }
        File file = new File(realPath);
        if (!file.exists()) {
            DialogAssistant.openError("导入的文件不存在，请重新导入！");
            return null;
        }
        return file;
    }

    public void updateByFixName(String fixFileName) {
        // Export needs only a name, save depends on PriceFixFileHelper.canEdit, and delete is
        // enabled just for USERDATA templates.
        exportItem.setEnabled(!StringUtil.isEmpty(fixFileName));
        saveItem.setEnabled(PriceFixFileHelper.canEdit(fixFileName, project, isFeeRate));
        PriceFixType priceFixType = PriceFixFileHelper.getPriceFixType(fixFileName, project, isFeeRate);
        delItem.setEnabled(PriceFixType.USERDATA == priceFixType);
    }

    /**
     * 读取本地文件内容
     *
     * @param file
     * @return
     */
    private Object readFileContent(File file) {
        try {
            ConfigAssistant ca = new ConfigAssistant();
            // Both classes are registered so that either kind of file parses. The result is then
            // passed to TypeCastUtil.filterAndCastToType with the mode's class, and an empty
            // result is rejected by checkContent.
            ca.autoMark(new Class<?>[]{FeeRateDictOption.class, MatePriceFix.class});
            List<Object> obj = (List<Object>) ca.readConfig(file);
            if (CollectionUtil.isEmpty(obj)) {
                return null;
            }

            if (isFeeRate) {
                return TypeCastUtil.filterAndCastToType(obj, FeeRateDictOption.class);
            } else {
                return TypeCastUtil.filterAndCastToType(obj, MatePriceFix.class);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isModify() {
        return isModify;
    }

    public void setModify(boolean isModify) {
        this.isModify = isModify;
    }

    /**
     * 检查是否需要先保存
     *
     * @return
     */
    public boolean checkModify(boolean changeTemplate) {
        // Returns true when the caller may go on, and false to abort a template switch or close.
        if (!isModify) {
            return true;
        }
        int result = DialogAssistant.openQuestionWithCancel(
                String.format("【%s】有未保存的修改内容，需要先保存吗?", priceFixCtrl.getCurPriceFixName()));
        // 2-取消, -1-关闭对话框, 1-不保存
        if (result == 2 || result == -1) {
            return false;
        } else if (result == 1) {
            return true;
        }
        //保存
        return doSaveOrExport(true, changeTemplate);
    }
}
