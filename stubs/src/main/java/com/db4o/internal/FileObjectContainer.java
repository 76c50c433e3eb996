/*
 * Part of the stand-in for db4o (no registry here serves it): a store of objects kept in one
 * local file as an XStream XML list.
 */
package com.db4o.internal;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Predicate;
import com.db4o.query.Query;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileObjectContainer implements ObjectContainer {

	private final File file;

	private final XStream xstream;

	private final List<Object> objects;

	private RandomAccessFile lockHandle;

	private FileLock lock;

	private boolean dirty;

	private boolean closed;

	private FileObjectContainer(File file, XStream xstream, List<Object> objects) {
		this.file = file;
		this.xstream = xstream;
		this.objects = objects;
	}

	public static FileObjectContainer open(StoreConfiguration config, String fileName) {
		File file = new File(fileName);
		XStream xstream = new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		xstream.setClassLoader(config.getClassLoader());
		List<Object> objects = new ArrayList<Object>();
		if (file.isFile() && file.length() > 0) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				Object read = xstream.fromXML(in);
				if (!(read instanceof List)) {
					throw new IllegalStateException("not an object store file: " + fileName);
				}
				objects.addAll((List<?>) read);
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("cannot open object store file: " + fileName, e);
			}
		}
		FileObjectContainer container = new FileObjectContainer(file, xstream, objects);
		if (config.isLockFile()) {
			container.lockFile();
		}
		return container;
	}

	private void lockFile() {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			// The lock is taken on a sibling ".lock" file, deleted on close, whereas db4o locks
			// the database file itself.
			lockHandle = new RandomAccessFile(new File(file.getPath() + ".lock"), "rw");
			FileChannel channel = lockHandle.getChannel();
			lock = channel.tryLock();
			if (lock == null) {
				lockHandle.close();
				lockHandle = null;
				throw new IllegalStateException("object store file is locked: " + file);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot lock object store file: " + file, e);
		}
	}

	/**
	 * Use after close gives IllegalStateException here, where db4o throws DatabaseClosedException.
	 */
	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("object store is closed: " + file);
		}
	}

	List<Object> getObjects() {
		return objects;
	}

	@Override
	public Query query() {
		checkOpen();
		return new SodaQuery(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ObjectSet<T> query(Predicate<T> predicate) {
		checkOpen();
		Class<?> extent = predicate.extentType();
		ResultSet<T> result = new ResultSet<T>();
		for (Object obj : objects) {
			if (extent.isInstance(obj) && predicate.match((T) obj)) {
				result.add((T) obj);
			}
		}
		return result;
	}

	@Override
	public void store(Object obj) {
		checkOpen();
		for (Object stored : objects) {
			if (stored == obj) {
				dirty = true;
				return;
			}
		}
		objects.add(obj);
		dirty = true;
	}

	/**
	 * Commit rewrites the whole object list through a ".tmp" file that is then moved over the
	 * store, whereas db4o writes only changed objects. An unchanged store skips the write.
	 */
	@Override
	public void commit() {
		checkOpen();
		if (!dirty) {
			return;
		}
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			File tmp = new File(file.getPath() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				xstream.toXML(new ArrayList<Object>(objects), out);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			dirty = false;
		} catch (IOException e) {
			throw new IllegalStateException("cannot write object store file: " + file, e);
		}
	}

	@Override
	public boolean close() {
		if (closed) {
			return false;
		}
		try {
			commit();
		} finally {
			closed = true;
			try {
				if (lock != null) {
					lock.release();
				}
				if (lockHandle != null) {
					lockHandle.close();
					new File(file.getPath() + ".lock").delete();
				}
			} catch (IOException e) {
				// the lock goes with the handle
			}
		}
		return true;
	}

	/**
	 * A query result.
	 */
	static class ResultSet<T> extends ArrayList<T> implements ObjectSet<T> {
		private static final long serialVersionUID = 1L;
	}
}
