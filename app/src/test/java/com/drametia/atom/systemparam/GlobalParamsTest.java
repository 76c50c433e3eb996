/*
 * Points GlobalParams at a config file in a temporary folder, writes backup settings through
 * GlobalParamsUtils, reloads with refresh and reads them back. The file location is global state,
 * so each test sets it before running and restores the workbench path afterwards. Unset, null or
 * empty values fall back to defaults, and the asserts show the parsing rules for boolean values.
 */
package com.drametia.atom.systemparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 系统参数：每次修改即写入配置文件，重新加载后读回；没有配置的项取默认值。
 */
public class GlobalParamsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File configFile;

	@Before
	public void useTempConfig() {
		// The 系统参数 subfolder is never created here, so the first save must create the path; isFile
		// is checked right after it.
		configFile = new File(new File(tmp.getRoot(), "系统参数"), GlobalParams.CONFIG_FILE);
		GlobalParams.setDefSysParamFile(configFile);
	}

	@After
	public void restoreConfig() {
		GlobalParams.setDefSysParamFile(
				new File(new File(SystemPathInfo.getWorkBenchPath(), "系统参数"), GlobalParams.CONFIG_FILE));
	}

	@Test
	public void backupSettingsAreSavedToFileAndReadBack() {
		// Arguments, as read back below: backup switched off, keep 3 copies, history backup on,
		// the file backup type, and folder bak.
		GlobalParamsUtils.saveBackupConfig(false, 3, true, GlobalParamsDefaultValue.BACKUP_TYPE_WITH_FILE, "bak");
		assertTrue(configFile.isFile());

		GlobalParams.getParams().refresh();
		assertFalse(GlobalParamsUtils.isBackupFunctionStart());
		assertEquals(3, GlobalParamsUtils.getBackupCount());
		assertTrue(GlobalParamsUtils.isHistoryBackup());
		// The stored folder comes back with a separator appended: bak reads as bak plus
		// File.separator.
		assertEquals("bak" + File.separator, GlobalParamsUtils.getUserBackupPath());

		// 不指定备份目录时删除该项
		GlobalParamsUtils.saveBackupConfig(true, 3, false, GlobalParamsDefaultValue.BACKUP_TYPE_WITH_FILE, "");
		GlobalParams.getParams().refresh();
		assertEquals("", GlobalParamsUtils.getUserBackupPath());
		assertTrue(GlobalParamsUtils.isBackupFunctionStart());
	}

	@Test
	public void unsetOrEmptyValuesReadAsDefault() {
		GlobalParams params = GlobalParams.getParams();
		assertEquals(GlobalParamsDefaultValue.DEFAULT_BACKUP_COUNT, GlobalParamsUtils.getBackupCount());
		assertEquals(GlobalParamsDefaultValue.DEFAULT_BACKUP_FLAG, GlobalParamsUtils.isBackupFunctionStart());
		// The one-argument getBoolParam reads an unset key as true; the two-argument form returns
		// the given default.
		assertTrue(params.getBoolParam("SOME_FLAG"));
		assertFalse(params.getBoolParam("SOME_FLAG", false));

		// A null value counts as unset, so the default true applies.
		params.setProperty("SOME_FLAG", null);
		assertTrue(params.getBoolParam("SOME_FLAG", true));
		// Upper-case TRUE still reads as true, while any other text such as yes reads as false
		// even with a true default.
		params.setProperty("SOME_FLAG", "TRUE");
		assertTrue(params.getBoolParam("SOME_FLAG", false));
		params.setProperty("SOME_FLAG", "yes");
		assertFalse(params.getBoolParam("SOME_FLAG", true));

		// 与 getBoolParam 不同：存为空串的备份标志读为 false
		params.setProperty("IS_BACKUP", "");
		assertFalse(GlobalParamsUtils.isBackupFunctionStart());
	}
}
