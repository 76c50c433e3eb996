/*
 * Builds the toolbar for batch fee-rate scheme editing and routes each button press to the
 * controller. The constructor stores the controller and the parent composite.
 * createToolbarComposite then creates an SWT ToolBar in that composite and hands its manager to
 * fillActionToolBars, which adds the actions in a fixed order. Each action's run method calls
 * exactly one doing... method on the shared IBatchSetFeeRateCtrl. The save and delete actions
 * start disabled and are exposed through getters so other code can switch them on.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.actions.ActionGroup;

/**
 * 批量设置费率的工具栏操作组
 */
public class BacthSetFeeRateActionGroup extends ActionGroup
{

    /**
     * Parent in which createToolbarComposite builds the SWT tool bar; it is stored by the
     * constructor and read only there.
     */
    private Composite   toolbarComposite = null;

    /**
     * Receives every toolbar command, since each action's run method delegates to one of its
     * methods.
     */
    private IBatchSetFeeRateCtrl  compositeCtrl = null;

    /**
     * Save and delete are kept in fields so getSaveAction and getDeleteAction can return them;
     * both getters return null until fillActionToolBars has run.
     */
    private SaveAction saveAction;
    
    private DeleteAction deleteAction;
    
    private ClearAction  clearAction;
    
    private UseLastValueAction useLastAction;
    
    private OneHundredPercentAction oneHundredAction;
    
    public BacthSetFeeRateActionGroup( IBatchSetFeeRateCtrl compositeCtrl, Composite toolbarComposite )
    {
        this.compositeCtrl = compositeCtrl;
        this.toolbarComposite = toolbarComposite;
    }

    /**
     * A true flag selects percent mode: it adds the 100% button and relabels the use-last button
     * for percentages. Each call creates another ToolBar in the same composite.
     */
    public void createToolbarComposite(boolean needAddOnehundredAction)
    {
        ToolBar toolBar = new ToolBar( toolbarComposite, SWT.FLAT | SWT.RIGHT );
        
        ToolBarManager toolBarManager = new ToolBarManager( toolBar );
        this.fillActionToolBars( toolBarManager,needAddOnehundredAction);
    }
    
    private ActionContributionItem createActionContributionItem(IAction action)
    {
        ActionContributionItem actionContributionItem = new ActionContributionItem(action);
        // Makes the label text show beside the icon, so every button appears as icon plus text.
        actionContributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        return actionContributionItem;
    }
    
    /**
     * The order of the add calls fixes the left-to-right button order: save-as, save, delete,
     * clear, the optional 100% button, then use-last. The final update(true) is what makes the
     * added contributions appear in the tool bar.
     */
    public void fillActionToolBars( ToolBarManager actionBarManager,boolean needAddOnehundredAction )
    {
    	// 创建另存为.
        actionBarManager.add( createActionContributionItem(new AddAction()) );
        
        
        saveAction = new SaveAction();
        saveAction.setEnabled( false );
        actionBarManager.add( createActionContributionItem(saveAction) );

        deleteAction = new DeleteAction();
        deleteAction.setEnabled( false );
        actionBarManager.add( createActionContributionItem(deleteAction) );
        
        clearAction = new ClearAction();
        clearAction.setEnabled( true );
        actionBarManager.add(  createActionContributionItem(clearAction) );

        // In value mode this button is never created and oneHundredAction stays null.
        if (needAddOnehundredAction) {
            oneHundredAction = new OneHundredPercentAction();
            oneHundredAction.setEnabled(true);
            actionBarManager.add(createActionContributionItem(oneHundredAction));
        }
        
        useLastAction = new UseLastValueAction();
        useLastAction.setEnabled(true);
        // Uses the same flag as above, so the percentage wording appears exactly when the 100%
        // button does.
        if (needAddOnehundredAction) {
            useLastAction.setText("使用上次百分比");
            useLastAction.setToolTipText("使用上次修改的百分比");
        }
        actionBarManager.add( createActionContributionItem(useLastAction) );
        actionBarManager.update( true );
    }

    /**
     * 把当前方案另存为新方案
     */
	private class AddAction extends Action {
	    public AddAction() {
	        super.setToolTipText( "把当前方案另存为新方案" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "添加.png" ));
	        super.setText( "另存方案" );
	    }

	    @Override
	    public void run() {
	    	// Save-as is never set disabled, unlike save and delete, so it stays available from
	    	// the start.
	    	compositeCtrl.doingAddScheme();
	    }
	}

    /**
     * 保存当前计算方案
     */
	public class SaveAction extends Action {
	    public SaveAction() {
	        super.setToolTipText( "保存当前调整方案" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "保存s.png" ));
	        super.setText( "保存方案" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingSaveScheme();
	    }
	}

    /**
     * 删除当前计算方案
     */
	public class DeleteAction extends Action {
	    public DeleteAction() {
	        super.setToolTipText( "删除当前费率调整方案" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "delete.gif" ));
	        super.setText( "删除方案" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingRemoveScheme();
	    }
	}
	
    /**
     * 清空设置的费率值
     */
	private class ClearAction extends Action {
	    public ClearAction() {
	        super.setToolTipText( "清空设置的费率值" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "清理台帐.png" ));
	        super.setText( "清空费率" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingClearValue();
	    }
	}

    /**
     * 使用上次修改的值
     */
	private class UseLastValueAction extends Action {
	    public UseLastValueAction() {
	        super.setToolTipText( "使用上次修改的值" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "ok.png" ));
	        super.setText( "使用上次值" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingUseLastValue();
	    }
	}
	
	/**
     * 所有费率为100%
     */
	private class OneHundredPercentAction extends Action {
	    public OneHundredPercentAction() {
	        super.setToolTipText( "设置全部费率为100%" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "全价格.png" ));
	        super.setText( "100%费率" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingAllPrice();
	    }
	}
	
    /**
     * 导入费率调整方案
     */
	private class ImportAction extends Action {
	    public ImportAction() {
	        super.setToolTipText( "把费率调整方案导入默认库中" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "import.gif" ));
	        super.setText( "导入方案" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingImportScheme();
	    }
	}
	
   /**
     * 导出费率调整方案
     */
	private class ExportAction extends Action {
	    public ExportAction() {
	        super.setToolTipText( "把当前费率调整方案从默认库中导出" );
	        
	        setImageDescriptor(ShareIcons.getImageDesc( "export.gif" ));
	        super.setText( "导出方案" );
	    }

	    @Override
	    public void run() {
	    	compositeCtrl.doingExportScheme();
	    }
	}

	/**
	 * Returns null if fillActionToolBars has not been called yet.
	 */
	public SaveAction getSaveAction() {
		return saveAction;
	}

	public DeleteAction getDeleteAction() {
		return deleteAction;
	}

}
