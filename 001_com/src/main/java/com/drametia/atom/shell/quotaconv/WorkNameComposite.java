/*
 * Shows and edits the work content of the cost item selected in a viewer. Selection events or
 * updateWorkContent store the item in costItem and fill the multi-line text; quotas are read-only,
 * and listings are editable unless the owning project has its listings locked. Content stored on
 * the item is shown first, and when it is empty the listing or quota services supply it, with
 * enterprise items looked up by inner code. When the text loses focus, edits to a listing are
 * written back through ModifyListingWorkContentCommand, and backup captures the text widget for
 * the command framework.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IEnterpriseListingQuotaService;
import com.drametia.atom.service.inf.IEnterpriseListingService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.command.projectfeature.ListingFeatureNWorkContentUtil;
import com.drametia.atom.shell.command.projectfeature.ModifyListingWorkContentCommand;
import com.drametia.atom.shell.frame.views.uimemento.CompositeUIMemento;
import com.drametia.atom.shell.frame.views.uimemento.TextMemento;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class WorkNameComposite extends CommandComposite implements ISelectionChangedListener, IUIBackup {
	private IQuotaService quotaService;
	private IListingService listingService;
	private IEnterpriseListingService enterpriseListingService;
	private IEnterpriseListingQuotaService enterpriseQuotaService;

	private HText workContentText;
	/**
	 * The current item: the focus-loss handler reads it to decide whether and where to save, and
	 * getProject reads it to find the lock state.
	 */
	private CostItem costItem;
	/**
	 * Must run before any lookup; the constructor calls it before the text and its listener exist.
	 */
	protected void initServices() {
		quotaService = ServiceFactory.createService(IQuotaService.class);
		listingService = ServiceFactory.createService(IListingService.class);
		enterpriseListingService = ServiceFactory
				.createService(IEnterpriseListingService.class);
		enterpriseQuotaService = ServiceFactory
				.createService(IEnterpriseListingQuotaService.class);
	}
	
	public void updateWorkContent(CostItem costItem){
		// A null item only empties the text and returns, leaving the stored costItem and the
		// editability as they were.
		if(costItem == null){
			clearWorkContent();
			return;
		}
		this.costItem = costItem;
		if(costItem instanceof Quota){
			Quota quota = (Quota)costItem;
			updateQuotaWorkContent(quota);
			workContentText.setEditable(false);
		}else if(costItem instanceof Listing){
			Listing listing = (Listing)costItem;
			updateListingWorkContent(listing);
			Project project = getProject();
			// Without a Project root, the text stays read-only.
			workContentText.setEditable(project == null?false:!project.isListingLock());
		}
	}
	private void updateListingWorkContent(Listing listing){
		String listingWorkContent = listing.getWorkContent();
		// Content stored on the listing takes priority over the system content.
		if(!StringUtil.isStringEmptyOrNull(listingWorkContent)){
			workContentText.setText(listingWorkContent);
			return;
		}
		String listingWorkContents = getSystemWorkContent(listing);
		// A null result leaves the previous text in place, while an empty string clears it.
		if(listingWorkContents != null){
			workContentText.setText(listingWorkContents);
		}
	}
	
	private String getSystemWorkContent(Listing listing){
		String listingDef = getListingDef(listing);
		// Enterprise listings are looked up by inner code, others by code.
		if (listing.isEnterpriseData()) {
			return enterpriseWorkContent(listing, listingDef);
		} 
		ListingDataModel listingDataModel = listingService.queryListingDetail(listingDef, listing.getCode());
		if (listingDataModel == null) {
			return null;
		}
		Tuples<String, Integer> listingWorkContentTuples = listingDataModel.getListingWorkContentTuples();
		String listingWorkContents = "";
		// Each tuple's left value becomes one line, so ("a",1),("b",2) gives "a\nb\n"; empty
		// tuples yield "" rather than null.
		if(!CollectionUtil.isTuplesEmpty(listingWorkContentTuples)){
			for (Tuple<String, Integer> workContent : listingWorkContentTuples) {
				listingWorkContents += workContent.left() + "\n";
			}
			return listingWorkContents;
		}
		return listingWorkContents;
	}
	
	private String enterpriseWorkContent(Listing listing,String listingDef){
		EnterpriseListingDataModel listingDataModel = enterpriseListingService.queryListingDetail(listingDef,
				listing.getInnerCode());
		if (listingDataModel == null) {
			return null;
		}
		String workcontent = listingDataModel.getWorkcontent();
		if (!StringUtil.isEmpty(workcontent)) {
			// Every "。" becomes a line break, so each sentence shows on its own line.
			workcontent = workcontent.replaceAll("。", "\r\n");
		}
		return workcontent;
	}
	
	private String getListingDef(Listing listing){
		String listingDef = listing.getListingDef();
		// Falls back to the definition derived from the listing when none is stored on it.
		if (StringUtil.isStringEmptyOrNull(listingDef)) {
			listingDef = ListingDBCodeUtil.getListingDBDef(listing).getListingDBDef();
		}
		return listingDef;
	}
	
	private void updateQuotaWorkContent(Quota quota){
		try {
			String workContent = "";
			String feature = quota.getWorkContent();
			if(!StringUtil.isStringEmptyOrNull(feature)){
				// Segments separated by "//" become lines: "A//B" becomes "A\nB\n".
				String[] split = feature.split("//");
				List<String> workContentList = CollectionUtil.asList(split);
				for(String contentItem : workContentList){
					workContent += contentItem + "\n";
				}
			}
			// The quota or enterprise service is asked only when nothing was stored on the quota.
			if(StringUtil.sameStr(workContent, "")){
				workContent = getQuotaSystemWorkContent(quota);
			}
			// A null service result is shown as empty text.
			workContentText.setText(workContent == null?"":workContent);
		} catch (Exception e) {
			// Any failure is printed, and the text keeps its previous content.
			e.printStackTrace();
		}
	}
	
	private String getQuotaSystemWorkContent(Quota quota){
		if(quota.isEnterpriseData()){
			return enterpriseQuotaService.getWorkName(quota.getQuotaDef(), quota.getInnerCode());
		}
		return quotaService.getWorkName(quota.getQuotaDef(), quota.getCode());
	}

	private void clearWorkContent(){
		workContentText.setText("");
	}

	public WorkNameComposite(Composite parent, int style) {
		super(parent, style);
		initLayout(this, 1);
		initServices();
        workContentText = new HText(this, SWT.V_SCROLL|SWT.BORDER|SWT.MULTI|SWT.WRAP);
        // Starts read-only; updateWorkContent or selectionChanged then sets editability for each
        // item.
        workContentText.setEditable(false);
        workContentText.setLayoutData(new GridData(GridData.FILL_BOTH));
        addListener();
	}
	
	private void addListener(){
		workContentText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Saving happens on focus loss rather than on every keystroke.
				setText2WorkContent();
			}
		});
	}
	
	
	protected void setText2WorkContent(){
		// Only listings are handled here, so quota content is never saved from this method.
		if(costItem instanceof Listing){
			String strWorkContent = workContentText.getText();
			String trimWorkContent = ListingFeatureNWorkContentUtil.getTrimFeature(strWorkContent);
			Listing listing = (Listing)costItem;
			// Compares the trimmed text, so edits that only add surrounding whitespace to the
			// stored value do not issue a command.
			if(StringUtil.sameStr(trimWorkContent, listing.getWorkContent())){
				return;
			}
			// Clearing the text is refused with a message when the system has content to fall back
			// to; no command runs and the text stays as typed.
			if(StringUtil.isStringEmptyOrNull(trimWorkContent) && !StringUtil.isStringEmptyOrNull(getSystemWorkContent(listing))){
				DialogAssistant.openInfomation(String.format("【%s】工作内容不可为空，请输入新的工作内容！", listing.getName()));
				return;
			}
			// The command receives the untrimmed text.
			if (!strWorkContent.trim().equals(listing.getWorkContent())) {
				ICommand command = new ModifyListingWorkContentCommand(listing, strWorkContent);
				execute(command);
			}
		}
	}

	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if(event == null){
			return;
		}
		ISelection selection = event.getSelection();
		// Only the first element of a non-empty structured selection is used, and anything that is
		// not a CostItem is ignored.
		if(selection.isEmpty() || !(selection instanceof StructuredSelection)){
			return;
		}
		StructuredSelection sel = (StructuredSelection)selection;
		Object obj = sel.getFirstElement();
		if(!(obj instanceof CostItem)){
			return;
		}
		// updateWorkContent sets costItem again, and the editability set below repeats what it has
		// already set.
		costItem = (CostItem)obj;
		if(obj instanceof Quota){
			updateWorkContent((Quota)obj);
			workContentText.setEditable(false);
		}else if(obj instanceof Listing){
			updateWorkContent((Listing)obj);
			Project project = getProject();
			workContentText.setEditable(project == null?false:!project.isListingLock());
		}
	}
	
    private Project getProject(){
    	if (costItem == null) {
			return null;
		}
		// The lock flag comes from the root of the item's tree; a root that is not a Project means
		// no project, so the text stays read-only.
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project){
			return (Project)root;
		}
		return null;
    }

	@Override
	public IUIMemento backup() {
		CompositeUIMemento memento = new CompositeUIMemento();
		memento.add(new TextMemento(workContentText));
		return memento;
	}
}
