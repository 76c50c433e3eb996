/*
 * Reflection helpers built in layers. The find* lookups walk a class and its superclasses and
 * return null on a miss. The get, set and invoke methods build on them, force accessibility and
 * turn any reflective failure into IllegalStateException. getPropertyValue combines getter lookup
 * with field access, and CollectionUtil uses it to read element properties. The scanning side gets
 * resource names from listResources, which asks an OSGi bundle's wiring when the loader belongs to
 * a bundle and otherwise walks jar entries or directories; those names then become classes or
 * files.
 */
package com.drametia.support.tools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;
import org.osgi.framework.wiring.BundleWiring;

/**
 * 反射工具：按名称读写字段、查找与调用方法、创建实例、扫描包中的类与资源。
 * <p>
 * 反射失败（没有该字段或方法、不能访问、调用抛出异常）时抛出 {@link IllegalStateException}，
 * 查找类方法（find*）找不到时返回 null。
 */
public class ClassUtil {

	private ClassUtil() {
	}

	/**
	 * 两个 Boolean 相同（都为 null 也算相同）。
	 */
	public static boolean same(Boolean first, Boolean second) {
		return Objects.equals(first, second);
	}

	/**
	 * 在类及其父类中查找声明的字段，没有时为 null。
	 */
	public static Field findField(Class<?> cls, String fieldName) {
		// The loop stops at the first class declaring the name, so a subclass field hides a
		// superclass field with the same name; interfaces are not searched.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// 继续在父类中找
			}
		}
		return null;
	}

	/**
	 * 查找公共方法（含继承的），再找类本身声明的方法；没有时为 null。
	 */
	public static Method findMethod(Class<?> cls, String methodName, Class<?>[] paramTypes) {
		try {
			// getMethod sees public methods, including inherited ones; the getDeclaredMethod
			// fallback only sees cls's own methods, never a non-public method of a superclass
			// (findMethodR covers that).
			return cls.getMethod(methodName, paramTypes);
		} catch (NoSuchMethodException e) {
			try {
				return cls.getDeclaredMethod(methodName, paramTypes);
			} catch (NoSuchMethodException e1) {
				return null;
			}
		}
	}

	/**
	 * 在类及其父类中查找声明的方法（任意可见性），没有时为 null。
	 */
	public static Method findMethodR(Class<?> cls, String methodName, Class<?>[] paramTypes) {
		// Unlike findMethod, visibility doesn't matter here and superclasses are walked, but
		// interfaces and their default methods are not.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(methodName, paramTypes);
			} catch (NoSuchMethodException e) {
				// 继续在父类中找
			}
		}
		return null;
	}

	/**
	 * 读取 cls 中（或其父类中）名为 fieldName 的字段在 obj 上的值；静态字段时 obj 可为 null。
	 */
	public static Object getFieldValue(Class<?> cls, String fieldName, Object obj) {
		// The lookup runs first so a missing field gets its own message rather than a generic
		// reflection error.
		Field field = findField(cls, fieldName);
		if (field == null) {
			throw new IllegalStateException("No field " + fieldName + " in " + cls.getName());
		}
		try {
			// setAccessible lets private and protected fields be read; a RuntimeException from it
			// or from field.get, for example for an obj of the wrong class, is rewrapped as well.
			field.setAccessible(true);
			return field.get(obj);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new IllegalStateException("Cannot read field " + fieldName + " of " + cls.getName(), e);
		}
	}

	/**
	 * 读取 obj 的字段 fieldName 的值（字段可声明在父类中）。
	 */
	public static Object getFieldValue(String fieldName, Object obj) {
		// obj must not be null here, since its runtime class is where the lookup starts.
		return getFieldValue(obj.getClass(), fieldName, obj);
	}

	/**
	 * 给 obj 的字段 fieldName（可声明在父类中）赋值，不经过 setter。
	 */
	public static void setValue(Object obj, String fieldName, Object value) {
		Field field = findField(obj.getClass(), fieldName);
		if (field == null) {
			throw new IllegalStateException("No field " + fieldName + " in " + obj.getClass().getName());
		}
		try {
			field.setAccessible(true);
			field.set(obj, value);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new IllegalStateException("Cannot set field " + fieldName + " of " + obj.getClass().getName(), e);
		}
	}

	/**
	 * 读取属性值：先用 getter（getXxx/isXxx），没有时读字段；都没有时为 null。
	 */
	static Object getPropertyValue(Object obj, String name) {
		if (obj == null || name == null || name.isEmpty()) {
			return null;
		}
		// Only the first letter is upper-cased, so "name" tries getName and then isName, and a
		// getter wins over a field of the same name.
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String getter : new String[] { "get" + suffix, "is" + suffix }) {
			Method method = findMethodR(obj.getClass(), getter, new Class<?>[0]);
			// Static no-argument methods are skipped so that a static getXxx isn't taken for the
			// instance property.
			if (method != null && !Modifier.isStatic(method.getModifiers())) {
				return invokeMethod(obj, method, new Object[0]);
			}
		}
		// Checking that the field exists keeps a missing property at null, because getFieldValue
		// would throw.
		Field field = findField(obj.getClass(), name);
		if (field == null) {
			return null;
		}
		return getFieldValue(obj.getClass(), name, obj);
	}

	/**
	 * 调用方法。
	 * @return 方法的返回值（void 方法为 null）
	 */
	public static Object invokeMethod(Object obj, Method method, Object[] args) {
		try {
			method.setAccessible(true);
			// For a static method obj may be null; invoke yields null for void methods.
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// The target's own exception is attached as the cause instead of the reflective
			// wrapper, so the stack trace points at the failing code.
			throw new IllegalStateException("Method " + method.getName() + " failed", e.getCause());
		} catch (IllegalAccessException | RuntimeException e) {
			throw new IllegalStateException("Cannot invoke " + method.getName(), e);
		}
	}

	/**
	 * 按名称调用 obj 上的方法：取第一个参数个数相同且参数类型可接受 args 的方法（含父类声明的）。
	 * @return 方法的返回值（void 方法为 null）
	 */
	public static Object invokeMethod(Object obj, String methodName, Object[] args) {
		Object[] values = args == null ? new Object[0] : args;
		// Subclass declarations are checked before superclass ones, so an override is found first.
		// Within one class the first accepted overload in getDeclaredMethods order is called.
		// Interface default methods are never considered.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), values)) {
					return invokeMethod(obj, method, values);
				}
			}
		}
		throw new IllegalStateException("No method " + methodName + " in " + obj.getClass().getName());
	}

	/**
	 * Match rule: the counts must be equal, and a null value fits any reference parameter but no
	 * primitive one. A primitive parameter accepts only its exact wrapper, e.g. an int parameter
	 * takes Integer 3 but not Long 3L or a Short, since no widening is done.
	 */
	private static boolean accepts(Class<?>[] types, Object[] values) {
		if (types.length != values.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
			if (values[i] == null ? types[i].isPrimitive() : !type.isInstance(values[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> boxed(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == double.class) return Double.class;
		if (primitive == float.class) return Float.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == char.class) return Character.class;
		if (primitive == byte.class) return Byte.class;
		if (primitive == short.class) return Short.class;
		return Void.class;
	}

	/**
	 * 用类加载器加载类，以给出的构造参数类型与参数创建实例。
	 */
	public static Object newInstance(ClassLoader loader, String className, Class<?>[] paramTypes, Object[] values) {
		try {
			// initialize is true, so the class's static initializers run before the constructor is
			// looked up.
			Class<?> cls = Class.forName(className, true, loader);
			// paramTypes must match a declared constructor exactly. values are not checked here; a
			// mismatch surfaces from newInstance as IllegalArgumentException and is rewrapped
			// below.
			Constructor<?> constructor = cls.getDeclaredConstructor(paramTypes);
			constructor.setAccessible(true);
			return constructor.newInstance(values);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Constructor of " + className + " failed", e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}

	/**
	 * 清除对象在 cls 中声明的全部引用字段（非静态、非基本类型），释放反向引用。
	 */
	public static void removeRef(Class<?> cls, Object obj) {
		if (obj == null) {
			return;
		}
		// Only fields declared by cls itself are touched, not inherited ones, so each level of a
		// hierarchy needs its own call.
		for (Field field : cls.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
				continue;
			}
			try {
				field.setAccessible(true);
				// Final fields are never reassigned; a Collection or Map they hold is emptied in
				// place, and any other final value is left as it is.
				if (Modifier.isFinal(modifiers)) {
					// final 集合字段只清空内容
					Object value = field.get(obj);
					if (value instanceof Collection) {
						((Collection<?>) value).clear();
					} else if (value instanceof Map) {
						((Map<?, ?>) value).clear();
					}
				} else {
					field.set(obj, null);
				}
			} catch (IllegalAccessException | RuntimeException e) {
				// 不能访问的字段保持原样
			}
		}
	}

	/**
	 * 扫描类加载器可见的包中的类（不含内部类）。
	 * @param recursive 是否包括子包
	 */
	public static List<Class<?>> getClasses(ClassLoader loader, String packageName, boolean recursive) {
		// Dots become slashes, so package "a.b" is scanned as resource path "a/b".
		String path = packageName.replace('.', '/');
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String resource : listResources(loader, path, ".class", recursive)) {
			// Strips the suffix and turns slashes back into dots, e.g. "a/b/C.class" becomes
			// "a.b.C".
			String className = resource.substring(0, resource.length() - ".class".length()).replace('/', '.');
			// Names containing '$' belong to nested, inner or anonymous classes, which are
			// skipped.
			if (className.contains("$")) {
				continue;
			}
			try {
				// initialize is false, so listing doesn't run static initializers; a class that
				// fails to load is printed and left out.
				classes.add(Class.forName(className, false, loader));
			} catch (ClassNotFoundException | LinkageError e) {
				e.printStackTrace();
			}
		}
		return classes;
	}

	/**
	 * 扫描类加载器可见的目录中扩展名为 ext 的资源文件。
	 * @return 文件名（不含目录）到文件的映射
	 */
	public static Map<String, File> getClassResource(ClassLoader loader, String dir, String ext, boolean recursive) {
		Map<String, File> result = new LinkedHashMap<String, File>();
		String path = trimSlashes(dir);
		for (String resource : listResources(loader, path, ext, recursive)) {
			URL url = loader.getResource(resource);
			File file = toFile(url);
			if (file != null) {
				// Entries are keyed by bare file name, so two resources with the same name in
				// different directories collapse into one entry. That entry holds the last file
				// found, at the position of the first.
				result.put(file.getName(), file);
			}
		}
		return result;
	}

	/**
	 * Turns backslashes into '/' and removes leading and trailing slashes, so "\conf\" becomes
	 * "conf", the form getResources expects.
	 */
	private static String trimSlashes(String path) {
		String result = path.replace('\\', '/');
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * 列出目录 path 下以 suffix 结尾的资源名（以 '/' 分隔的完整路径）。
	 */
	private static Set<String> listResources(ClassLoader loader, String path, String suffix, boolean recursive) {
		Set<String> names = new LinkedHashSet<String>();
		// When the bundle has a wiring, its answer is returned alone and the jar and directory
		// scan below is not used.
		if (loader instanceof BundleReference) {
			Bundle bundle = ((BundleReference) loader).getBundle();
			BundleWiring wiring = bundle == null ? null : bundle.adapt(BundleWiring.class);
			if (wiring != null) {
				int options = recursive ? BundleWiring.LISTRESOURCES_RECURSE : 0;
				Collection<String> found = wiring.listResources("/" + path, "*" + suffix, options);
				if (found != null) {
					names.addAll(found);
				}
				return names;
			}
		}
		try {
			// Every classpath root that contains the path contributes, so a package split across
			// jars and directories is merged, and the set drops duplicate names.
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				URLConnection connection = url.openConnection();
				if (connection instanceof JarURLConnection) {
					try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							String name = entries.nextElement().getName();
							// Non-recursive check: with path "a/b", the search for '/' starts at
							// index 4, so "a/b/D.class" is kept while "a/b/c/D.class" (with a '/'
							// at index 5) is dropped.
							if (name.startsWith(path + "/") && name.endsWith(suffix)
									&& (recursive || name.indexOf('/', path.length() + 1) < 0)) {
								names.add(name);
							}
						}
					}
				} else {
					// A URL that isn't a jar is treated as a directory when it can be turned into
					// a local file.
					File dir = toFile(url);
					if (dir != null) {
						collect(dir, path, suffix, recursive, names);
					}
				}
			}
		} catch (IOException e) {
			// An IO failure ends the scan, but the names gathered so far are still returned.
			e.printStackTrace();
		}
		return names;
	}

	private static void collect(File dir, String path, String suffix, boolean recursive, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					// The relative path grows with each directory, so names come out as
					// "a/b/c/D.class", the same form as jar entry names.
					collect(file, path + "/" + file.getName(), suffix, true, names);
				}
			} else if (file.getName().endsWith(suffix)) {
				names.add(path + "/" + file.getName());
			}
		}
	}

	private static File toFile(URL url) {
		if (url == null) {
			return null;
		}
		// Every failure, including a LinkageError when FileLocator can't be loaded, ends as null,
		// so callers only need the null check.
		try {
			// URLs that aren't file URLs, such as bundle URLs, go through FileLocator.toFileURL;
			// anything that still isn't a file URL gives null.
			URL fileUrl = "file".equals(url.getProtocol()) ? url : FileLocator.toFileURL(url);
			if (!"file".equals(fileUrl.getProtocol())) {
				return null;
			}
			try {
				return new File(fileUrl.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				// toURI fails on URLs with characters that aren't valid in a URI, such as
				// unescaped spaces, so the raw path is used instead.
				return new File(fileUrl.getPath());
			}
		} catch (IOException | RuntimeException | LinkageError e) {
			return null;
		}
	}
}
