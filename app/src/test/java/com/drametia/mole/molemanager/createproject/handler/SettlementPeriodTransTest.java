/*
 * Starts a new settlement period on a one-listing project by running a chain of two transfer
 * handlers against a base file, then reads the results through DefaultPSServiceImpl. start
 * registers the service, switches the file extension to .mps and calculates the project; stop
 * unregisters the service and restores the extension, because both are shared state. A .mqd base
 * turns the project's values into the contract, while an .mps base adds this period's quantities
 * to the finished totals.
 */
package com.drametia.mole.molemanager.createproject.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 新建结算期：以计价工程(.mqd)为底时各项转为合同值；以上期结算工程(.mps)为底时累计完成量。
 * 结算服务同 MoleManagerStandalongPlugin 注册的 DefaultPSServiceImpl。
 */
public class SettlementPeriodTransTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test object is built, before start changes the extension, so stop can put
	 * it back.
	 */
	private final String extension = FileExtension.FILE_EXTENSION;

	private final String extensionName = FileExtension.FILE_EXTENSION_NAME;

	private DefaultPSServiceImpl service;

	private Project project;

	private Listing listing;

	@Before
	public void start() {
		CalcTestEnv.init();
		service = new DefaultPSServiceImpl();
		ServiceFactory.registerService(IProgressSettlementService.class, service);
		// The tests tell the two base kinds apart by extension, so the current extension is set to
		// .mps here.
		FileExtension.setFileExtensionInfo(".mps", "示例计价进度结算工程文件");
		project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "10", "2");
		CalcTestEnv.content(quota, "R1", "R", 100, "0.5");
		listing = (Listing) quota.getOwner();
		// Calculated once here so the totals exist before any transfer reads them.
		project.calc();
	}

	@After
	public void stop() {
		ServiceFactory.unRegisterService(IProgressSettlementService.class);
		FileExtension.setFileExtensionInfo(extension, extensionName);
	}

	private void trans(String baseFile) throws Exception {
		// Creates an empty base file whose name carries the extension being tested.
		String base = tmp.newFile(baseFile).getPath();
		// The contract handler comes first in the chain, then the finished-quantity handler; both
		// get the same base path.
		AbsBaseItemTransHandler handler = AbsBaseItemTransHandler.build(new ContractTransHandler(base),
				new SumFinishQtyTransHandler(base));
		handler.progressHandlerProc(handler, project);
	}

	@Test
	public void pricedProjectBecomesTheContract() throws Exception {
		assertFalse(service.hasContract(listing));
		trans("合同.mqd");
		assertTrue(service.hasContract(listing));
		assertTrue(service.hasContract(listing.getChildren().get(0)));
		// The contract total is 100 and nothing is finished yet, so QTY is 0; the current ratio is
		// current total over contract total, 100 of 100, giving 100.
		assertEquals(100, service.getContractDoubleProp(listing, "TOTAL"), 1e-9);
		assertEquals(0, service.getPSDoubleProp(listing, "QTY"), 1e-9);
		assertEquals(100, service.getCurrentRatio(listing), 1e-9);

		// 本期做了一半：当前完成率按合同合价算
		listing.setQtyExpr("5");
		project.calc();
		assertEquals(50, service.getCurrentRatio(listing), 1e-9);
	}

	@Test
	public void lastPeriodAddsToTheFinishedQuantities() throws Exception {
		trans("第1期.mps");
		assertFalse(service.hasContract(listing));
		// Each .mps transfer adds this period's quantity 10: 10 after the first, 20 after the
		// second, and TOTAL 200 as twice 100.
		assertEquals(10, service.getPSDoubleProp(listing, "QTY"), 1e-9);
		trans("第2期.mps");
		assertEquals(20, service.getPSDoubleProp(listing, "QTY"), 1e-9);
		assertEquals(200, service.getPSDoubleProp(listing, "TOTAL"), 1e-9);
		// 没有合同合价时完成率为 0
		assertEquals(0, service.getFinishRatio(listing), 1e-9);
	}

	@Test
	public void auditKeysKeepTheirOrder() {
		// A key already added to the project is refused, and so is null; the listing's current
		// audit name is the one added to it, AT2, and the project lists both keys.
		assertTrue(service.addAuditKey(project, "AT1"));
		assertTrue(service.addAuditKey(listing, "AT2"));
		assertFalse(service.addAuditKey(project, "AT1"));
		assertFalse(service.addAuditKey(project, null));
		assertEquals("AT2", service.getCurAuditName(listing));
		assertEquals(2, service.getAuditNames(project).size());
	}
}
