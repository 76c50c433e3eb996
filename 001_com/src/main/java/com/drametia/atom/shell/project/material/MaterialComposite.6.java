package com.drametia.atom.shell.project.material;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.materialcomposite.BaseMateTypeDialog;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.shell.util.project.RestoreMateMainProTag;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {

    protected GridTreeViewer gridTreeViewer;

    protected CostItem costItem;

    /**
     * false means after-tax prices are offered when restoring info prices.
     */
    private boolean isUseBefPrice = false;

    private MenuListener buildLockMateMenuListener(Menu lockMenu) {
        return new MenuListener() {

            List<MenuItem> subMenuList = new ArrayList<MenuItem>();

            @Override
            public void menuShown(MenuEvent e) {
                // The items are rebuilt on every opening, so the ones from the last opening are
                // disposed and forgotten first. Otherwise each opening would add another copy of
                // the items.
                if (!subMenuList.isEmpty()) {
                    for (int i = subMenuList.size() - 1; i >= 0; i--) {
                        MenuItem mItem = subMenuList.get(i);
                        mItem.dispose();
                    }
                    subMenuList.clear();
                }

                String[] types = new String[]{"锁定", "解锁"};

                for (String type : types) {
                    MenuItem mItem = new MenuItem(lockMenu, SWT.NONE);
                    mItem.setText(type);
                    mItem.setData(type);

                    mItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            multiLockMate(type);
                        }

                    });

                    subMenuList.add(mItem);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }

        };
    }

    private void multiLockMate(String type) {
        List<Material> selectMates = getSelectMaterials();
        // The filter removes entries in place, so the selected list must support removal. It
        // reports true only when a reverse material was dropped, and that switches the message
        // shown if nothing is left.
        boolean found = filterBCPNGJMate(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
        }
        // The check runs after filtering, so a selection made up only of filtered-out materials
        // also ends here.
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        // Any type other than "锁定" unlocks.
        boolean locked = StringUtil.sameStr("锁定", type);
        for (Material material : selectMates) {
            material.setLocked(locked);
        }
        gridRefresh();
    }

    protected void createSetMateTypeMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("批量设置材料类别");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                batchSetMateType();
            }
        });
    }

    protected void batchSetMateType() {
        List<Material> selectMates = getSelectMaterials();
        boolean found = filterMaterial(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
        }
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        List<Material> materials = getBCPFirsttMaterials(selectMates);
        BaseMateTypeDialog dialog = new BaseMateTypeDialog(getShell()) {

            @Override
            protected List<?> getInputData() {
                // With no price-fix file the dialog lists chapters; with one it lists the fix
                // entries. A non-project root gives the dialog null input.
                IBaseItem root = MaterialComposite.this.costItem.getRoot();
                if (root instanceof Project) {
                    Project project = (Project) root;
                    String fixFileName = project.getMatePriceFixFileName();
                    if (StringUtil.isStringEmptyOrNull(fixFileName)) {
                        return MateTypeManager.getManager().getChapter(project);
                    } else {
                        return project.getMatePriceFixList();
                    }
                }
                return null;
            }
        };
        if (dialog.open() == Dialog.OK) {
            Object selObj = dialog.getSelObj();
            for (Material material : materials) {
                // System materials keep their category.
                if (material.getMateSrc() == MateSource.SYSMate) {
                    continue;
                }
                // The kind of object picked decides the action: a Chapter sets the type code, and
                // a MatePriceFix applies its rate to the material.
                if (selObj instanceof Chapter) {
                    String chapterCode = ((Chapter) selObj).getChapterCode();
                    material.setType(chapterCode);
                } else if (selObj instanceof MatePriceFix) {
                    MatePriceFix matePriceFix = (MatePriceFix) selObj;
                    matePriceFix.setMateFixRate(material);
                }
            }
            recalc();
            gridRefresh();
        }
    }

    private void createSetMateRCJTypeMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("批量设置人材机类型");

        Menu typeMenu = new Menu(menu);
        menuItem.setMenu(typeMenu);
        typeMenu.addMenuListener(buildMateTypeMenuListener(typeMenu));
    }

    private MenuListener buildMateTypeMenuListener(Menu typeMenu) {
        return new MenuListener() {

            List<MenuItem> subMenuList = new ArrayList<MenuItem>();

            @Override
            public void menuShown(MenuEvent e) {
                if (!subMenuList.isEmpty()) {
                    for (int i = subMenuList.size() - 1; i >= 0; i--) {
                        MenuItem mItem = subMenuList.get(i);
                        mItem.dispose();
                    }
                    subMenuList.clear();
                }

                String[] displayRcjType = MaterialTypeUtil.DISPLAY_RCJ_BBHGJ;
                if (CollectionUtil.isEmpty(displayRcjType)) {
                    return;
                }

                for (final String displayRcj : displayRcjType) {
                    MenuItem mItem = new MenuItem(typeMenu, SWT.NONE);
                    mItem.setText("设为" + displayRcj);

                    mItem.setData(displayRcj);

                    mItem.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            multiChangeMateType(displayRcj);
                            // Runs after every pick, including when the selection was empty and
                            // nothing changed.
                            ProjectViewUtils.getActiveProject().setDirty(true);
                        }

                    });

                    subMenuList.add(mItem);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }

        };
    }

    private void multiChangeMateType(final String displayRcj) {
        List<Material> selectMates = getSelectMaterials();
        boolean found = filterMaterial(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PROVIDER_MESSAGE + ",请选择其他材料后操作";
        }
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        // The count is taken from the filtered selection, before getBCPFirsttMaterials builds the
        // list that is actually changed.
        String info = String.format("选中的%d条材料的类型将设置为【%s】", selectMates.size(), displayRcj);
        final List<Material> materials = getBCPFirsttMaterials(selectMates);
        final ApplyRange range = getApplyRange("确定将" + info + "，请选择应用范围；否则请选择取消。");
        // A null range means the user cancelled the range choice, and nothing is changed.
        if (range == null) {
            return;
        }
        try {
            ProgressDialog progress = new ProgressDialog(getShell(), "修改材料中");
            progress.setCancelable(false);
            progress.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // Total work is the material count plus 10, e.g. 25 materials gives 35 units.
                    monitor.beginTask("批量设置材料类型 → " + displayRcj, materials.size() + 10);

                    multiChangeMatePro("rcj", displayRcj, materials, range, monitor);

                    monitor.done();

                }
            });
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        gridRefresh();
    }

    private void createUseMonPriceMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("批量使用信息价");
        menuItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                useMonPrice();
            }
        });
    }

    protected void useMonPrice() {
        List<Material> selectMates = getSelectMaterials();
        boolean found = filterBCPNGJMate(selectMates);
        String message = "请选择材料后操作";
        if (found) {
            message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
        }
        // This second filter's result is ignored, because reverse materials were already removed
        // by filterBCPNGJMate above. It still drops locked and quota RGF materials before prices
        // are copied.
        filterLockedMate(selectMates);
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation(message);
            return;
        }
        for (Material m : selectMates) {
            double price = m.getMonPrice();
            // 1e-7 is the tolerance for treating a floating-point info price as zero.
            if (Math.abs(price) < 1e-7) {
                continue; // 信息价为0，则不修改市场价格
            }
            m.setMarketPrice(price);
        }
        // Recalculation has to come before the refresh, or the grid shows stale totals.
        reCalcMaterial();
        gridRefresh();
    }

    protected boolean filterBCPNGJMate(List<Material> materials) {
        boolean result = false;
        Iterator<Material> iterator = materials.iterator();
        while (iterator.hasNext()) {
            Material mate = iterator.next();
            if (ReverseCLFUtil.isReverseMate(mate)) {
                iterator.remove();
                result = true;
                continue;
            }
            // "CB" and "G" materials are dropped silently and never change the returned flag.
            if ("CB".equals(mate.getRCJType())
                    || "G".equals(mate.getRCJType())) {
                iterator.remove();
            }
        }
        return result;
    }

    protected boolean filterLockedMate(List<Material> materials) {
        boolean result = false;
        Iterator<Material> iterator = materials.iterator();
        while (iterator.hasNext()) {
            Material mate = iterator.next();
            if (ReverseCLFUtil.isReverseMate(mate)) {
                iterator.remove();
                result = true;
                continue;
            }
            // Locked and quota RGF materials are dropped silently. Only reverse materials set the
            // flag.
            if (mate.isLocked() || mate.isQuotaRGFMaterial()) {
                iterator.remove();
            }
        }
        return result;
    }

    private void createUpdateMatePriceMenuItem(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("更新材料");

        Menu updatePriceMenu = new Menu(menu);
        menuItem.setMenu(updatePriceMenu);
        updatePriceMenu.addMenuListener(buildUpdateMatePriceMenuListener(updatePriceMenu));
    }

    private MenuListener buildUpdateMatePriceMenuListener(final Menu menu) {
        return new MenuListener() {

            List<MenuItem> subMenuList = new ArrayList<MenuItem>();

            @Override
            public void menuShown(MenuEvent e) {
                if (!subMenuList.isEmpty()) {
                    for (int i = subMenuList.size() - 1; i >= 0; i--) {
                        MenuItem mItem = subMenuList.get(i);
                        mItem.dispose();
                    }
                    subMenuList.clear();
                }

                restoreSystemMate(menu, subMenuList);

                MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("批量修正材料信息价");
                menuItem.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        MaterialComposite.this.restoreMateMonPrice(true);
                        gridTreeViewer.refresh();
                    }

                });
                subMenuList.add(menuItem);

                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("更新为补充材料库价格");
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        doUpdateUserMatePrice();
                    }
                });
                subMenuList.add(menuItem);

                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("修正含税、不含税价格为0的主材设备");
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        doFixZCSB_BT_AT_Price();
                    }
                });
                subMenuList.add(menuItem);
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }

        };
    }

    protected void restoreSystemMate(Menu menu, List<MenuItem> subMenuList) {
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText("批量恢复系统材料");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                MaterialComposite.this.restoreSysMate();
                gridTreeViewer.refresh();
            }
        });
        subMenuList.add(menuItem);
    }

    protected void restoreSysMate() {
        // Needs a cost item whose root is a Project. Otherwise nothing happens, without a message.
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<Material> materials = null;
        materials = getSelectMaterials();
        if (CollectionUtil.isEmpty(materials)) {
            this.openInformation("请选择要恢复的材料！");
            return;
        }
        RestoreMateMainProTag restoreMatePriceOp = new RestoreMateMainProTag(project, materials);
        restoreMatePriceOp.run();
        this.openInformation("恢复完成！");
    }

    private void restoreMateMonPrice(boolean selected) {
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if (!(root instanceof Project)) {
            return;
        }
        Project project = (Project) root;
        List<Material> materials = null;
        // true limits the work to the selection; false takes every Material child of the project's
        // material list.
        if (selected) {
            materials = getSelectMaterials();
            if (CollectionUtil.isEmpty(materials)) {
                this.openInformation("请选择要调整的材料！");
                return;
            }
        } else {
            materials = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);
        }
        final Tuples<Material, List<MonInfo>> tuples = Tuples.create();
        initRestoreMateData(materials, tuples);
        // No tuples means no selected material passed checkProjectPro, so the restore step is
        // never reached.
        if (tuples.isEmpty()) {
            this.openInformation("没有可修正信息价的材料");
            return;
        }
        doRestoreMateMonPrice(tuples);
    }

    private void initRestoreMateData(final List<Material> materials, final Tuples<Material, List<MonInfo>> tuples) {
        try {
            ProgressDialog progress = new ProgressDialog(getShell(), "初始化数据");
            progress.setCancelable(false);
            progress.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // The amount of work is not known in advance, so the total is UNKNOWN. The
                    // tuples are filled inside the runnable and read by the caller afterwards.
                    monitor.beginTask("正在初始化数据… …", IProgressMonitor.UNKNOWN);
                    doInitRestoreMates(materials, tuples);
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void doInitRestoreMates(List<Material> materials, Tuples<Material, List<MonInfo>> tuples) {
        if (CollectionUtil.isEmpty(materials)) {
            return;
        }
        for (Material material : materials) {
            // Only materials passing checkProjectPro get an entry. An entry's list may be null or
            // empty when no source had a price.
            if (checkProjectPro(material)) {
                List<MonInfo> fields = getMonInfo(material);
                tuples.addTuple(material, fields);
            }
        }
    }

    private List<MonInfo> getMonInfo(Material material) {
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }
        // A LinkedHashSet drops repeated source codes while keeping their first-seen order, and
        // the checked default above relies on that order.
        Set<String> monCodeSet = new LinkedHashSet<String>();
        genUnitProjects(material, monCodeSet);
        // Returns null, not an empty list, when no source code was collected. doInitRestoreMates
        // stores that null as the material's list.
        if (monCodeSet.isEmpty()) {
            return null;
        }
        List<MonInfo> fields = new ArrayList<MonInfo>();
        MaterialPriceSrcs mpriceSrcs = ((Project) root).getMaterialList().getMpriceSrcs();
        for (Iterator<String> iterator = monCodeSet.iterator(); iterator.hasNext();) {
            String monCode = iterator.next();
            MonInfo data = genData(monCode, material.getCode(), mpriceSrcs);
            if (data == null) {
                continue;
            }
            fields.add(data);
        }
        // Only the first source found is pre-checked. Its order comes from the LinkedHashSet,
        // which keeps the order in which genUnitProjects added the codes.
        if (fields.size() > 0) {
            fields.get(0).setChecked(true);
        }
        return fields;
    }

    private MonInfo genData(String monCode, String code, MaterialPriceSrcs mpriceSrcs) {
        // Returns null when the code is empty, no file exists for it, or the file has no period
        // for this material code. getMonInfo skips those.
        if (StringUtil.isStringEmptyOrNull(monCode)) {
            return null;
        }
        MonFile monFile = mpriceSrcs.getMonFile(monCode);
        if (monFile == null) {
            return null;
        }
        PeriodInfo periodInfo = monFile.queryMarketPrice(code);
        if (periodInfo == null) {
            return null;
        }
        // The price string is parsed eagerly, before the mode check, so a non-numeric after-tax
        // price throws NumberFormatException even when the before-tax price is the one wanted.
        Double price = Double.valueOf(periodInfo.getPriceStr());
        String befPriceStr = periodInfo.getBeforeTaxPrice();
        // In before-tax mode, a period with no before-tax string is skipped entirely rather than
        // falling back to the after-tax price.
        if (isUseBefPrice) {
            if (befPriceStr == null) {
                return null;
            }
        }else {
            if (price == null) {
                return null;
            }
        }
        // A before-tax string that is present but not numeric leaves befPrice at 0.0, so in
        // before-tax mode that material still yields a MonInfo, with a price of 0.
        double befPrice = 0.0;
        if (NumberUtil.isDouble(befPriceStr)) {
            befPrice = Double.valueOf(befPriceStr);
        }
        // Picks the price that is offered for restoring, while both prices are still kept on the
        // MonInfo below. With isUseBefPrice false, a period with price "12.5" and before-tax
        // "11.06" yields monPrice 12.5.
        double monPrice = isUseBefPrice ? befPrice : price;
        MonInfo field = new MonInfo(false, monCode, monPrice);
        field.setSource(periodInfo.getSource());
        field.setAfterTaxPrice(price);
        field.setBeforeTaxPrice(befPrice);
        return field;
    }
}
