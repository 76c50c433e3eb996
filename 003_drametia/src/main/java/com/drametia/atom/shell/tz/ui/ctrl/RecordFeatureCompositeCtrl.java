/*
 * Lets the user view and edit the feature item sets (GCTZ) of a project and its unit projects,
 * then saves them to project parameters or exports them to files. At startup the feature map
 * stored in project parameters is reconciled with the current unit projects, or defaults are
 * built. The result is cloned into gctzMaps, so all later edits touch only the clone. Selecting a
 * unit in the left grid calls refreshGridData, which sets unitProject and fills the right grid
 * with that unit's items. The add-item, add-bridge and recover buttons edit those items and
 * gctzMaps. Saving writes another clone back, and export validates the inputs before writing one
 * file per distinct specialty.
 */
package com.drametia.atom.shell.tz.ui.ctrl;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.tz.ui.AddTZXMDialog;
import com.drametia.atom.shell.tz.ui.RecordFeatureComposite;
import com.drametia.atom.shell.tz.ui.RecordFeatureDialog;
import com.drametia.atom.shell.tz.ui.RecordFeatureLeftComposite;
import com.drametia.atom.shell.tz.ui.RecordFeatureRightComposite;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

/**
 * The left composite calls refreshGridData through the observer interface once init has registered
 * this controller.
 */
public class RecordFeatureCompositeCtrl implements IRecordFeatureObserver
{
	/**
	 * Used both as the unit project type that enables the add-bridge button and as the template
	 * type that bridge items are cloned from.
	 */
	private static final String					BRIDGE_UNI_TYPE		= "市政";
	/**
	 * Name prefix used to pick the bridge items out of the template; their names carry INIT_INDEX,
	 * which reIndexBridge replaces.
	 */
	private static final String					BRIDGE				= "桥梁1";
	/**
	 * Name prefix used to find bridge items already in the grid; getBridgetIndex assumes it is two
	 * characters long.
	 */
	private static final String					BRIDGE_TAG			= "桥梁";

	private static final String					BZR					= "编制人";
	private static final String					FHR					= "复核人";
	private static final String					XIUSHAN				= "修缮";

	/**
	 * Working map from item id to feature set. Key 0L holds the project-level set. After
	 * reconciliation, units of one specialty may point to the same GCTZ instance, so editing one
	 * edits all of them.
	 */
	private Map<Long, GCTZ> gctzMaps		= new HashMap<Long, GCTZ>();
	/**
	 * The unit currently shown in the right grid. It stays null until refreshGridData receives a
	 * unit, and the add-item and recover handlers do nothing while it is null.
	 */
	private UnitProject							unitProject;
	/**
	 * Ends the numeric part of a bridge item name in getBridgetIndex.
	 */
	private static final String					DOT_SPLIT			= ".";
	/**
	 * The number in template bridge names that reIndexBridge swaps for the next free bridge
	 * number.
	 */
	private static final String					INIT_INDEX			= "1";
	private RecordFeatureComposite				mainComposite;
	private RecordFeatureDialog					recDilaog;
	private Project								project;
	private static final String					SZGC				= "市政工程";

