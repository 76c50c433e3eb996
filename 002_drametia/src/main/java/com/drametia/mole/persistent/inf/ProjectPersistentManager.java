/*
 * Singleton for the whole process that holds the current entity format and a version table of
 * project persistent classes. getSystemPersistent picks a class by file version and builds it by
 * reflection. That constructor calls setType, so building any persistent changes how every later
 * loadEntity and saveEntity call handles files. Entities go through XStream either as XML via
 * PersistentUtil or through its binary reader and writer.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.impl.DefProjectPersistent;
import com.drametia.mole.persistent.impl.SystemProjectPersistent7_3;
import com.drametia.mole.persistent.impl.SystemProjectPersistent8_1;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.binary.BinaryStreamReader;
import com.thoughtworks.xstream.io.binary.BinaryStreamWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProjectPersistentManager {
	private static ProjectPersistentManager manager = new ProjectPersistentManager();

	public static ProjectPersistentManager getManager() {
		return manager;
	}

	private Map<Tuple<String, String>, Class<?>> sysPerMap;

	/**
	 * Any value other than "binary" means XML, and the field is "xml" until a persistent is built.
	 */
	private String type = "xml";

	public void setType(String type) {
		this.type = type;
	}

	public Object loadEntity(XStream xs, File path) throws IOException {
		if (StringUtil.sameStr(type, "binary")) {
			return loadBEntity(xs, path);
		} else {
			return PersistentUtil.loadFromXML(xs, path);
		}
	}

	public void saveEntity(XStream xs, Object entity, File path)
			throws IOException {
		if (StringUtil.sameStr(type, "binary")) {
			saveBEntity(xs, entity, path);
		} else {
			PersistentUtil.saveToXML(entity, xs, path);
		}
	}

	/**
	 * Any unmarshalling failure is rethrown as an IOException that carries only the message, and
	 * the stream is closed in every case.
	 */
	private Object loadBEntity(XStream xs, File path) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(path));
		try {
			return xs.unmarshal(new BinaryStreamReader(is));
		} catch (Exception e) {
			throw new IOException(e.getLocalizedMessage());
		} finally {
			is.close();
		}
	}

	private void saveBEntity(XStream xs, Object entity, File path)
			throws IOException {
		FileOutputStream os = new FileOutputStream(path);
		try {
			xs.marshal(entity, new BinaryStreamWriter(os));
		} finally {
			os.close();
		}
	}

	/**
	 * Works in memory and always uses the binary format, whatever type is set.
	 */
	public static byte[] saveByteEntity(XStream xs, Object entity) {
		ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
		xs.marshal(entity, new BinaryStreamWriter(bOutputStream));
		return bOutputStream.toByteArray();
	}

	public static Object loadByteEntity(XStream xs, byte[] datas) {
		InputStream is = new BufferedInputStream(new ByteArrayInputStream(datas));
		return xs.unmarshal(new BinaryStreamReader(is));
	}

	private ProjectPersistentManager() {
		// Insertion order is kept, so getSystemPersistent tests the ranges in this order. An empty
		// bound leaves that side open, which gives the ranges below 7.3, 7.3 up to 8.1, and 8.1
		// upward.
		sysPerMap = new LinkedHashMap<Tuple<String, String>, Class<?>>();
		sysPerMap.put(new Tuple<String, String>("", "7.3"), DefProjectPersistent.class);
		sysPerMap.put(new Tuple<String, String>("7.3", "8.1"), SystemProjectPersistent7_3.class);
		sysPerMap.put(new Tuple<String, String>("8.1", ""), SystemProjectPersistent8_1.class);
	}

	public AbstractProjectPersistent getSystemPersistent(String fileVer, Object... params) {
		Class<?> findCls = AbstractProjectPersistent.class;
		// The do-while(false) only lets the empty-version case break out early, which leaves
		// findCls as the abstract base.
		do {
			if (StringUtil.isStringEmptyOrNull(fileVer)) {
				break;
			}
			Set<Map.Entry<Tuple<String, String>, Class<?>>> perEs = sysPerMap.entrySet();
			for (Map.Entry<Tuple<String, String>, Class<?>> per : perEs) {
				Tuple<String, String> pTuple = per.getKey();
				String startVer = pTuple.left();
				String endVer = pTuple.right();

				if (isContainer(fileVer, startVer, endVer)) {
					findCls = per.getValue();
					break;
				}
			}
		} while (false);

		Class[] paramClses = new Class[params.length];
		for (int i = 0; i < params.length; i++) {
			// Constructor lookup needs exact parameter types, so a boxed Boolean is mapped to
			// boolean to match (File, boolean). Each param has to be non-null because getClass is
			// called on it.
			Class<? extends Object> paramCls = params[i].getClass();
			if (paramCls == Boolean.class) {
				paramCls = boolean.class;
			}
			paramClses[i] = paramCls;
		}
		try {
			// If no range matched, findCls is the abstract base and newInstance throws
			// InstantiationException. That exception and any constructor failure are printed and
			// fall through to the default below. For example, an empty fileVer with (File,
			// Boolean) params ends in a DefProjectPersistent.
			return (AbstractProjectPersistent) findCls.getConstructor(paramClses).newInstance(params);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// 找不到匹配的持久化类时使用默认实现
		if (params.length == 2 && paramClses[0] == File.class && paramClses[1] == boolean.class) {
			return new DefProjectPersistent((File) params[0], (Boolean) params[1]);
		}
		// Null is returned only when the params are not a (File, boolean) pair.
		return null;
	}

	/**
	 * 判断版本号是否落在 [startVer, endVer) 区间内，空字符串表示不限
	 */
	private boolean isContainer(String fileVer, String startVer, String endVer) {
		boolean result = true;

		// Only as many parts as the shorter version has are compared, so fileVer "9" checked
		// against "8.1" compares one part. The file must pass the check against startVer and fail
		// it against endVer, and an empty bound skips that side.
		String[] fileArray = fileVer.split("\\.");
		if (!StringUtil.isStringEmptyOrNull(startVer)) {
			String[] startArray = startVer.split("\\.");
			int len = Math.min(fileArray.length, startArray.length);
			if (!CollectionUtil.compareStringArray(fileArray, startArray, len)) {
				return false;
			}
		}

		if (!StringUtil.isStringEmptyOrNull(endVer)) {
			String[] endArray = endVer.split("\\.");
			int len = Math.min(fileArray.length, endArray.length);
			if (CollectionUtil.compareStringArray(fileArray, endArray, len)) {
				return false;
			}
		}
		return result;
	}
}
