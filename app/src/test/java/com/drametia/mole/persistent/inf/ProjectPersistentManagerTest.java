/*
 * Saves a project to an encrypted file and opens it again, checking that the listing, quota and
 * cost table survive with their owners rebuilt. save and open follow the same steps the program
 * uses: persist to a working folder, zip with the survey, add a header and encrypt; then decrypt,
 * unzip, load and rebuild references. Other tests check the survey kept in the zip comment, that a
 * resave drops deleted materials, which persistent class each file version gets, and which
 * versions can be opened.
 */
package com.drametia.mole.persistent.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.mole.persistent.impl.DefProjectPersistent;
import com.drametia.mole.persistent.impl.SystemProjectPersistent7_3;
import com.drametia.mole.persistent.impl.SystemProjectPersistent8_1;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;

/**
 * 工程文件：工程写入文件再读回，清单、定额与计算表不变；文件版本决定持久化方式与能否打开。
 */
public class ProjectPersistentManagerTest {

	/**
	 * Supplies the root and the fresh folders every test saves, zips and loads in.
	 */
	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Test
	public void projectSavedToItsFileReadsBackWithSameListingsQuotasAndCostTabs() throws Exception {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		DocumentDirector director = new DocumentDirector();
		// The -1 index passes no insert position; the unit gets type 建筑 and the single default
		// part 土石方工程.
		SubProject sub = director.addSubProject(project, "综合楼", -1);
		UnitProject unit = director.addUnitProject(sub, "土建", "建筑", null, null, -1, Arrays.asList("土石方工程"), null);
		// The director creates one SpecListing for that part with a GrpListing inside it; the
		// listing is added to that group.
		GrpListing grp = unit.getChildrenByClass(SpecListing.class).get(0).getChildrenByClass(GrpListing.class).get(0);
		Listing listing = new Listing();
		listing.setCode("010101001001");
		listing.setName("平整场地");
		grp.add(listing);
		Quota quota = new Quota();
		quota.setCode("A1-1");
		quota.setName("人工平整场地");
		listing.add(quota);
		CostTab tab = new FlatCostTab();
		tab.setName("单价分析");
		CalcCostItem rgf = tab.createCalcCostItem();
		rgf.setCode("RGF");
		rgf.setName("人工费");
		rgf.setBaseExpression("RG");
		tab.add(rgf);
		// The cost table is attached to the quota, so it is saved and loaded as part of the quota.
		quota.setCostTab(tab);

		File projectFile = new File(tmp.getRoot(), "综合楼.prj");
		save(project, projectFile);
		Project loaded = open(projectFile);

		// The spec listing's name is the part given to the director, which shows the tree was
		// built and stored as set up.
		SpecListing spec = loaded.getChildrenByClass(UnitProject.class).get(0).getChildrenByClass(SpecListing.class).get(0);
		assertEquals("土石方工程", spec.getName());
		List<Listing> listings = spec.getChildrenByClass(Listing.class);
		assertEquals(1, listings.size());
		Listing loadedListing = listings.get(0);
		assertEquals("010101001001", loadedListing.getCode());
		assertEquals("平整场地", loadedListing.getName());
		Quota loadedQuota = loadedListing.getChildrenByClass(Quota.class).get(0);
		// Owner links hold only because open runs RefBuilder after loading.
		assertSame(loadedListing, loadedQuota.getOwner());
		assertEquals("A1-1", loadedQuota.getCode());
		assertEquals("人工平整场地", loadedQuota.getName());
		CostTab loadedTab = loadedQuota.getCostTab();
		assertNotNull(loadedTab);
		// The table's owner is the loaded quota itself, not a copy of it.
		assertSame(loadedQuota, loadedTab.getOwner());
		assertEquals("单价分析", loadedTab.getName());
		assertEquals("人工费", loadedTab.getItemByCode("RGF").getName());
		assertEquals("RG", loadedTab.getItemByCode("RGF").getBaseExpression());
	}

