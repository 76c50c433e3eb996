/*
 * Assembles the brand selection page: a chapter tree with a brand-price file chooser above it, and
 * the brand grid from SelectBrandContentComposite as content. One QueryBrandPriceHelper per page
 * is shared by the tree, which asks it for sub-chapters, and the grid, which receives it through
 * setHelper in the constructor. Choosing a file points the helper at it, reloads the chapter tree
 * and reruns a quick search; the name is also saved in the active project's parameters and
 * restored by loadProjectPPJ. Selected rows leave the page as MaterialDataModel objects converted
 * by the grid.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.project.brand.SelectBrandFileDialog;
import com.drametia.atom.shell.project.material.QueryBrandPriceHelper;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 选择品牌的页面
 *
 */
public class SelectBrandMateComposite extends BaseSelectComposite
{
    public SelectBrandMateComposite(Composite parent, OptionParams optionParams)
    {
        // The cast assumes the content was built by createContentComposite; queryHelper is only
        // initialized once super returns, so it is handed to the grid here rather than during
        // construction.
        super(parent, optionParams);
        ((SelectBrandContentComposite)this.selectContentComposite).setHelper(queryHelper);
    }
    
    @Override
    protected BaseSelChapterTreeComposite createLeftTreeComposite(Composite parent)
    {
        return new SelectBrandChapterTreeComposite(parent);
    }

    @Override
    protected BaseSelectContentComposite createContentComposite(Composite parent)
    {
        return new SelectBrandContentComposite(parent, optionParams);
    }

    private class SelectBrandChapterTreeComposite extends BaseSelChapterTreeComposite
    {
        private SelectBrandChapterTreeComposite(Composite parent)
        {
            super(parent);
        }
        
        /**
         * Read-only list of brand-price file names without the .ppj suffix, seeded from the static
         * ppjHistory; newly chosen names are placed at index 0.
         */
        private Combo cmbPPJ;
        
        /**
         * Opens the file dialog scoped to the active project's survey area and city, or to null
         * for both without a project; cancelling or an empty choice changes nothing.
         */
        private void doSelectPPJFile()
        {
            Project pro = ProjectHelperManager.getInstance().getActiveProject();
            SelectBrandFileDialog dlg = pro == null ? new SelectBrandFileDialog(getShell(), null, null) :
                                                                                    new SelectBrandFileDialog(getShell(), pro.getSurveyArea(), pro.getSurveyCity());
            if(dlg.open() != Window.OK)
                return;
            String select = dlg.getSelectedBrandFile();
            if(StringUtil.isStringEmptyOrNull(select))
                return;
            // A name already listed is just selected; a new one is added at the top, so the list
            // gains no duplicates.
            int idx = cmbPPJ.indexOf(select);
            if(idx >= 0)
                cmbPPJ.select(idx);
            else
            {
                cmbPPJ.add(select, 0);
                cmbPPJ.select(0);
            }
            
            // Saved under usedBrandFile so iniProjectPPJ can restore it for this project later.
            if(pro != null)
                pro.getProjectParam().setStringParam("usedBrandFile", select);
            
            //刷新章节内容
            doSwitchPPJFile();
        }
        
        /**
         * 获取品牌价管理的品牌价文件名
         */
        private String getCurPPJFileName()
        {
            // Appends the suffix, so shown text steel becomes steel.ppj; an empty combo gives
            // null.
            return StringUtil.isStringEmptyOrNull(cmbPPJ.getText()) ? null : cmbPPJ.getText() + PPJFILE_POS;
        }
        
        private void doSwitchPPJFile()
        {
            //切换品牌价文件，刷新章节目录和内容
            String fileName = getCurPPJFileName();
            // The helper must point at the new file before the tree and grid reload from it.
            queryHelper.setFileName(fileName);
            chapterTreeComposite.setChapterTreeInput();
            ((SelectBrandContentComposite)selectContentComposite).quickSearch(0);
        }
        
        @Override
        public Control createTopPart(Composite parent)
        {
            //品牌价的文件名
            Composite cmpTop = new Composite(parent, SWT.NONE);
            cmpTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            cmpTop.setLayout(new GridLayout(3, false));
            
            new Label(cmpTop, SWT.NONE).setText("品牌价：");
            
            cmbPPJ = new Combo(cmpTop, SWT.READ_ONLY);
            cmbPPJ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            cmbPPJ.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Picking a listed name switches the helper to that file and refreshes the
                    // tree and grid.
                    doSwitchPPJFile();
                }
            });
            //初始化品牌价文件列表
            cmbPPJ.setItems(ppjHistory.toArray(new String[0]));
            
            Button btn = new Button(cmpTop, SWT.NONE);
            btn.setText("选择");
            btn.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    doSelectPPJFile();
                }
            });
            return cmpTop;
        }

        @Override
        public List<Chapter> getSubChapters(String parentCode)
        {
            // Guards the case where the tree asks for chapters while the base constructor runs,
            // before queryHelper has been initialized.
            if(queryHelper == null)
                return null;
            return queryHelper.getSubChapter(parentCode);
        }
        
        //初始化工程的品牌价
        public void iniProjectPPJ()
        {
            Project pro = ProjectHelperManager.getInstance().getActiveProject();
            if(pro == null)
                return;
            String brandFile = pro.getProjectParam().getStringParam("usedBrandFile");
            if(StringUtil.isStringEmptyOrNull(brandFile))
                return;
            int idx = cmbPPJ.indexOf(brandFile);
            // Nothing is reloaded when the saved file is already the selected entry; otherwise it
            // is selected, added at the top if missing, and the tree and grid are refreshed.
            if(idx >= 0 && idx == cmbPPJ.getSelectionIndex())
                return;
            if(idx < 0)
            {
                cmbPPJ.add(brandFile, 0);
                cmbPPJ.select(0);
            }
            else
                cmbPPJ.select(idx);
            
            doSwitchPPJFile();
        }
    }
    
    @Override
    public List<Object> getSelectedElements()
    {
        // Each selected BrandDataModel is converted through the grid and any other object is
        // dropped; an empty result from super is returned as it is.
        List<Object> lstSels = super.getSelectedElements();
        if(lstSels.isEmpty())
            return lstSels;
        List<Object> lstMate = new ArrayList<Object>();
        for(Object obj : lstSels)
        {
            if(obj instanceof BrandDataModel)
            {
                MaterialDataModel mo = ((SelectBrandContentComposite)selectContentComposite).transBrandToMate((BrandDataModel)obj);
                lstMate.add(mo);
            }
        }
        return lstMate;
    }
    
    private static final String PPJFILE_POS = ".ppj";
    
    /**
     * Built with a null argument; its file name is set later by doSwitchPPJFile.
     */
    private QueryBrandPriceHelper queryHelper = new QueryBrandPriceHelper(null);
    
    /**
     * Restores the project's saved brand-price file; does nothing if the tree is not this page's
     * own chapter tree.
     */
    public void loadProjectPPJ()
    {
        if(chapterTreeComposite instanceof SelectBrandChapterTreeComposite)
            ((SelectBrandChapterTreeComposite)chapterTreeComposite).iniProjectPPJ();
    }
    
    /**
     * Static, so every instance of this page shares one list; it fills the combo in createTopPart.
     */
    private static List<String> ppjHistory = new ArrayList<String>();
}
