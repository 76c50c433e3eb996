/*
 * Loads a table of application types from projectType.xml into a static list and answers lookups
 * on it, either by numeric type or by id plus file extension. init must run before any lookup,
 * because every static lookup iterates the list and the list is null until then. Each call to init
 * replaces the whole list.
 */
package com.drametia.atom.comm.mainapp;

import com.drametia.basic.config.xml.SimpleXMLParser;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 功能描述： 业务主类 文件名： MainAppType.java
 * 
 */
public class MainAppType {
	private String name;
	private int type;

	private String id;

	private String ext;

	/**
	 * Shared by all lookups: null before init, then whatever list the parser returns.
	 */
	private static List<MainAppType> appTypes = null;

	public static void init(String rootPath) {
		appTypes = new ArrayList<>();

		File fileProjectType = new File(rootPath, "projectType.xml");

		// The second item of each pair matches a field of this class, and the Class array below
		// gives one type per pair in the same order.
		Tuples<String, String> filedNameTuples = new Tuples<>();
		filedNameTuples.add("dispName", "name");
		filedNameTuples.add("appType", "type");
		filedNameTuples.add("type", "id");
		filedNameTuples.add("fileExt", "ext");
		appTypes = SimpleXMLParser.parse(fileProjectType.getPath(), "ProjectType", MainAppType.class, filedNameTuples,
				new Class[] { String.class, Integer.class, String.class, String.class });
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExt() {
		return ext;
	}

	/**
	 * 根据项目类型获取名称
	 * 
	 * @param type
	 * @return
	 */
	public static String getNameByType(int type) {
		for (MainAppType mainAppType : appTypes) {
			if (mainAppType.type == type) {
				return mainAppType.name;
			}
		}
		return null;
	}

	/**
	 * 根据项目类型获取项目信息
	 * 
	 * @param type
	 * @return
	 */
	public static MainAppType getMainAppType(int type) {
		for (MainAppType mainAppType : appTypes) {
			if (mainAppType.type == type) {
				return mainAppType;
			}
		}
		// When no entry matches, the first entry is the fallback, so this never returns null for a
		// non-empty list. An empty list makes get(0) throw IndexOutOfBoundsException.
		return appTypes.get(0);
	}

	/**
	 * 根据项目名称和类型获取项目类型id
	 * 
	 * @param id
	 * @param ext
	 * @return
	 */
	public static int getTypeById(String id, String ext) {
		if (StringUtil.isEmpty(id)) {
			return 0;
		}
		// An id of "HMMoleHasp" is treated as "HMMole" for every lookup below.
		if (StringUtil.sameStrIgnoreCase("HMMoleHasp", id)) {
			id = "HMMole";
		}
		// .mqt files match on id alone, case-sensitively, whatever each entry's extension is.
		if (StringUtil.sameStrIgnoreCase(".mqt", ext)) {
			return getMQTType(id);
		}
		for (MainAppType mainAppType : appTypes) {
			if (StringUtil.sameStrIgnoreCase(id, mainAppType.id)
					&& StringUtil.sameStrIgnoreCase(mainAppType.ext, ext)) {
				return mainAppType.type;
			}
		}
		// An .mps file whose id matched nothing takes the type of the first entry with extension
		// .mps, or 0 when there is none.
		if (StringUtil.sameStrIgnoreCase(ext, ".mps")) {
			MainAppType mpsType = appTypes.stream().filter(t -> StringUtil.sameStrIgnoreCase(".mps", t.ext)).findFirst()
					.orElse(null);
			if (mpsType == null) {
				return 0;
			} else {
				return mpsType.getType();
			}
		}
		return 0;
	}

	/**
	 * 根据项目id获取.mqt项目类型
	 * 
	 * @param id
	 * @return
	 */
	private static int getMQTType(String id) {
		for (MainAppType mainAppType : appTypes) {
			if (StringUtil.sameStr(id, mainAppType.id)) {
				return mainAppType.type;
			}
		}
		return 0;
	}
}