	/**
	 * Changing the combo rebuilds the left grid with the new selection and shows the first unit
	 * again; init then loads the data and wires the buttons.
	 */
	public RecordFeatureCompositeCtrl(RecordFeatureDialog recDilaog,
			RecordFeatureComposite mainComposite)
	{
		this.mainComposite = mainComposite;
		this.recDilaog = recDilaog;
		mainComposite.getCmbDZ().addSelectionListener(
				new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						initLeftGrid();
						selectFirstUnitProject();// 默认选中第一个单位工程并初始化特征数据
					}
				});
		init();
	}

	/**
	 * initGCTZmanager must run first because it sets project and gctzMaps, which initLeftGrid and
	 * the top composite read. The controller is registered as observer before the first unit is
	 * selected, and the buttons are wired last.
	 */
	public void init()
	{
		initGCTZmanager();
		mainComposite.getTopComposite().initData(gctzMaps.get(0L));
		initLeftGrid();
		mainComposite.getLeftComposite().registerObserver(this);
		selectFirstUnitProject();
		buildEvent();
	}

	private void buildEvent()
	{
		RecordFeatureRightComposite rightComposite = mainComposite
				.getRightComposite();
		rightComposite.getAddBridgeBtn().addSelectionListener(
				buildAddBridgeAdapter());
		rightComposite.getAddItemBtn().addSelectionListener(buildAddItemAdapter());
		rightComposite.getRecoverBtn().addSelectionListener(buildRecoverAdapter());
	}

	/***
	 * 同步业绩备案录编制人和复核人
	 */
	private void syncBzrAndFhr()
	{
		Text txtBZR = mainComposite.getTxtBZR();
		String bzr = txtBZR.getText();
		Text txtFHR = mainComposite.getTxtFHR();
		String fhr = txtFHR.getText();

		// 系统信息
		SurveyItem siBZR = project.getSurvey().getItemByName(BZR);
		SurveyItem siFHR = project.getSurvey().getItemByName(FHR);
		if (siBZR != null)
		{
			try
			{
				siBZR.setValue(bzr);
			}
			catch (NumberFormatException e1)
			{
				e1.printStackTrace();
			}
			catch (ParseException e1)
			{
				e1.printStackTrace();
			}
		}
		if (siFHR != null)
		{
			try
			{
				siFHR.setValue(fhr);
			}
			catch (NumberFormatException e1)
			{
				e1.printStackTrace();
			}
			catch (ParseException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The stored map is reconciled in place by check, then deep-copied. Edits in this dialog
	 * therefore reach project parameters only when saveGZTZManager runs.
	 */
	private void initGCTZmanager()
	{
		project = ProjectHelperManager.getInstance().getActiveProject();
		Map<Long, GCTZ> projectGctzMaps = (Map<Long, GCTZ>) project
				.getProjectParam().getObjectParam("GCTZ");
		if (projectGctzMaps == null)
		{
			this.initMap();
		}
		else
		{
			check(projectGctzMaps);// 单位工程变更后处理，变更后处理
			gctzMaps = createMonkTZmaps(projectGctzMaps);// 传地址到新建的maps中，防止修改传入地址中的数据
		}
	}

	/***
	 * 变更后处理,添加新增的单位工程，删除不存在的单位工程
	 * 
	 * @param projectGctzMaps
	 */
	private void check(Map<Long, GCTZ> projectGctzMaps)
	{
		GCTZ prjGCTZ = projectGctzMaps.get(project.getId());
		if (prjGCTZ != null)
		{
			GCTZManager template = GCTZtemplate.getInstance().getTzManager(
					XML_TYPE.XML2017_v1_1);
			GCTZ commonGCTZ = template.getCloneGCTZbyType("");
			// Adds to the project-level feature set any common template item it lacks by name.
			synProjectGCTZ(prjGCTZ, commonGCTZ);
		}

		// 获取项目下的单位工程
		List<BaseItem> items = project
				.getChildItemByClass(UnitProject.class);

		List<Long> ids = getCurrentUnitProjectIDs(items);// 获取当前单位工程id

		// With no unit projects, every entry except the project-level key 0L is dropped.
		if (CollectionUtil.isEmpty(items) || CollectionUtil.isEmpty(ids))
		{
			for (Iterator<Map.Entry<Long, GCTZ>> it = projectGctzMaps.entrySet()
					.iterator(); it.hasNext();)
			{
				Map.Entry<Long, GCTZ> entry = it.next();
				//id=0是 项目的特征，不删除
				if (entry.getKey() != 0L)
				{
					it.remove();
				}
			}
			return;
		}

		for (Iterator<Map.Entry<Long, GCTZ>> it = projectGctzMaps.entrySet()
				.iterator(); it.hasNext();)
		{
			Map.Entry<Long, GCTZ> entry = it.next();
			// 删除多余的单位工程
			if (!ids.contains(entry.getKey()) && entry.getKey() != 0L)
			{
				it.remove();
			}
		}

		// A unit without an entry gets a fresh template clone for its type; getCloneGCTZbyType may
		// return null, and reBuildUnitProjectGCTZ fills such entries later.
		for (BaseItem item : items)
		{
			if (item instanceof UnitProject)
			{
				UnitProject unitProject = (UnitProject) item;
				if (!projectGctzMaps.containsKey(unitProject.getId()))
				{
					projectGctzMaps.put(
							unitProject.getId(),
							GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1)
									.getCloneGCTZbyType(
											unitProject.getUnitProjectType()));
				}
			}
		}

		// 处理单位工程性质改变时，同步特性
		syncUnitProjectGCTZ(items, projectGctzMaps);

		//处理相同的单位工程专业，申报为同一个特征集
		reBuildUnitProjectGCTZ(projectGctzMaps);
	}

	/***
	 * 按照相同专业建立单工特征，让相同专业申报为同一个特征集合
	 * @param projectGctzMaps
	 */
	private void reBuildUnitProjectGCTZ(Map<Long, GCTZ> projectGctzMaps)
	{
		Set<Long> idSet = projectGctzMaps.keySet();
		if (CollectionUtil.isEmpty(idSet))
		{
			return;
		}

		List<Long> keyList = new ArrayList<>(idSet);
		Collections.sort(keyList);
		//专业编码和特征映射
		Map<String, GCTZ> readGCTZMap = new HashMap<String, GCTZ>();
		Map<String, List<Long>> nullGCTZMap = new HashMap<String, List<Long>>();
		for (Long id : keyList)
		{
			IBaseItem findItem = project.getItemByID(id);
			// Ids that are not unit projects, such as the project-level entry, keep their own set.
			if (!(findItem instanceof UnitProject))
			{
				continue;
			}
			UnitProject unit = (UnitProject) findItem;
			String zylb = mainComposite.getLeftComposite().getZYLB(unit,
					buildConvertConfig());
			GCTZ projectGCTZ = projectGctzMaps.get(id);
			if (readGCTZMap.containsKey(zylb))
			{
				if (nullGCTZMap.containsKey(zylb))
				{
					if (projectGCTZ != null)
					{
						List<Long> nullGCTZList = nullGCTZMap.get(zylb);
						for (Long nullID : nullGCTZList)
						{
							projectGctzMaps.put(nullID, projectGCTZ);
						}
						readGCTZMap.put(zylb, projectGCTZ);
						nullGCTZMap.remove(zylb);
					}
					else
					{
						nullGCTZMap.get(zylb).add(id);
					}
				}
				// Runs in both inner branches, so a later unit always ends up sharing whatever set
				// its specialty currently holds, including null.
				projectGctzMaps.put(id, readGCTZMap.get(zylb));
			}
			else
			{
				readGCTZMap.put(zylb, projectGCTZ);
				//假如项目的特征等于空，就添加到空壳类型
				if (projectGCTZ == null)
				{
					if (nullGCTZMap.containsKey(zylb))
					{
						nullGCTZMap.get(zylb).add(id);
					}
					else
					{
						nullGCTZMap.put(zylb, CollectionUtil
								.createList(id));
					}
				}

				//市政工程专业更新道路宽度特征名称
				updateSZGCTZ(projectGctzMaps, id, zylb);
			}
		}

		//假如存在空的集合
		if (!nullGCTZMap.isEmpty())
		{
			Set<Map.Entry<String, List<Long>>> entrySet = nullGCTZMap.entrySet();
			for (Map.Entry<String, List<Long>> entry : entrySet)
			{
				List<Long> nids = entry.getValue();
				// The template type of the first parked unit decides the one clone that every
				// parked unit of that specialty shares.
				IBaseItem findItem = project.getItemByID(nids.get(0));
				if (!(findItem instanceof UnitProject))
				{
					continue;
				}
				UnitProject unit = (UnitProject) findItem;
				GCTZ gctz = getGCTZ(unit.getUnitProjectType());

				//设定同一个特征到空壳的项目
				for (Long id : nids)
				{
					projectGctzMaps.put(id, gctz);
				}
			}
		}
	}

	/***
	 * 更新市政工程的相关内容
	 * @param projectGctzMaps
	 * @param id
	 * @param zylb
	 */
	private void updateSZGCTZ(Map<Long, GCTZ> projectGctzMaps, Long id,
			String zylb)
	{
		//更新道路宽度(m)为道路红线宽度(m)
		if (SZGC.equals(zylb))
		{
			GCTZ gctz = projectGctzMaps.get(id);
			if (gctz == null)
			{
				return;
			}
			List<TZXM> tzxms = gctz.getTzxms();
			for (TZXM tzxm : tzxms)
			{
				if ("道路宽度(m)".equals(tzxm.getTzmc()))
				{
					tzxm.setTzmc("道路红线宽度(m)");
					break;
				}
			}
		}
	}

	/***
	 * 合并common中特征项到工程特征中
	 * 
	 * @param prjGCTZ
	 * @param commonGCTZ
	 */
	private void synProjectGCTZ(GCTZ prjGCTZ, GCTZ commonGCTZ)
	{
		List<TZXM> tzxms = commonGCTZ.getTzxms();
		boolean find = false;
		int index = 0;
		for (TZXM tzxm : tzxms)
		{
			for (TZXM pTzxm : prjGCTZ.getTzxms())
			{
				if (pTzxm.getTzmc().equals(tzxm.getTzmc()))
				{
					find = true;
					break;
				}
			}
			if (!find)
			{
				TZXM cTZXM = null;
				try
				{
					cTZXM = (TZXM) tzxm.clone();
					prjGCTZ.getTzxms().add(index, cTZXM);
				}
				catch (CloneNotSupportedException e)
				{
					e.printStackTrace();
				}
			}
			++index;
			find = false;
		}
	}

	/***
	 * 同步单位工程的特性
	 * 
	 * @param items
	 * @param projectGctzMaps
	 */
	private void syncUnitProjectGCTZ(List<BaseItem> items,
			Map<Long, GCTZ> projectGctzMaps)
	{
		GCTZManager template = GCTZtemplate.getInstance().getTzManager(
				XML_TYPE.XML2017_v1_1);
		for (BaseItem item : items)
		{
			if (item instanceof UnitProject)
			{
				UnitProject unitProject = (UnitProject) item;
				if (isUnitProjectChangeType(unitProject, projectGctzMaps))
				{
					GCTZ gzb = template.getCloneGCTZbyType(
							unitProject.getUnitProjectType());
					projectGctzMaps.put(unitProject.getId(), gzb);
				}
			}
		}
	}

	/***
	 * 单位工程性质是否改变
	 * @param unitProject
	 * @param projectGctzMaps
	 * @return
	 */
	private boolean isUnitProjectChangeType(UnitProject unitProject,
			Map<Long, GCTZ> projectGctzMaps)
	{
		GCTZ gctz = projectGctzMaps.get(unitProject.getId());
		if (gctz != null)
		{
			if (gctz.getFeeProjectType() == null)
			{
				return false;
			}

			if (!gctz.getFeeProjectType().contains(unitProject.getUnitProjectType()))
			{
				return true;
			}
		}
		else
		{
			if (!XIUSHAN.equals(unitProject.getUnitProjectType()))
			{
				return true;
			}
		}
		return false;
	}

	/***
	 * 获取当前单位工程IDS
	 * 
	 * @param items
	 * @return
	 */
	private List<Long> getCurrentUnitProjectIDs(List<BaseItem> items)
	{
		if (CollectionUtil.isEmpty(items))
		{
			return null;
		}
		List<Long> ids = new ArrayList<Long>();
		for (BaseItem item : items)
		{
			if (item instanceof CostItem)
			{
				ids.add(((CostItem) item).getId());
			}
		}
		return ids;
	}

	/***
	 * 为每个单位工程复制一份特征，建立新的映射
	 * 原映射中共用同一特征的单位工程，在新映射中也共用同一份复制的特征
	 * 这样修改的时候不会修改传入映射中的特征
	 * @param projectGctzMaps
	 * @return
	 */
	private Map<Long, GCTZ> createMonkTZmaps(Map<Long, GCTZ> projectGctzMaps)
	{
		if (projectGctzMaps != null && !projectGctzMaps.isEmpty())
		{
			Map<Long, GCTZ> monk = new HashMap<Long, GCTZ>();
			Map<GCTZ, GCTZ> readGCTZMap = new HashMap<GCTZ, GCTZ>();
			for (Map.Entry<Long, GCTZ> entry : projectGctzMaps.entrySet())
			{
				try
				{
					GCTZ curGCTZ = entry.getValue();
					if (curGCTZ == null)
					{
						monk.put(entry.getKey(), null);
					}
					// 都引用同一个地址
					else if (readGCTZMap.containsKey(curGCTZ))
					{
						monk.put(entry.getKey(), readGCTZMap.get(curGCTZ));
					}
					else
					{
						GCTZ curCloneGCTZ = (GCTZ) curGCTZ.clone();
						monk.put(entry.getKey(), curCloneGCTZ);
						readGCTZMap.put(curGCTZ, curCloneGCTZ);
					}
				}
				catch (CloneNotSupportedException e)
				{
					e.printStackTrace();
				}
			}
			return monk;
		}
		return new HashMap<Long, GCTZ>();
	}

	/**
	 * Returns a fresh clone each call, so the caller may change it without touching the template.
	 */
	private GCTZ getGCTZ(String unitPrjType)
	{
		//先获取工程特征类型，通过常量（2017规范）
		GCTZManager template = GCTZtemplate.getInstance().getTzManager(
				XML_TYPE.XML2017_v1_1);
		return template.getCloneGCTZbyType(unitPrjType);
	}

	/***
	 * 初始化项目默认的工程特征
	 */
	private void initMap()
	{
		Map<Long, GCTZ> gctzMap = GCTZtemplate.getInstance()
				.buildDefGCTZ(project);
		if (gctzMap != null)
		{
			this.gctzMaps.putAll(gctzMap);
		}
	}

	/***
	 * 构建添加特征框选择事件
	 */
	private SelectionListener buildAddItemAdapter()
	{

		return new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (unitProject == null)
				{
					return;
				}
				AddTZXMDialog dialog = new AddTZXMDialog(
						mainComposite.getShell(), getLackTZXMs());
				if (dialog.open() == Window.OK)
				{
					List<TZXM> needAddItems = dialog.getNeedAddItems();
					if (CollectionUtil.isEmpty(needAddItems))
					{
						return;
					}
					List<TZXM> oldTZXMs = (List<TZXM>) mainComposite
							.getRightComposite().getGridTreeViewer().getInput();
					if (CollectionUtil.isEmpty(oldTZXMs))
					{
						mainComposite.getRightComposite().setInput(needAddItems);
					}
					else
					{
						oldTZXMs.addAll(needAddItems);
						mainComposite.getRightComposite().setInput(oldTZXMs);
					}
					GCTZ gctz = gctzMaps.get(unitProject.getId());
					gctz.setTzxms((List<TZXM>) mainComposite.getRightComposite()
							.getGridTreeViewer().getInput());
					gctzMaps.put(unitProject.getId(), gctz);
				}
			}
		};
	}

	/***
	 * 构建还原当前单位特征的事件
	 */
	private SelectionListener buildRecoverAdapter()
	{
		return new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (unitProject == null)
				{
					return;
				}
				if (DialogAssistant.openQuestion("是否还原当前单位工程的全部特征项为模板?") == 0)
				{
					List<TZXM> tzxms = recoverGCTZ();
					RecordFeatureRightComposite rightComposite = mainComposite
							.getRightComposite();
					rightComposite.setInput(tzxms);
					rightComposite.getGrid().deselectAll();
					rightComposite.getGridTreeViewer().refresh();
				}
			}
		};
	}

	/**
	 * Replaces only the current unit's entry with a new template clone. A unit that shared a set
	 * with others of its specialty now gets its own copy, while the others keep the old shared
	 * one. A missing template leaves a null entry and an empty grid.
	 */
	private List<TZXM> recoverGCTZ()
	{
		GCTZ gctz = GCTZtemplate.getInstance()
				.getTzManager(XML_TYPE.XML2017_v1_1)
				.getCloneGCTZbyType(unitProject.getUnitProjectType());
		gctzMaps.put(unitProject.getId(), gctz);
		if (gctz == null)
		{
			return null;
		}
		return gctz.getTzxms();
	}

	/***
	 * 构建框选择的时候过滤需要添加的特征项
	 * @return
	 */
	private List<TZXM> getLackTZXMs()
	{
		RecordFeatureRightComposite rightComposite = mainComposite
				.getRightComposite();
		List<TZXM> currentTZXMs = (List<TZXM>) rightComposite.getGridTreeViewer()
				.getInput();

		GCTZManager gctzManager = GCTZtemplate.getInstance().getTzManager(
				XML_TYPE.XML2017_v1_1);
		GCTZ gctz = null;
		gctz = gctzManager.getCloneGCTZbyType(unitProject.getUnitProjectType());

		if (gctz == null)
		{
			return null;
		}

		if (CollectionUtil.isEmpty(currentTZXMs))
		{
			return gctz.getTzxms();
		}
		else
		{
			return getNeedTZXMs(gctz.getTzxms(), currentTZXMs);
		}
	}

	/***
	 * 获取初始化特征项和当前特征项的差集
	 * @param templatetTzxms
	 * @param currentTZXMs
	 * @return
	 */
	private List<TZXM> getNeedTZXMs(List<TZXM> templatetTzxms,
			List<TZXM> currentTZXMs)
	{
		List<TZXM> needTZXMs = new ArrayList<TZXM>();
		if (CollectionUtil.isEmpty(templatetTzxms))
		{
			return null;
		}
		for (TZXM templateXM : templatetTzxms)
		{
			if (!currentTZXMs.contains(templateXM))
			{
				needTZXMs.add(templateXM);
			}
		}
		return needTZXMs;
	}

	/**
	 * Fills the left grid with the project's sub-projects, using a config built from the current
	 * control values.
	 */
	public void initLeftGrid()
	{
		List<BaseItem> subProjects = project
				.getChildItemByClass(SubProject.class);
		mainComposite.getLeftComposite().initData(subProjects,
				buildConvertConfig());
	}

	/**
	 * A non-unit argument clears the right grid but leaves unitProject unchanged. A unit with no
	 * set also clears the grid.
	 */
	@Override
	public void refreshGridData(UnitProject item)
	{
		GCTZ gctz;
		if (item instanceof UnitProject)
		{
			this.unitProject = item;
			String type = unitProject.getUnitProjectType();
			updateBtnState(type);

			gctz = gctzMaps.get(unitProject.getId());
			if (gctz != null)
			{
				mainComposite.getRightComposite().refreshGrid(gctz.getTzxms());
				return;
			}
		}
		mainComposite.getRightComposite().refreshGrid(null);
	}

	/**
	 * The add-bridge button is enabled only for units whose type equals BRIDGE_UNI_TYPE.
	 */
	private void updateBtnState(String unitProjectType)
	{
		boolean state = BRIDGE_UNI_TYPE.equals(unitProjectType);
		mainComposite.getRightComposite().getAddBridgeBtn().setEnabled(state);
	}

	/***
	 * 选择第一个单位工程
	 */
	public void selectFirstUnitProject()
	{
		RecordFeatureLeftComposite leftComposite = mainComposite
				.getLeftComposite();
		Grid grid = leftComposite.getGrid();
		GridItem[] items = grid.getItems();
		if (items == null || items.length == 0)
		{
			return;
		}
		for (GridItem item : items)
		{
			if (item.getData() instanceof UnitProject)
			{
				grid.select(grid.getIndexOfItem(item));
				grid.setFocusItem(item);
				// 触发选择事件
				item.fireEvent(SWT.Selection);
				break;
			}
		}

	}

	/**
	 * A clone is stored, not the working map, so edits made after saving do not change what was
	 * saved until the next save. EXPORTFBJ falls back to false when the dialog has no checkbox.
	 */
	public void saveGZTZManager()
	{
		project.getProjectParam().setObjectParam("GCTZ",
				createMonkTZmaps(gctzMaps));
		project.getProjectParam().setStringParam("BZLB",
				mainComposite.getCmbBzlb2014().getText());

		Button chkBtnExportFBJ = recDilaog.getChkBtnExportFBJ();
		if (chkBtnExportFBJ != null)
		{
			project.getProjectParam().setBoolParam("EXPORTFBJ",
					chkBtnExportFBJ.getSelection());
		}
		else
		{
			project.getProjectParam().setBoolParam("EXPORTFBJ",
					false);
		}

		syncBzrAndFhr();

		Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS,
				"业绩备案", "保存成功");
	}

	/**
	 * Every call clones the template, so reIndexBridge can rename the returned items without
	 * changing the template.
	 */
	public List<TZXM> getBridgetTZXMs()
	{
		GCTZ gctz = null;
		gctz = GCTZtemplate.getInstance()
				.getTzManager(XML_TYPE.XML2017_v1_1)
				.getCloneGCTZbyType(BRIDGE_UNI_TYPE);
		if (gctz == null)
		{
			return null;
		}
		return searchTZXMs(BRIDGE, gctz, SEARCH_TYPE.START_WITH);
	}

	/**
	 * Returns null when the set has no items; otherwise it returns a list, possibly empty.
	 */
	private List<TZXM> searchTZXMs(String name, GCTZ gctz, SEARCH_TYPE type)
	{
		List<TZXM> tzxms = gctz.getTzxms();
		List<TZXM> searchResult = new ArrayList<TZXM>();
		if (CollectionUtil.isEmpty(tzxms))
		{
			return null;
		}
		for (TZXM xm : tzxms)
		{
			switch (type)
			{
				case LIKE:
					if (xm.getTzmc().contains(name))
					{
						searchResult.add(xm);
					}
					break;
				case EQUAL:
					if (xm.getTzmc().equals(name))
					{
						searchResult.add(xm);
					}
					break;
				case START_WITH:
					if (xm.getTzmc().startsWith(name))
					{
						searchResult.add(xm);
					}
					break;
			}
		}
		return searchResult;
	}

	/**
	 * Needs a non-empty grid. For example, if the last existing bridge item has 2 between
	 * BRIDGE_TAG and the first dot, the template bridge items are renamed from 1 to 3 and inserted
	 * right after it. With no bridge items, the index is 0, the names keep 1, and the items are
	 * appended at the end. The list is then stored as the current unit's items.
	 */
	private SelectionAdapter buildAddBridgeAdapter()
	{
		return new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				RecordFeatureRightComposite rightComposite = mainComposite
						.getRightComposite();
				GridTreeViewer gridTreeviewer = rightComposite
						.getGridTreeViewer();
				List<TZXM> tzxms = (List<TZXM>) gridTreeviewer.getInput();
				if (CollectionUtil.isEmpty(tzxms))
				{
					return;
				}
				List<TZXM> bridgexms = getBridgetTZXMs();
				reIndexBridge(tzxms, bridgexms);
				if (!CollectionUtil.isEmpty(bridgexms))
				{
					TZXM lastBridgeXM = getCurrentLastBridgeTZXM(tzxms);
					int index = tzxms.indexOf(lastBridgeXM);
					if (index < 0)
					{
						tzxms.addAll(bridgexms);
					}
					else
					{
						tzxms.addAll(index + 1, bridgexms);
					}
				}
				gridTreeviewer.setInput(tzxms);
				gridTreeviewer.refresh();
				GCTZ gctz = gctzMaps.get(unitProject.getId());
				gctz.setTzxms(tzxms);
				gctzMaps.put(unitProject.getId(), gctz);
			}
		};
	}

	/**
	 * Every occurrence of INIT_INDEX in each template name is replaced by the next number.
	 */
	private void reIndexBridge(List<TZXM> tzxms, List<TZXM> bridgexms)
	{
		int index = getBridgetIndex(tzxms);
		if (CollectionUtil.isEmpty(bridgexms))
		{
			return;
		}
		for (TZXM newBridge : bridgexms)
		{
			newBridge.setTzmc(newBridge.getTzmc().replace(INIT_INDEX,
					(index + 1) + ""));
		}
	}

	/**
	 * Reads the text from position 2 (just past the two-character BRIDGE_TAG) up to the first
	 * DOT_SPLIT as the bridge number. Returns 0 when there are no items or no bridge items.
	 */
	private int getBridgetIndex(List<TZXM> tzxms)
	{
		int index = 0;
		if (CollectionUtil.isEmpty(tzxms))
		{
			return index;
		}
		TZXM lastBridge = getCurrentLastBridgeTZXM(tzxms);
		if (lastBridge == null)
		{
			return index;
		}
		String name = lastBridge.getTzmc();
		String indexStr = name.substring(2, name.indexOf(DOT_SPLIT));
		return Integer.valueOf(indexStr);
	}

	/**
	 * Returns the last bridge item in list order, or null when there is none.
	 */
	private TZXM getCurrentLastBridgeTZXM(List<TZXM> tzxms)
	{
		List<TZXM> bridgeXMs = new ArrayList<TZXM>();
		for (TZXM xm : tzxms)
		{
			if (xm.getTzmc().startsWith(BRIDGE_TAG))
			{
				bridgeXMs.add(xm);
			}
		}
		if (CollectionUtil.isEmpty(bridgeXMs))
		{
			return null;
		}
		return bridgeXMs.get(bridgeXMs.size() - 1);
	}

	/**
	 * Checks run in order, and the first failure shows a message and returns false: the ATJGCL
	 * check, the two names, the preparation category, the named top-grid fields, and then every
	 * required item of every unit in the left grid. Export runs only after a folder is chosen and
	 * the existing-file question is passed.
	 */
	public boolean exportRecordFeature()
	{
		if (project == null)
		{
			return false;
		}
		//工程特征的校验
		if(!ZTBCheckUtil.passATJGCLCheck(project)){
			return false;
		}
		ConvertConfig config = buildConvertConfig();

		// 编制类别
		String bzlb = getBzlb2014();
		config.setBzlb(bzlb);

		if (StringUtil.isStringEmptyOrNull(mainComposite.getTxtBZR().getText()))
		{
			DialogAssistant.openInfomation("编制人不能为空！");
			return false;
		}
		if (StringUtil.isStringEmptyOrNull(mainComposite.getTxtFHR().getText()))
		{
			DialogAssistant.openInfomation("复核人不能为空！");
			return false;
		}
		// 编制类别不可为空
		if (StringUtil.isStringEmptyOrNull(bzlb))
		{
			DialogAssistant.openInfomation("编制类别不能为空！");
			return false;
		}
		
		Set<String> notNullFieldSet = CollectionUtil.createSet(
		"编制人造价师证书号", "复核人造价师证书号", "工程所在地", "业绩完成日期", "信息价采用日期");
		// Each top-grid row's data is cast to TZXM, so this loop relies on that grid holding only
		// feature items.
		GridItem[] items = mainComposite.getGrid().getItems();
		for(GridItem gItem : items){
			TZXM tzxm = (TZXM)gItem.getData();
			String tzmc = tzxm.getTzmc();
			if(notNullFieldSet.contains(tzmc)){
				if(StringUtil.isStringEmptyOrNull(tzxm.getTznr())){
					DialogAssistant.openInfomation(tzmc+"不能为空！");
					return false;
				}
			}
		}
		//特征专业必需项不能为空
		GridItem[] specItems = mainComposite.getLeftComposite().getGrid().getItems();
		for(GridItem specItem : specItems){
			if(!(specItem.getData() instanceof UnitProject)){
				continue;
			}
			UnitProject unitPrj = (UnitProject)specItem.getData();
			GCTZ gctz = this.gctzMaps.get(unitPrj.getId());
			if(gctz==null){
				continue;
			}
			for(TZXM tz : gctz.getTzxms()){
				if(isNeed(tz) && StringUtil.isStringEmptyOrNull(tz.getTznr())){
					DialogAssistant.openInfomation("各专业工程特征内容为红色字段的不能为空！");
					return false;
				}
			}
		}
		
		DirectoryDialog directoryDialog = openDirectoryDialog();
		String path = directoryDialog.open();
		if (StringUtil.isStringEmptyOrNull(path))
		{
			return false;
		}
		Tuples<String, File> exportFiles = genExportFiles(project, config, path);
		if (!checkExportFileExist(exportFiles))
		{
			return false;
		}
		exportSpecYJBZ(exportFiles, config);
		return true;
	}

	/**
	 * Returns true when no target file exists. When some exist, answer 0 overwrites them; answer 1
	 * opens the rename dialog, and cancelling it aborts; any other answer aborts.
	 */
	private boolean checkExportFileExist(Tuples<String, File> exportFileTuples)
	{
		Tuples<String, File> existsFileTuples = new Tuples<>();
		for (Tuple<String, File> fileTuple : exportFileTuples)
		{
			if (fileTuple.right().exists())
			{
				existsFileTuples.add(fileTuple.left(), fileTuple.right());
			}
		}
		if (!existsFileTuples.isEmpty())
		{
			// 0：覆盖，1：重命名
			int confirmRes = DialogAssistant.openQuestion(
					"是(&Y)", "否(&N)",
					"导出目录中已存在相同名称的业绩备案文件，是否覆盖?",
					1);
			if (confirmRes == 0 || confirmRes == 1)
			{
				if (confirmRes == 0)
				{
					return true;
				}
				YJBAFileRenameDialog dialog = new YJBAFileRenameDialog(
						mainComposite.getShell(), exportFileTuples);
				if (dialog.open() != Window.OK)
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives one file per distinct specialty, keeping the first unit met for each. For example,
	 * units of specialties A, A and B give name_A.xml and name_B.xml. A project name that is not a
	 * legal file name is replaced by a fixed fallback in those file names. With no units, a single
	 * file named after the project is used.
	 */
	private Tuples<String, File> genExportFiles(Project project,
			ConvertConfig config, String path)
	{
		String prjName = project.getName();
		if (!FileUtil.checkFileNameLegality(project.getName()))
		{
			prjName = "业绩备案";
		}
		Tuples<String, File> result = new Tuples<String, File>();
		List<UnitProject> units = project
				.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(units))
		{
			result.add("建筑工程", new File(path, project.getName() + ".xml"));
		}
		else
		{
			Set<String> zylbSet = new HashSet<String>();
			String zylb;
			for (UnitProject unitProject : units)
			{
				zylb = mainComposite.getLeftComposite().getZYLB(unitProject, config);
				if (zylbSet.contains(zylb))
				{
					continue;
				}
				zylbSet.add(zylb);
				result.add(zylb, new File(path, prjName + "_" + zylb + ".xml"));
			}
		}
		return result;
	}

	/**
	 * The same config object is reused, with its export specialty reset before each file. Export
	 * reads the working gctzMaps, so unsaved edits are included. IOException messages from single
	 * files are collected and the loop moves on to the next file.
	 */
	private void exportSpecYJBZ(Tuples<String, File> exportFiles,
			ConvertConfig config)
	{
		ProgressDialog dialog = new ProgressDialog(mainComposite.getShell(),
				"导出业绩备案");
		final StringBuffer sbMsg = new StringBuffer();
		try
		{
			dialog.run(true, false, new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask("正在导出工程业绩备案", exportFiles.size());
					int i = 0;
					for (Tuple<String, File> tuple : exportFiles)
					{
						monitor.setTaskName("正在导出" + tuple.left() + "……");
						BidProjectHelper helper = new BidProjectHelper();
						config.setExptZylb(tuple.left());
						try
						{
							helper.exportYJBA(project, tuple.right().getPath(),
									config, gctzMaps);
							monitor.worked(i++);
						}
						catch (IOException e)
						{
							sbMsg.append(e.getLocalizedMessage());
						}
					}
					monitor.done();
				}
			});
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
			sbMsg.append(String.valueOf(e1.getTargetException()));
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		// The success message shows only when no file reported an IOException and the export
		// threw no error.
		if (sbMsg.length() == 0)
		{
			DialogAssistant.openInfomation("业绩备案导出成功。");
		}
	}

	private String getBzlb2014()
	{
		return mainComposite.getCmbBzlb2014().getText();
	}

	private String getBzr()
	{
		Text text = mainComposite.getTxtBZR();
		return text.getText();
	}

	private String getFhr()
	{
		return mainComposite.getTxtFHR().getText();
	}

	/**
	 * Builds a fresh config from the current control values on every call. The FBJ flag is left at
	 * its default when the dialog has no checkbox.
	 */
	private ConvertConfig buildConvertConfig()
	{
		ConvertConfig config = new ConvertConfig();
		config.setAutoSetSubCode(false);
		config.setXmlType(mainComposite.getExportXMLType());
		config.setBzlb(getBzlb2014());
		config.setBzr(getBzr());
		config.setFhr(getFhr());
		config.setExportZYPrice(true);
		config.setExportZYQty(true);
		Button chkBtnExportFBJ = recDilaog.getChkBtnExportFBJ();
		if (chkBtnExportFBJ != null)
		{
			config.setExportFBJ(chkBtnExportFBJ.getSelection());
		}
		return config;
	}

	/**
	 * Only builds the dialog; the caller opens it, and a cancel gives an empty path that stops the
	 * export.
	 */
	private DirectoryDialog openDirectoryDialog()
	{
		DirectoryDialog fileDialog = new DirectoryDialog(
				mainComposite.getShell(), SWT.SAVE);
		fileDialog.setMessage("请选择导出路径:");
		fileDialog.setText("导出业绩备案");
		return fileDialog;
	}
	
	/**
	 * Required item names come from the template. With none listed, no item counts as required.
	 */
	public boolean isNeed(TZXM tzxm) {
		List<String> needs = GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1).getNeeds();
		if(CollectionUtil.isEmpty(needs)){
			return false;
		}
		return needs.contains(tzxm.getTzmc());
	}

	/**
	 * Matching modes for searchTZXMs on item names: contains, exact equality, or prefix.
	 */
	private enum SEARCH_TYPE
	{
		LIKE, EQUAL, START_WITH;
	}
}
