/*
 * Answers queries against economic indicator files stored as db4o databases. Each public query
 * passes a predicate to query, which gets the container for the path from openJJZBFile. Containers
 * stay open in DB_POOL, shared by all callers, until closeJJZBFile closes every one. A missing or
 * unopenable file gives an empty list or null rather than an error. Matching uses same, so a null
 * key argument never matches any record.
 */
package com.drametia.mole.commonservice.jjzb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Predicate;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.mole.commonservice.jjzb.model.Group;
import com.drametia.mole.commonservice.jjzb.model.GroupQuota;
import com.drametia.mole.commonservice.jjzb.model.MatGrp;
import com.drametia.mole.commonservice.jjzb.model.MatGrpMat;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.mole.commonservice.jjzb.model.SheetProjCha;

/**
 * 经济指标库查询：指标库是一个 db4o 文件，按路径打开后缓存，
 * 程序退出时由 {@link #closeJJZBFile()} 关闭。
 */
public class JJZBService {

	/** 打开的指标库：文件路径 -> 库 */
	private static final Map<String, ObjectContainer> DB_POOL = new HashMap<String, ObjectContainer>();

	/**
	 * Only static methods are offered; no instances are created.
	 */
	private JJZBService() {
	}

	/**
	 * 打开指标库
	 * 
	 * @return 文件不存在或无法打开时为 null
	 */
	private static synchronized ObjectContainer openJJZBFile(String db4oPath) {
		if (db4oPath == null) {
			return null;
		}
		// A cached container is returned without checking the file again.
		ObjectContainer db = DB_POOL.get(db4oPath);
		if (db != null) {
			return db;
		}
		// A missing file is not cached, so a later call opens it once it exists.
		if (!new File(db4oPath).isFile()) {
			return null;
		}
		try {
			EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
			// Makes db4o resolve stored classes through the loader of the model classes.
			config.common().reflectWith(new JdkReflector(Sheet.class.getClassLoader()));
			// Opens the file without db4o's file lock.
			config.file().lockDatabaseFile(false);
			db = Db4oEmbedded.openFile(config, db4oPath);
			DB_POOL.put(db4oPath, db);
		} catch (Exception e) {
			// Failures are printed and not cached, so each later call tries to open the file
			// again.
			e.printStackTrace();
			db = null;
		}
		return db;
	}

	/**
	 * 关闭所有打开的指标库
	 */
	public static synchronized void closeJJZBFile() {
		// Close errors are printed and skipped, so every container gets a close attempt. Clearing
		// the pool afterwards makes the next query reopen the file.
		for (ObjectContainer db : DB_POOL.values()) {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		DB_POOL.clear();
	}

	private static <T> List<T> query(String db4oPath, Predicate<T> predicate) {
		ObjectContainer db = openJJZBFile(db4oPath);
		if (db == null) {
			return new ArrayList<T>();
		}
		// Containers are shared across threads, so access is serialised per container. The result
		// is copied inside the lock so that reading finishes before the lock is released.
		synchronized (db) {
			return new ArrayList<T>(db.query(predicate));
		}
	}

	/**
	 * Unlike equals, a null s1 gives false even when s2 is null, so records are never matched on a
	 * missing key.
	 */
	private static boolean same(String s1, String s2) {
		return s1 != null && s1.equals(s2);
	}

	/**
	 * 所有模板表
	 */
	public static List<Sheet> querySheets(String db4oPath) {
		return query(db4oPath, new Predicate<Sheet>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(Sheet candidate) {
				// Every stored Sheet matches.
				return true;
			}
		});
	}

	/**
	 * 模板表的工程特征
	 */
	public static List<SheetProjCha> queryProjChas(final String sheetId, String db4oPath) {
		return query(db4oPath, new Predicate<SheetProjCha>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(SheetProjCha candidate) {
				return same(sheetId, candidate.getSheetId());
			}
		});
	}

	/**
	 * 模板表的分部编号
	 */
	public static List<String> queryGroupIdBySheetId(final String sheetId, String db4oPath) {
		List<String> ids = new ArrayList<String>();
		for (Group group : query(db4oPath, new Predicate<Group>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(Group candidate) {
				return same(sheetId, candidate.getSheetId());
			}
		})) {
			// Group numbers follow the stored query order, and duplicates are kept.
			ids.add(group.getGrpNo());
		}
		return ids;
	}

	/**
	 * 编号为 grpNo 的分部
	 * 
	 * @return 没有时为 null
	 */
	public static Group queryGroup(final String grpNo, String db4oPath) {
		List<Group> groups = query(db4oPath, new Predicate<Group>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(Group candidate) {
				return same(grpNo, candidate.getGrpNo());
			}
		});
		// With several matches for one grpNo, the first in query order wins.
		return groups.isEmpty() ? null : groups.get(0);
	}

	/**
	 * 定额归入的分部配置
	 */
	public static List<GroupQuota> queryGrpQuotas(final String spec, final String qno, String db4oPath) {
		return query(db4oPath, new Predicate<GroupQuota>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(GroupQuota candidate) {
				// Both spec and qno must be non-null and equal to the record's values.
				return same(spec, candidate.getSpec()) && same(qno, candidate.getQno());
			}
		});
	}

	/**
	 * 模板表的材料组编号
	 */
	public static List<String> queryMaterialGroupIdBySheetId(final String sheetId, String db4oPath) {
		List<String> ids = new ArrayList<String>();
		for (MatGrp matGrp : query(db4oPath, new Predicate<MatGrp>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(MatGrp candidate) {
				return same(sheetId, candidate.getSheetId());
			}
		})) {
			ids.add(matGrp.getGrpNo());
		}
		return ids;
	}

	/**
	 * 编号为 grpNo 的材料组
	 * 
	 * @return 没有时为 null
	 */
	public static MatGrp queryMatGrp(final String grpNo, String db4oPath) {
		List<MatGrp> matGrps = query(db4oPath, new Predicate<MatGrp>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(MatGrp candidate) {
				return same(grpNo, candidate.getGrpNo());
			}
		});
		return matGrps.isEmpty() ? null : matGrps.get(0);
	}

	/**
	 * 材料组中汇总标志为 ifAddQty 的材料
	 */
	public static List<MatGrpMat> queryAllAddQtyMatGrpMats(final String matGrpNo, final boolean ifAddQty, String db4oPath) {
		return query(db4oPath, new Predicate<MatGrpMat>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(MatGrpMat candidate) {
				// The flag must equal ifAddQty exactly, so passing false selects only records
				// whose flag is false.
				return same(matGrpNo, candidate.getMatGrpNo()) && candidate.isIfAddQty() == ifAddQty;
			}
		});
	}
}
