/*
 * Copies ERP material codes from the material service onto the current project's materials, after
 * the user confirms in SynModifyErpCodeDialog. The dialog also decides whether existing ERP codes
 * are overwritten or only blank ones filled. The work runs inside a non-cancelable ProgressDialog.
 * A one-element list carries the count of updated materials out of the runnable, and that count
 * drives the summary message and the tab refresh.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.frame.CTabItem.projecttree.SynModifyErpCodeDialog;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SynERPCodeAction extends Action {
	
	private IProjectTreeCompositeProvider prjTreeProvider;
	
	public SynERPCodeAction(IProjectTreeCompositeProvider prjTreeProvider) {
		super("同步物资编码");
		this.prjTreeProvider = prjTreeProvider;
	}

	@Override
	public void run() {
		doSynErpCodeAction();
	}
	
	/**
	 * 同步物资编码
	 */
	private void doSynErpCodeAction() {
		String message = "即将同步材料物资编码，是否继续？";
		SynModifyErpCodeDialog dialog = new SynModifyErpCodeDialog(ShellUtils.getActiveShell(), message);
		// Anything other than OK cancels the sync before any service or project state is touched.
		if(dialog.open() != Dialog.OK) return;
		
		// When true, every matched material gets the service's ERP code. When false, only
		// materials with an empty ERP code do.
		final boolean allErp = dialog.isSynModifyErp();
		final Project project = prjTreeProvider.getProject();
		
		final IMaterialService mateService = ServiceFactory.createService(IMaterialService.class);
		final MateDest dest = MateDestUtil.current('c');
		
		// A one-element list is used because the anonymous runnable cannot assign a local
		// variable, but it can set index 0 of this captured list.
		final List<Integer> synSize = CollectionUtil.createList(0);
		try {
			ProgressDialog progress = new ProgressDialog(ShellUtils.getActiveShell(), "同步材料物资编码");
			progress.setCancelable(false);
			progress.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress jobProgress = new JobProgress(monitor);
					jobProgress.setMessage("正在同步材料物资编码，请等待");
					jobProgress.startProgress(-1);
					
					MaterialList materialList = project.getMaterialList();
					List<Material> materials = materialList.getChildrenByClass(Material.class);
					// A material list with no materials returns early, leaving the count at 0, and
					// the message then reports zero.
					if(CollectionUtil.isEmpty(materials)) return;
					
					int index = 0;
					String erpCodePattern = GlobalParams.getParams().getProperty("MATE_ERP_PATTERN");
					// The lookup pattern comes from the MATE_ERP_PATTERN global parameter and is
					// compiled once for the whole loop.
					Pattern pattern = Pattern.compile(erpCodePattern);
					for(Material mate : materials) {
						// SYSMate materials are never synced.
						if(mate.getMateSrc() == MateSource.SYSMate) continue;
						
						String code = mate.getCode();
						// For ProjectMate materials, the first substring matching the pattern
						// becomes the lookup code, and a code with no match is skipped. Other
						// sources look up their full code unchanged.
						if(mate.getMateSrc() == MateSource.ProjectMate) {
							Matcher matcher = pattern.matcher(mate.getCode());
							if(!matcher.find()) continue;
							code = matcher.group(0);
						}
						List<MaterialDataModel> models = mateService.queryMaterialsByCode(code, dest);
						// Codes the service does not know are skipped and not counted.
						if(CollectionUtil.isEmpty(models)) continue;

						if(allErp || StringUtil.isEmpty(mate.getErpCode())){
							// Only the first returned model's ERP code is used. Example: with
							// allErp false and three matched materials of which two already have
							// ERP codes, only one is updated and the count ends at 1.
							mate.setErpCode(models.get(0).getErpCode());
							index ++;
							jobProgress.updateProgress(index);
						}
					}
					synSize.set(0, index);
				}
			});
			// Reached after progress.run returns, when index 0 holds the count of updated
			// materials.
			DialogAssistant.openInfomation("共同步" + synSize.get(0) + "条材料。");
			// The current tab refreshes only when at least one material changed.
			if (synSize.get(0) > 0)	prjTreeProvider.refreshCurTabItem();
		} catch (Exception e) {
			// Any failure while running the progress dialog is printed only, so the user sees no
			// summary in that case.
			e.printStackTrace();
		}
	}

}
