/*
 * Splits a project tree into one XML file per SEPARATE_CLASS item that sits directly under a
 * PARENT_CLASS node, named FILE_PREFIX plus the item id. Save collects those items on the
 * separateItems stack and either starts WRITE_PARTITION writer threads or runs writers one after
 * another on the calling thread. Load pushes item-and-parent WrapperItem pairs onto wrapperItems
 * for READ_PARTITION reader threads. Readers and writers are built with this instance and take
 * entries through getWrapperItem and getSeparateItem, while the calling thread polls stack sizes
 * to report progress. Each worker has its own ErrorInfo, and errors are rethrown as IOException
 * once all threads have joined.
 */
package com.drametia.mole.persistent.project.persist;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.drametia.mole.persistent.project.persist.separate.ErrorInfo;
import com.drametia.mole.persistent.project.persist.separate.PersistConstant;
import com.drametia.mole.persistent.project.persist.separate.ReaderUseStack;
import com.drametia.mole.persistent.project.persist.separate.WrapperItem;
import com.drametia.mole.persistent.project.persist.separate.WriterUseStack;
import com.drametia.support.progress.IProgressTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 组件分布存储方式
 *
 */
public class SeparatePersist extends AbstractPersist {

	private final static Class<?> SEPARATE_CLASS = PersistConstant.SEPARATE_CLASS;
	private final static Class<?> PARENT_CLASS = PersistConstant.PARENT_CLASS;

	/**
	 * Thread counts for save and load; subclasses may change them, and each thread receives its
	 * own ErrorInfo.
	 */
	protected int WRITE_PARTITION = 2;
	protected int READ_PARTITION = 2;



	/**
	 * 组件分布存储文件
	 */
	public final static String FILE_PREFIX = PersistConstant.getPrefixByClassName(SEPARATE_CLASS);

	private final static String FILE_SUFFIX = ".xml";


	/**
	 * Filled on the calling thread before the reader threads start, then handed out through
	 * getWrapperItem, and cleared once the readers finish.
	 */
	private final Stack<WrapperItem> wrapperItems = new Stack<WrapperItem>();

	/**
	 * 组件分布存储项
	 */
	private final Stack<BaseItem> separateItems = new Stack<BaseItem>();

	/**
	 * 进度工具
	 */
	private IProgressTool separateProgress;

	/**
	 * simpleSaveProject sets this to false, so after a fallback or a non-threaded save, later
	 * saves on this instance stay on one thread.
	 */
	private boolean startSaveThread = true;
	/**
	 * 组件分布持久化
	 * @param folderDest 目标目录
	 * @param startThread 是保存是否采用线程方式保存。
	 */
	public SeparatePersist(File folderDest, boolean startThread) {
		super(folderDest);
		this.startSaveThread = startThread;
	}


	public boolean isStartThread() {
		return this.startSaveThread;
	}

	public void setStartThread(boolean startThread) {
		this.startSaveThread = startThread;
	}


	/**
	 * The lock turns the isEmpty check and the pop into one atomic step, so two workers cannot
	 * take the same entry; null tells the caller that no work is left.
	 */
	public WrapperItem getWrapperItem() {
		synchronized (wrapperItems) {
			if (!wrapperItems.isEmpty()) {
				return wrapperItems.pop();
			}
			return null;
		}
	}

	/**
	 * The cast requires every collected entry to be a CostItem.
	 */
	public CostItem getSeparateItem() {
		synchronized (separateItems) {
			if (!separateItems.isEmpty()) {
				return (CostItem) separateItems.pop();
			}
			return null;
		}
	}



	/**
	 * 加载数据
	 * @return 工程信息
	 * @throws IOException
	 */
	@Override
	public Project load(Project owner) throws IOException {
		loadSeparateItems(owner);
		return owner;
	}




