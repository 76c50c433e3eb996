/*
 * Runs AutoAdjustQuotaCommand on a user quota that holds C25 concrete and asks for C30; the
 * command must report success. Setup points the system parameter file into a temporary workbench,
 * turns the info dialog flag on, selects the default material destination and registers a real
 * material service. The test saves a C25 and a C30 concrete material through that service, so the
 * conversion can find its target. Teardown unregisters the service, points the parameters back at
 * the workbench's 系统参数 folder and reloads them.
 */
package com.drametia.atom.shell.command.quota;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.impl.MaterialServiceImpl;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;

/**
 * 自动换算（子目的快速换算与砼换算）：砼换算成功即命令成功。
 */
public class AutoAdjustQuotaCommandTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void setUp() {
		CalcTestEnv.init();
		// the running program sets up the concrete dealer at start
		ConcreteAdjustDealer.initConcreteAdjust(null, null);
		// Turning on isShowInfoDialog next then writes to a file under the temporary folder, not
		// the workbench's real parameter file.
		GlobalParams.setDefSysParamFile(new File(tmp.getRoot(), GlobalParams.CONFIG_FILE));
		GlobalParams.getParams().setBoolParam("isShowInfoDialog", true);
		MateDestUtil.setCurrentMateDest(MateDest.defaultDest());
		ServiceFactory.registerService(IMaterialService.class, new MaterialServiceImpl());
	}

	@After
	public void tearDown() {
		// Unregisters the service so later tests do not pick it up. The parameter file path is
		// then restored and refreshed, which drops the flag set in setUp.
		ServiceFactory.unRegisterService(IMaterialService.class);
		GlobalParams.setDefSysParamFile(new File(new File(SystemPathInfo.getWorkBenchPath(), "系统参数"), GlobalParams.CONFIG_FILE));
		GlobalParams.getParams().refresh();
	}

	private static MaterialDataModel concrete(String code, String ctype) {
		// Number and material number are both the code. The ctype string is stored exactly as
		// given, and the C25 entry's ctype matches the CType set on the quota's content below.
		MaterialDataModel mdm = new MaterialDataModel();
		mdm.setNumber(code);
		mdm.setMateNumber(code);
		mdm.setName("商品砼 " + ctype);
		mdm.setUnit("m3");
		mdm.setType("8001");
		mdm.setCtype(ctype);
		return mdm;
	}

	/** 用户定额（非系统定额）的砼换算找到 C30 砼、没有错误信息，提示框开着：命令成功 */
	@Test
	public void concreteConversionOfAUserQuotaSucceeds() throws Exception {
		// Saves codes 8021 (C25) and 8022 (C30) to the destination returned by
		// MateDestUtil.current('S').
		ServiceFactory.createService(IMaterialService.class).batchSaveMaterial(
				Arrays.asList(concrete("8021", "17:C25,S40"), concrete("8022", "17:C30,S40")), MateDestUtil.current('S'));
		Project project = new Project();
		// Adds a 材料库 survey item naming the material library the project draws on.
		SurveyItem mateDB = new SurveyItem();
		mateDB.setName("材料库");
		mateDB.setValue("福建省人材机库");
		project.getSurvey().add(mateDB);
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "10");
		quota.setCode("B1-1");
		quota.setName("砼柱 C25");
		quota.setQuotaDef("user");
		// The content code 8021 and its CType match the stored C25 material, so the conversion has
		// a source to replace.
		Material c25 = CalcTestEnv.content(quota, "8021", "C", 300, "1.01");
		c25.setCType("17:C25,S40");

		// Only c25 is converted, with target grade C30. The remaining arguments are null, null and
		// 0.
		assertTrue(new AutoAdjustQuotaCommand(quota, Collections.singletonList(c25), "C30", null, null, 0).execute().success());
	}
}
