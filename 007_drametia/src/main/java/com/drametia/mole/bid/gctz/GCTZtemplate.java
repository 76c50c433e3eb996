package com.drametia.mole.bid.gctz;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.persistent.yjba.GCTZtemplate_17;
import com.drametia.mole.trans.util.XML_TYPE;

/**
 * 各导则版本的系统工程特征模板（备案特征）。
 * <p>
 * 每个导则版本的模板是系统数据目录中的一个文件（“备案特征”+版本，见 {@link #getFileName(XML_TYPE)}），
 * 首次取用时读入并缓存；2017导则 v2.0 与 {@link GCTZtemplate_17} 共用一份。文件不存在时为空的模板。
 */
public class GCTZtemplate {

	private static final GCTZtemplate INSTANCE = new GCTZtemplate();

	private final Map<XML_TYPE, GCTZManager> managers = new EnumMap<XML_TYPE, GCTZManager>(XML_TYPE.class);

	private GCTZtemplate() {
	}

	public static GCTZtemplate getInstance() {
		return INSTANCE;
	}

	/**
	 * 导则版本的系统工程特征模板
	 */
	public synchronized GCTZManager getTzManager(XML_TYPE xmlType) {
		XML_TYPE type = xmlType == null ? XML_TYPE.XML2017_v1_1 : xmlType;
		GCTZManager manager = managers.get(type);
		if (manager == null) {
			if (type == XML_TYPE.XML2017_v2_0) {
				manager = GCTZtemplate_17.getInstance().getGctzMgr();
			} else {
				manager = readFile(new File(SystemPathInfo.getSystemDataFilePath(), getFileName(type)));
			}
			if (manager == null) {
				manager = new GCTZManager();
			}
			managers.put(type, manager);
		}
		return manager;
	}

	/**
	 * 模板文件名，如 2017导则 v1.1 为 "备案特征17_v1_1.xml"，2016导则为 "备案特征16.xml"
	 */
	static String getFileName(XML_TYPE type) {
		String year = type.name().substring(5, 7);
		String version = type.getVersion();
		String suffix = "1.0".equals(version) ? "" : "_v" + version.replace('.', '_');
		return "备案特征" + year + suffix + ".xml";
	}

	private static GCTZManager readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(new Class[] { GCTZManager.class, OptionItem.class });
		ca.autoAlias(GCTZManager.class);
		ca.autoAlias(GCTZ.class);
		ca.autoAlias(TZXM.class);
		ca.autoAlias(TZXM2018.class);
		ca.autoAlias(OptionItem.class);
		ca.alias(OptionItem.class, "option");
		Object obj = ca.readConfig(file);
		return obj instanceof GCTZManager ? (GCTZManager) obj : null;
	}

	/**
	 * 以系统模板为标准补充工程的工程特征：缺少的特征项按标准中的位置加入，已有的不变
	 */
	public static GCTZ synProjectGCTZ(GCTZ curGCTZ, GCTZ standarGCTZ) {
		if (curGCTZ == null || standarGCTZ == null) {
			return curGCTZ;
		}
		return GCTZtemplate_17.synProjectGCTZ(curGCTZ, standarGCTZ);
	}
}
