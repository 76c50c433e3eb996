/*
 * Wizard page listing materials that the project and the clipboard share with identical
 * properties, shown as a tree of MaterialCombineItem rows with a selected check column. Each time
 * the page is shown, the handler moves to step 10 and its similar-material list becomes the grid
 * input. Select all and select none walk the handler's list rather than the grid rows, then
 * refresh the viewer.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.PasteMaterialHandler;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.atom.shell.project.combine.dataviewer.MaterialCombineContentProvider;
import com.drametia.atom.shell.project.combine.dataviewer.MaterialCombineDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.SelectAbstractGridComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/*
 * 相同材料处理
 */
public class SameMaterialMergePage extends WizardPage {
    private PasteMaterialHandler mateHandler;
    private BaseGridComposite sameGridCmp;

    public SameMaterialMergePage(ClipBoardOptionContext context, PasteMaterialHandler mateHandler) {
        super("Same");
        this.mateHandler = mateHandler;
        this.setTitle("相同材料选项");
        this.setDescription("合并当前工程和剪切板工程中属性相同材料。");
    }

    public void createControl(Composite parent) {
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayout(new FillLayout());
        // Anonymous grid built from materialCombineScheme.xml whose data viewer handles only the
        // selected field.
        sameGridCmp = new SelectAbstractGridComposite(cmpContainer, SWT.NONE, "materialCombineScheme.xml") {
            public void setDataViewer() {
                this.columnGenerator.registDataViewer(MaterialCombineItem.class, new MaterialCombineDataViewer() {
                    // Ticking a row deep-selects it and its descendants, and ticking a child also
                    // ticks its parent. Unticking a child leaves the parent ticked. For example,
                    // checking one child under a pair selects that child and its parent, while the
                    // sibling keeps its state. Any other field is ignored and null is returned.
                    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
                        if (obj instanceof MaterialCombineItem) {
                            MaterialCombineItem combineItem = (MaterialCombineItem) obj;
                            if ("selected".equals(fieldName)) {
                                boolean selected = (Boolean) element;
                                combineItem.deepSelect(selected);

                                if (selected) {
                                    if (combineItem.getOwner() instanceof MaterialCombineItem) {
                                        MaterialCombineItem ownItem = (MaterialCombineItem) combineItem.getOwner();
                                        ownItem.setSelected(selected);
                                    }
                                }

                                // Returns TABLE because the change reaches rows other than the
                                // edited one.
                                return AbstractDataViewer.RefreshType.TABLE;
                            }
                        }
                        return null;
                    }

                });
            }

            @Override
            public void setContentProvider() {
                this.gridTreeViewer.setContentProvider(new MaterialCombineContentProvider());
            }

            @Override
            public Composite createTopPart(Composite parent) {
                return null;
            }

            @Override
            protected void createAdditionEntrance(ToolBar toolBar) {
            }

            @Override
            protected void doSelectAll() {
                // Selects every similar-material row and its children from the handler's list,
                // then clears grid highlighting, which is separate from the selected flag, and
                // refreshes.
                List<MaterialCombineItem> similarMateList = mateHandler.getSimilarMates();
                if (!CollectionUtil.isEmpty(similarMateList)) {
                    for (MaterialCombineItem mci : similarMateList) {
                        mci.deepSelect(true);
                    }
                }
                this.grid.deselectAll();
                this.gridTreeViewer.refresh();
            }

            @Override
            protected void doSelectNone() {
                // Same walk as doSelectAll with false; an empty or null list only clears the
                // highlighting and refreshes.
                List<MaterialCombineItem> similarMateList = mateHandler.getSimilarMates();
                if (!CollectionUtil.isEmpty(similarMateList)) {
                    for (MaterialCombineItem mci : similarMateList) {
                        mci.deepSelect(false);
                    }
                }
                this.grid.deselectAll();
                this.gridTreeViewer.refresh();
            }

            @Override
            public void setInput(Object data) {
                // Expanded after each new input so child rows are visible without clicking.
                super.setInput(data);
                this.gridTreeViewer.expandAll();
            }

        };
        setControl(cmpContainer);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Step 10 must come before reading the similar materials, and the input is reloaded on
            // every showing.
            mateHandler.gotoStep(10);
            sameGridCmp.setInput(mateHandler.getSimilarMates());
        }
    }
}