	/**
	 * An empty tree, or one with no PARENT_CLASS nodes, returns before any thread is started; only
	 * direct children of each parent are queued, each paired with that parent.
	 */
	private void loadSeparateItems(BaseItem item) throws IOException {
		if ((item == null) || (item.subSize() == 0)) {
			return;
		}
		Class<?>[] types = new Class<?>[] { PARENT_CLASS };
		List<BaseItem> parentItems = item.getChildItemByClass(types, types);
		if ((parentItems == null) || (parentItems.size() == 0)) {
			return;
		}
		for (BaseItem bi : parentItems) {
			if (bi.subSize() < 1) {
				continue;
			}
			List<BaseItem> items = bi.getChildren();
			if ((items != null) && (items.size() >= 1)) {
				for (BaseItem baseItem : items) {
					if (SEPARATE_CLASS.isInstance(baseItem)) {
						WrapperItem wi = new WrapperItem(baseItem, bi);
						this.wrapperItems.push(wi);
					}
				}
			}
		}
		userTreadsStackToRead();
		// Clearing here keeps entries left after a failed read from being carried into the next
		// load.
		this.wrapperItems.clear();
	}


	protected ReaderUseStack createReaderUseStack() {
		return new ReaderUseStack(this, getXStream());
	}

	/**
	 * 采用线程堆栈方式
	 * @throws IOException
	 */
	protected void userTreadsStackToRead() throws IOException {
		// Starts READ_PARTITION readers, blocks in showReading, then joins every thread. An
		// interrupt while joining becomes an IOException. After the joins, only the first
		// ErrorInfo marked as an error is rethrown.
		List<ErrorInfo> infos = new ArrayList<ErrorInfo>();

		Thread[] threads = new Thread[READ_PARTITION];
		for (int i = 0; i < READ_PARTITION; i++) {
			ErrorInfo info = new ErrorInfo();
			infos.add(info);
			ReaderUseStack reader = createReaderUseStack();
			reader.setErrorInfo(info);
			Thread thread = new Thread(reader);
			threads[i] = thread;
			thread.start();
		}
		// Keeps the calling thread here, reporting progress, until the wrapperItems stack has been
		// emptied.
		showReading();
		for (int i = 0; i < READ_PARTITION; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				throw new IOException("工程读取失败");
			}
		}
		for (ErrorInfo info : infos) {
			if (info.isError()) {
				throw new IOException(info.getError());
			}
		}
	}



	/**
	 * 保存工程基本信息
	 * @param project 工程基本信息
	 * @throws IOException
	 */
	@Override
	public void save(Project project) throws IOException {
		saveSeparateItems(project);
	}

	/**
	 * Polls every 500 ms and reports how far the stack has shrunk since the last poll. For
	 * example, with 10 items and 7 left, it calls updateProgress(3) and size becomes 7. An
	 * interrupt ends the loop at once.
	 */
	private void showReading() {
		int size = wrapperItems.size();
		separateProgress = getProgressTool().createSubProgress("加载分部工程", 70);
		separateProgress.startProgress(size);
		while (size > 0) {
			int wiSize = wrapperItems.size();
			if (size > wiSize) {
				separateProgress.updateProgress(size - wiSize);
				size = wiSize;
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				size = 0;
			}
		}
	}

	private void showWriting() {
		int size = separateItems.size();
		separateProgress = getProgressTool().createSubProgress("保存分部工程", 60);
		separateProgress.startProgress(size);
		while (size > 0) {
			int wiSize = separateItems.size();
			if (size > wiSize) {
				separateProgress.updateProgress(size - wiSize);
				size = wiSize;
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				size = 0;
			}
		}
	}

	/**
	 * If the threaded write fails with an IOException, simpleSaveProject rebuilds the full stack
	 * from the tree, so items the threads already wrote are written again.
	 */
	private void saveSeparateItems(BaseItem item) throws IOException {
		if ((item == null) || (item.subSize() == 0)) {
			return;
		}
		buildSeparateItems(item);
		if (separateItems.isEmpty()) {
			return;
		}
		if (startSaveThread) {
			try {
				userTreadsStackToWrite();
			} catch (IOException e) {
				simpleSaveProject(item);
			}
		} else {
			simpleSaveProject(item);
		}
		// Clearing here leaves nothing on the stack for the next save.
		this.separateItems.clear();
	}


	/**
	 *
	 * <p>
	 * Description: 将父节点下的分部存储项添加到separateItems中进行保存
	 * </p>
	 *
	 * @param item 节点
	 */
	public void buildSeparateItems(BaseItem item) {
		// The stack is cleared only after at least one parent node is found, and is then refilled
		// in tree order.
		Class<?>[] types = new Class<?>[] { PARENT_CLASS };
		List<BaseItem> baseItems = item.getChildItemByClass(types, types);
		if ((baseItems == null) || (baseItems.size() == 0)) {
			return;
		}
		this.separateItems.clear();
		for (BaseItem bi : baseItems) {
			if (bi.subSize() < 1) {
				continue;
			}
			List<BaseItem> items = bi.getChildren();
			if ((items != null) && (items.size() >= 1)) {
				for (BaseItem baseItem : items) {
					if (SEPARATE_CLASS.isInstance(baseItem)) {
						this.separateItems.add(baseItem);
					}
				}
			}
		}
	}


	/*
	 * 获取堆栈存写使用器
	 * @return 堆栈存写使用器
	 */
	protected WriterUseStack createWriterUseStack() {
		return new WriterUseStack(this, getXStream());
	}

	/*
	 * 简单保存
	 * @param item 保存项目
	 * @throws IOException
	 */
	protected void simpleSaveProject(BaseItem item) throws IOException {
		// Rebuilding here lets the single-threaded pass start from the complete list, however far
		// any earlier threads got.
		buildSeparateItems(item);
		if (separateItems.isEmpty()) {
			return;
		}
		// Makes later saves on this instance skip threads.
		this.startSaveThread=false;
		ErrorInfo info = new ErrorInfo();
		int size = separateItems.size();
		// A sub-progress is created only if an earlier one exists, which happens after showWriting
		// has run; a save that never used threads reports no progress.
		if (separateProgress != null) {
			separateProgress = getProgressTool().createSubProgress("保存分部工程", 60);
			separateProgress.startProgress(size);
		}
		// Each writer runs on the calling thread, and the loop ends only once runs have popped
		// every entry. With 5 items, a run that leaves 3 reports updateProgress(2).
		while (!separateItems.isEmpty()) {
			WriterUseStack writer = createWriterUseStack();
			writer.setErrorInfo(info);
			writer.run();
			if (separateProgress != null) {
				if (size > 0) {
					int wiSize = separateItems.size();
					if (size > wiSize) {
						separateProgress.updateProgress(size - wiSize);
						size = wiSize;
					}
				}
			}
		}
		// One ErrorInfo is shared by every run and is checked only after the stack is empty.
		if (info.isError()) {
			throw new IOException(info.getError());
		}
	}

	/*
	 * 采用线程堆栈方式
	 * @throws IOException
	 */
	protected void userTreadsStackToWrite() throws IOException {
		// Starts WRITE_PARTITION writers. If creating or starting a thread throws an Error, the
		// message is stored in that worker's ErrorInfo and no further threads are started. It then
		// waits in showWriting, joins the threads, and rethrows the first recorded error.
		List<ErrorInfo> infos = new ArrayList<ErrorInfo>();

		Thread[] threads = new Thread[WRITE_PARTITION];
		for (int i = 0; i < WRITE_PARTITION; i++) {
			ErrorInfo info = new ErrorInfo();
			infos.add(info);
			WriterUseStack writer = createWriterUseStack();
			writer.setErrorInfo(info);

			Thread thread = null;
			try {
				thread = new Thread(writer);
				threads[i] = thread;
				thread.start();
			} catch (Error e) {
				info.markError(e.getLocalizedMessage());
				break;
			}
		}
		showWriting();
		for (int i = 0; i < WRITE_PARTITION; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				throw new IOException("工程读取失败");
			}
		}
		for (ErrorInfo info : infos) {
			if (info.isError()) {
				throw new IOException(info.getError());
			}
		}
	}

	/**
	 *
	 * <p>
	 * Description: 获取组件对应的分部存储文件
	 * </p>
	 *
	 * @param saveItem 节点项
	 * @return 表示保存Seperate的File对象
	 */
	public File getSaveSeperatePath(CostItem saveItem) {
		// The file name is FILE_PREFIX, then the item id, then ".xml"; for id 42 this is the
		// prefix followed by "42.xml".
		return new File(getFolderDest(), new StringBuilder(String.valueOf(FILE_PREFIX)).append(saveItem.getId()).append(".xml").toString());

	}




}