	/** 文件列表不解压即从压缩包注释读出工程概况 */
	@Test
	public void projectZipCarriesItsSurveyInItsComment() throws Exception {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		String version = ProjectFileConstant.PROJECT_VERSION;
		File folder = tmp.newFolder();
		// The project is persisted to a plain folder first; the zip is built from that folder.
		ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).saveProject(project);
		File zip = new File(tmp.newFolder(), "project.zip");
		// A clone of the survey is passed to zipFile and stored as the zip comment.
		assertTrue(ProjectZipUtil.zipFile(project.getSurvey().clone(), folder, zip.getPath(), version));
		// Reads the comment object straight from the zip file, without unzipping it.
		Object survey = ProjectCryptManager.getCompressService(version).getCommentService().getCommentObject(zip);
		assertTrue(survey instanceof Survey);
	}

	/** 再次存入同一工作目录：删光的材料不会从上次的材料库读回 */
	@Test
	public void materialsDeletedBeforeResaveStayDeleted() throws Exception {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		Material cement = new Material();
		cement.setCode("C001");
		project.getMaterialList().addMate(cement);
		String version = ProjectFileConstant.PROJECT_VERSION;
		File folder = tmp.newFolder();
		// The first save fills the folder's material store with cement.
		ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).saveProject(project);
		project.getMaterialList().delete(cement);
		// Saving again into the same folder after the delete must replace the material store, not
		// merge with it.
		ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).saveProject(project);
		Project loaded = ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).loadProject();
		// The reload from that folder finds no materials, so cement was not brought back from the
		// first save.
		assertFalse(loaded.getMaterialList().hasChildren());
	}

	@Test
	public void fileVersionChoosesThePersistentOfItsRange() {
		ProjectPersistentManager manager = ProjectPersistentManager.getManager();
		File folder = tmp.getRoot();
		// 6.5 maps to the default persistent, 7.3 to its own class, and both 8.1 and the current
		// version to the 8.1 class.
		assertEquals(DefProjectPersistent.class, manager.getSystemPersistent("6.5", folder, Boolean.FALSE).getClass());
		assertEquals(SystemProjectPersistent7_3.class, manager.getSystemPersistent("7.3", folder, Boolean.FALSE).getClass());
		assertEquals(SystemProjectPersistent8_1.class, manager.getSystemPersistent("8.1", folder, Boolean.FALSE).getClass());
		assertEquals(SystemProjectPersistent8_1.class,
				manager.getSystemPersistent(ProjectFileConstant.PROJECT_VERSION, folder, Boolean.FALSE).getClass());
		// 没有版本时用默认的持久化方式
		assertEquals(DefProjectPersistent.class, manager.getSystemPersistent("", folder, Boolean.FALSE).getClass());
	}

	@Test
	public void filesOfThisOrOlderVersionsCanBeOpened() {
		// The current version, 8.1 and an empty version open; 9.11 and 10.0 are rejected.
		assertTrue(ProjectFileConstant.isSupportFileVer(ProjectFileConstant.PROJECT_VERSION));
		assertTrue(ProjectFileConstant.isSupportFileVer("8.1"));
		assertTrue(ProjectFileConstant.isSupportFileVer(""));
		assertFalse(ProjectFileConstant.isSupportFileVer("9.11"));
		assertFalse(ProjectFileConstant.isSupportFileVer("10.0"));
	}

	/** 同 ProjectHelper 保存：持久化到工作目录，压缩，加上文件头后加密写出 */
	private void save(Project project, File projectFile) throws Exception {
		// Each save uses a new folder, so no earlier files in it affect the result.
		String version = ProjectFileConstant.PROJECT_VERSION;
		File folder = tmp.newFolder();
		ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).saveProject(project);
		File zip = new File(tmp.newFolder(), "project.zip");
		// The header is built from a survey clone before zipping; encryptProject writes it ahead
		// of the encrypted zip.
		byte[] header = ProjectContentService.getProjectHeader(project.getSurvey().clone(), version);
		assertTrue(ProjectZipUtil.zipFile(project.getSurvey().clone(), folder, zip.getPath(), version));
		ProjectCryptManager.getProjectCrypt(version).encryptProject(header, zip, projectFile);
	}

	/** 同 ProjectHelper 打开：按文件头中的版本解密、解压，读入后重建引用 */
	private Project open(File projectFile) throws Exception {
		// Decrypts the project file and returns the path of the zip it wrote.
		String zipPath = ProjectContentService.getDecryProjectFile(projectFile);
		// Unzip and load both use the constant current version.
		String version = ProjectFileConstant.CUR_PROJECT_VERSINO;
		File folder = tmp.newFolder();
		ProjectCryptManager.getCompressService(version).unzip(new File(zipPath), folder);
		Project loaded = ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE).loadProject();
		// Rebuilds owner references in the loaded tree; the assertSame owner checks depend on it.
		RefBuilder.buildProjectRef(loaded);
		return loaded;
	}
}
