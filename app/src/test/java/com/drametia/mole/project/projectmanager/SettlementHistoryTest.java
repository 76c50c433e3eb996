/*
 * Drives progress settlement across periods the way the application does. pricedBase builds a
 * priced contract project and writes it as an encrypted .mqd file. newPeriod copies a base file to
 * a new .mps path, opens it through ProjectHelperManager with CreateMPSProjectEvent primed with
 * the base path and period name, and saves it. enterQuantity sets the first listing's quantity,
 * recalculates and saves. Each later period is made from the previous period's saved file, and the
 * tests expect PSHistory to give one PSDB per earlier period, keyed by period number. start
 * registers the services, the listener and the .mps extension the opening needs, and stop undoes
 * them.
 */
package com.drametia.mole.project.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.atom.shell.authority.XMFreeQuotaUseService;
import com.drametia.atom.shell.frame.views.PSHistory;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.molemanager.createproject.CreateMPSProjectEvent;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.tools.FileUtil;

/**
 * 进度结算的历史：保存的工程带着本期的结算数据，以它新建下一期时成为历史，每期列出此前各期的工程量。
 * 新建一期同 NewProjectAction：复制上期文件，打开（CreateMPSProjectEvent 处理），保存。
 */
public class SettlementHistoryTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	/**
	 * These hold the extension settings from before start changed them; stop writes them back so
	 * later tests keep the default project file extension.
	 */
	private final String extension = FileExtension.FILE_EXTENSION;

	private final String extensionName = FileExtension.FILE_EXTENSION_NAME;

	@Before
	public void start() {
		CalcTestEnv.init();
		// 同 MoleManagerStandalongPlugin.start
		ServiceFactory.registerService(IProgressSettlementService.class, new DefaultPSServiceImpl());
		// 同 AtomShellPlugin.start
		ServiceFactory.registerService(IQuotaUseService.class, new XMFreeQuotaUseService());
		// The listener is what turns a copied base file into a settlement period during
		// loadProject; newPeriod primes its singleton state before each load.
		ProjectHelperManager.getInstance().addListener(CreateMPSProjectEvent.getInstance());
		// Makes .mps the project file extension for these tests, matching the file names newPeriod
		// gives each period.
		FileExtension.setFileExtensionInfo(".mps", "示例计价进度结算工程文件");
	}

	@After
	public void stop() {
		// Closing every project first drops the helpers this test registered with the shared
		// ProjectHelperManager before the services they used are unregistered.
		ProjectHelperManager.getInstance().closeAllProject();
		ServiceFactory.unRegisterService(IProgressSettlementService.class);
		ServiceFactory.unRegisterService(IQuotaUseService.class);
		FileExtension.setFileExtensionInfo(extension, extensionName);
	}

	@Test
	public void eachPeriodListsTheQuantitiesOfTheEarlierPeriods() throws Exception {
		ProjectHelper period1 = newPeriod(pricedBase(), "第1期");
		// This is read straight after pricedBase sets it; the same id is looked up in every later
		// history, so the listing must keep its id through each copy of the file.
		long listingId = pricedListingId;
		enterQuantity(period1, "5");
		ProjectHelper period2 = newPeriod(period1.getSaveFile(), "第2期");
		// Period 2 was made from period 1's saved file, which held quantity 5, so its history has
		// exactly key 1, with qty 5 for that listing.
		Map<Integer, PSDB> history = PSHistory.getHistory(period2).getPsHistoryCache();
		assertEquals(Arrays.asList(1), new ArrayList<>(history.keySet()));
		assertEquals(5, history.get(1).findItem(listingId).getQty(), 1e-9);

		enterQuantity(period2, "7");
		// Period 3 is built from period 2's saved file, so its history has keys 1 and 2, keeping 5
		// from period 1, and 7 and the name 第2期 from period 2.
		ProjectHelper period3 = newPeriod(period2.getSaveFile(), "第3期");
		history = PSHistory.getHistory(period3).getPsHistoryCache();
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(history.keySet()));
		assertEquals(5, history.get(1).findItem(listingId).getQty(), 1e-9);
		assertEquals(7, history.get(2).findItem(listingId).getQty(), 1e-9);
		assertEquals("第2期", history.get(2).getCurrentPeriodName());
	}

	/** 历史目录里混有不是期号的文件（如系统留下的 Thumbs.db）时，往期照常读出 */
	@Test
	public void aStrayFileInTheHistoryFolderLeavesTheEarlierPeriodsReadable() throws Exception {
		ProjectHelper period1 = newPeriod(pricedBase(), "第1期");
		enterQuantity(period1, "5");
		ProjectHelper period2 = newPeriod(period1.getSaveFile(), "第2期");
		// createNewFile returns false if the file already exists, which would fail the assertion
		// before the history is read.
		assertTrue(new File(SavePSDBManager.getCurrentPSDBHisFolder(period2), "Thumbs.db").createNewFile());
		// This drops the cached history, so the next getHistory reads the folder again, now with
		// the stray file in it.
		PSHistory.removePsHistory(period2);
		Map<Integer, PSDB> history = PSHistory.getHistory(period2).getPsHistoryCache();
		assertEquals(Arrays.asList(1), new ArrayList<>(history.keySet()));
	}

	/**
	 * 粘贴分部后直接保存、关闭，再打开：粘贴留下的未计算状态随文件保存，打开时算完，
	 * 第一次编辑即标记工程已修改（关闭时提示保存）。
	 */
	@Test
	public void firstEditAfterReopeningAProjectSavedRightAfterAPasteMarksItChanged() throws Exception {
		ProjectHelper period1 = newPeriod(pricedBase(), "第1期");
		Project project = period1.getProject();
		// pricedBase gave the project one SpecListing; copying it and pasting onto it leaves two,
		// which the assertion below checks.
		SpecListing spec = project.getChildrenByClass(SpecListing.class).get(0);
		CopyNPasteHandler.copy(Arrays.asList(spec));
		ClipModel model = CopyNPasteHandler.initForPaste(project);
		// clearAfterPaste runs in finally, so the shared paste state is reset even if pasting
		// throws.
		try {
			CopyNPasteHandler.pasteByCommand(model, spec, new StringBuffer(), null);
		} finally {
			CopyNPasteHandler.clearAfterPaste();
		}
		assertEquals(2, project.getChildrenByClass(SpecListing.class).size());
		// The project is saved straight after the paste, without calc, so the file carries the
		// state the paste left.
		period1.save(false);
		ProjectHelperManager.getInstance().closeAllProject();

		// A new helper on the same ProjectDataModel reopens the saved file, registered and loaded
		// as newPeriod does, but with the event's base path already nulled, so this load is a
		// plain open.
		ProjectHelper reopened = new ProjectHelper(period1.getCurPrjDataModel());
		ProjectHelperManager.getInstance().addProjectHelper(reopened);
		ProjectHelperManager.getInstance().loadProject(reopened);
		// The load must finish the pending calculation without marking the project changed; the
		// edit and calc below must then set it dirty.
		assertFalse(reopened.isDirty());
		reopened.getProject().getChildrenByClass(Listing.class).get(0).setQtyExpr("100");
		reopened.getProject().calc();
		assertTrue(reopened.isDirty());
	}

	/**
	 * pricedBase sets this to the id of its only listing, so the first test can find that listing
	 * in later periods' histories.
	 */
	private long pricedListingId;

	/** 合同工程（计价工程文件）：一个分部，一条清单一条定额 */
	private File pricedBase() throws Exception {
		Project priced = new Project();
		priced.setName("综合楼");
		CostQuota costQuota = new CostQuota();
		costQuota.setName("福建(17费用定额)");
		priced.setCostQuota(costQuota);
		DocumentDirector director = new DocumentDirector();
		// This builds a sub-project and a unit project with the single division 土石方工程, whose
		// SpecListing receives the listing below.
		UnitProject unit = director.addUnitProject(director.addSubProject(priced, "综合楼", -1), "土建", "建筑", null, null, -1,
				Arrays.asList("土石方工程"), null);
		SpecListing spec = unit.getChildrenByClass(SpecListing.class).get(0);
		// This runs after the tree is built, so every node from the director gets its survey and
		// cost table. The material database item is then added to the project's survey, which this
		// call creates if it is missing.
		completeAsPriced(priced);
		SurveyItem mateDB = new SurveyItem();
		mateDB.setName("材料库");
		mateDB.setValue("福建省人材机库");
		priced.getSurvey().add(mateDB);
		Listing listing = new Listing();
		spec.getChildrenByClass(GrpListing.class).get(0).add(listing);
		listing.setQtyExpr("10");
		Quota quota = new Quota();
		listing.add(quota);
		quota.setQtyExpr("2");
		// The quantities are: listing 10, quota 2, and one R resource with price 100 and amount
		// 0.5. calc then prices the project before it is written.
		CalcTestEnv.content(quota, "R1", "R", 100, "0.5");
		pricedListingId = listing.getId();
		priced.calc();
		// The base is an encrypted .mqd file made by write; newPeriod copies it to each period's
		// .mps path.
		File base = new File(tmp.getRoot(), "合同.mqd");
		write(priced, base);
		return base;
	}

	/** 计价工程的各项有概况，措施项目有费用表 */
	private static void completeAsPriced(BaseItem item) {
		// This recurses over the whole tree. Each check fills only what is null, so nodes that
		// already have a survey or cost table keep them, and a second call changes nothing.
		if (item instanceof ISurvey && ((ISurvey) item).getSurvey() == null) {
			((ISurvey) item).setSurvey(new Survey((ISurvey) item));
		}
		if (item instanceof StepCost && ((StepCost) item).getCostTab() == null) {
			FlatCostTab tab = new FlatCostTab();
			tab.setCode("CSF");
			((StepCost) item).setCostTab(tab);
		}
		if (item.hasChildren()) {
			for (BaseItem child : item.getChildren()) {
				completeAsPriced(child);
			}
		}
	}

	/** 文件 > 新建工程：以 base 为底新建一期并保存 */
	private ProjectHelper newPeriod(File base, String periodName) throws Exception {
		ProjectDataModel pdm = new ProjectDataModel();
		pdm.setName("综合楼");
		pdm.setFilePath(tmp.getRoot().getPath());
		pdm.setFileName("综合楼_" + periodName + ".mps");
		// The base is copied to the save path before loading, so the opened period starts with the
		// base's content.
		FileUtil.copyFile(base, pdm.getSavePath());
		// CreateMPSProjectEvent is a singleton read during loadProject, so its base path, listing
		// pattern and period name must be set before the load.
		CreateMPSProjectEvent.getInstance().setBaseFilePath(base.getPath());
		CreateMPSProjectEvent.getInstance().setListingPattern(true);
		CreateMPSProjectEvent.getInstance().setCurrentPeriodName(periodName);
		// 同 OpenSelectProjectAction 打开
		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		ProjectHelperManager.getInstance().loadProject(helper);
		// The base path is cleared after the load, so later plain loads, such as the reopen in the
		// third test, are not treated as a new period.
		CreateMPSProjectEvent.getInstance().setBaseFilePath(null);
		// This save writes the period file that the next newPeriod copies as its base.
		helper.save(false);
		return helper;
	}

	/** 填本期工程量后保存 */
	private static void enterQuantity(ProjectHelper helper, String qty) throws Exception {
		Project project = helper.getProject();
		// Only the first Listing in the project changes; calc runs before save, so the saved
		// settlement data holds the new quantity.
		project.getChildrenByClass(Listing.class).get(0).setQtyExpr(qty);
		project.calc();
		helper.save(false);
	}

	/** 计价工程文件（.mqd）：持久化、压缩，加上文件头后加密 */
	private void write(Project project, File file) throws Exception {
		// The steps run in order: persist to a fresh folder, build the header from a clone of the
		// survey, zip the folder, then encrypt the header and zip into the target file. A false
		// result from zipFile fails the test.
		String version = ProjectFileConstant.PROJECT_VERSION;
		File folder = tmp.newFolder();
		ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).saveProject(project);
		File zip = new File(tmp.newFolder(), "project.zip");
		byte[] header = ProjectContentService.getProjectHeader(project.getSurvey().clone(), version);
		assertTrue(ProjectZipUtil.zipFile(project.getSurvey().clone(), folder, zip.getPath(), version));
		ProjectCryptManager.getProjectCrypt(version).encryptProject(header, zip, file);
	}
}
