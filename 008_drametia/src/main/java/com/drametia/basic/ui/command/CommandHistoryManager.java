/*
 * Keeps one undo/redo history per key, with keys compared by reference, and runs commands through
 * it. execute backs up the UI through the key's registered fetcher, runs the command, and on
 * success pushes it onto the undo stack and clears the redo stack. undo and redo move entries
 * between the two stacks through run, which opens a progress dialog when any IProgressCommand is
 * involved. The history's listeners are told of every execute, undo, redo and clear, whatever the
 * result. Calls without a key look up the active project on each call, so switching projects
 * switches histories.
 */
package com.drametia.basic.ui.command;

import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIBackupFetcher;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.support.progress.IProgressTool;

/**
 * 命令历史管理：执行命令并记入撤销/重做历史。
 * <p>
 * 每个键（一般是工程）有自己的历史；不带键的操作作用于当前激活工程的历史。执行成功的命令压入撤销栈并清空重做栈；撤销把命令移入重做栈，
 * 重做再把它移回撤销栈。执行前若该键注册了界面备份（{@link IUIBackupFetcher}），先备份界面，
 * 撤销后恢复到执行前的界面，重做后按重做前的界面刷新。耗时命令（{@link IProgressCommand}，含宏命令中的）的撤销、重做在进度对话框中进行。
 * 每次执行、撤销、重做之后通知该键的监听者（{@link ICommandListener}）。
 */
public class CommandHistoryManager {

	/** 每个历史最多保留的撤销步数 */
	private static final int MAX_UNDO = 100;

	/** 没有指定键时使用的历史 */
	private static final Object DEFAULT_KEY = new Object();

	private static final CommandHistoryManager INSTANCE = new CommandHistoryManager();

	/** 各键的历史（按引用区分键） */
	private final Map<Object, CommandHistory> histories = new IdentityHashMap<Object, CommandHistory>();

	private CommandHistoryManager() {
	}

	public static CommandHistoryManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 在当前历史中执行命令
	 * 
	 * @param command 命令
	 * @return 执行结果
	 */
	public Result execute(ICommand command) {
		// The key is resolved at call time, so the command is recorded in whichever project is
		// active at that moment.
		return execute(activeKey(), command);
	}

	/**
	 * 在指定键的历史中执行命令，成功时记入该历史
	 * 
	 * @param key     历史的键（工程）
	 * @param command 命令
	 * @return 执行结果
	 */
	public Result execute(Object key, ICommand command) {
		// The history is created on demand, so the first command of a key gets an empty history.
		CommandHistory history = getHistory(key, true);
		// The backup is taken before the command changes data, so that undo can bring the UI back
		// to this point; it is null when no fetcher or handler is registered.
		IUIMemento memento = backupUI(history);
		// A command that returns null counts as successful.
		Result result = normalize(command.execute());
		// A failed command is not recorded and leaves the redo stack untouched, but listeners are
		// still notified below.
		if (result.success()) {
			history.push(new Entry(command, memento));
		}
		history.notifyExecute(command, result);
		return result;
	}

	/**
	 * 把若干命令作为一个宏命令在当前历史中执行（没有命令时什么也不做）
	 * 
	 * @param description 描述
	 * @param commands    命令
	 * @return 执行结果
	 */
	public Result executeAsMacro(String description, UndoableCommand... commands) {
		// addCommands drops null entries, so an array holding only nulls also counts as empty and
		// returns ok without touching history or listeners.
		MacroCommand macro = new MacroCommand(description);
		macro.addCommands(commands);
		if (macro.size() == 0) {
			// 没有命令：不记入历史
			return Result.ok();
		}
		return execute(macro);
	}

	/**
	 * 把若干命令作为一个宏命令在当前历史中执行（没有命令时什么也不做）
	 * 
	 * @param description 描述
	 * @param commands    命令
	 * @return 执行结果
	 */
	public Result executeAsMacro(String description, List<? extends UndoableCommand> commands) {
		// Same as the array variant: null entries are dropped, and an empty result never reaches
		// the history.
		MacroCommand macro = new MacroCommand(description);
		macro.addCommands(commands);
		if (macro.size() == 0) {
			// 没有命令：不记入历史
			return Result.ok();
		}
		return execute(macro);
	}

	/**
	 * 撤销当前历史中最近执行的命令
	 * 
	 * @return 撤销结果；没有可撤销的命令时为失败
	 */
	public Result undo() {
		// create is false, so asking to undo never creates an empty history.
		CommandHistory history = getHistory(activeKey(), false);
		if (history == null || history.undoStack.isEmpty()) {
			return Result.fail("没有可撤销的操作");
		}
		// The entry is taken off before running so that a failure can put it back at the same top
		// position.
		Entry entry = history.undoStack.removeLast();
		Result result = run(entry.command, false);
		if (result.success()) {
			history.redoStack.addLast(entry);
			// This restores the UI saved before the command's first execution, or before its
			// latest successful redo.
			restoreUI(entry.memento);
		} else {
			history.undoStack.addLast(entry);
		}
		history.notifyUndo(entry.command, result);
		return result;
	}

	/**
	 * 重做当前历史中最近撤销的命令
	 * 
	 * @return 重做结果；没有可重做的命令时为失败
	 */
	public Result redo() {
		CommandHistory history = getHistory(activeKey(), false);
		if (history == null || history.redoStack.isEmpty()) {
			return Result.fail("没有可重做的操作");
		}
		// The entry is removed before running for the same reason as in undo: a failed redo puts
		// it back on top of the redo stack.
		Entry entry = history.redoStack.removeLast();
		// The UI is backed up before redo changes the data.
		IUIMemento memento = backupUI(history);
		Result result = run(entry.command, true);
		if (result.success()) {
			// The memento is replaced only when a backup exists now; otherwise the older one is
			// kept. In both cases the next undo restores a saved UI state.
			if (memento != null) {
				entry.memento = memento;
			}
			history.undoStack.addLast(entry);
			// 界面按重做后的数据刷新（回到重做前的选择）
			restoreUI(memento);
		} else {
			history.redoStack.addLast(entry);
		}
		history.notifyRedo(entry.command, result);
		return result;
	}

	/**
	 * @return 当前历史是否有可撤销的命令
	 */
	public boolean hasUndo() {
		CommandHistory history = getHistory(activeKey(), false);
		return history != null && !history.undoStack.isEmpty();
	}

	/**
	 * @return 当前历史是否有可重做的命令
	 */
	public boolean hasRedo() {
		CommandHistory history = getHistory(activeKey(), false);
		return history != null && !history.redoStack.isEmpty();
	}

	/**
	 * @return 将被撤销的命令的描述，没有时为空串
	 */
	public String getUndoDescription() {
		CommandHistory history = getHistory(activeKey(), false);
		if (history == null || history.undoStack.isEmpty()) {
			return "";
		}
		// Only the top entry's description is shown, after the undo label; a null description
		// leaves just the label.
		return "撤销 " + nonNull(history.undoStack.getLast().command.getDescription());
	}

	/**
	 * @return 将被重做的命令的描述，没有时为空串
	 */
	public String getRedoDescription() {
		CommandHistory history = getHistory(activeKey(), false);
		if (history == null || history.redoStack.isEmpty()) {
			return "";
		}
		return "重做 " + nonNull(history.redoStack.getLast().command.getDescription());
	}

	/**
	 * @param key 历史的键
	 * @return 该键是否有可撤销或可重做的命令
	 */
	public boolean isProjectHasHistory(Object key) {
		CommandHistory history = getHistory(key, false);
		// A history that exists but has both stacks empty gives false.
		return history != null && (!history.undoStack.isEmpty() || !history.redoStack.isEmpty());
	}

	/**
	 * 清空该键的撤销/重做历史（监听者与界面备份的注册保留），并通知监听者
	 * 
	 * @param key 历史的键
	 */
	public void disposeHistory(Object key) {
		CommandHistory history = getHistory(key, false);
		if (history == null) {
			return;
		}
		// Only the stacks are cleared; the listeners and the backup fetcher stay registered.
		history.undoStack.clear();
		history.redoStack.clear();
		history.notifyClear();
	}

	/**
	 * 在当前历史上注册监听者
	 * 
	 * @param listener 监听者
	 */
	public void addListener(ICommandListener listener) {
		// The listener is registered on the active key's history, which is DEFAULT_KEY when no
		// project is active, and the history is created if needed. A listener that is already
		// present is not added twice.
		CommandHistory history = getHistory(activeKey(), true);
		if (!history.listeners.contains(listener)) {
			history.listeners.add(listener);
		}
	}

	/**
	 * 从该键的历史上移除监听者
	 * 
	 * @param key      历史的键
	 * @param listener 监听者
	 */
	public void removeListener(Object key, ICommandListener listener) {
		CommandHistory history = getHistory(key, false);
		if (history != null) {
			history.listeners.remove(listener);
		}
		// addListener used the active key, which may have been DEFAULT_KEY, so removal also checks
		// the default history whenever a different key is given.
		if (key != DEFAULT_KEY) {
			// 注册时当前历史可能尚未对应到该键
			CommandHistory def = getHistory(DEFAULT_KEY, false);
			if (def != null) {
				def.listeners.remove(listener);
			}
		}
	}

	/**
	 * 为该键注册界面备份：每次执行命令前由它备份界面，撤销后恢复
	 * 
	 * @param key     历史的键
	 * @param fetcher 给出负责备份的控件
	 */
	public void registerBackupFetcher(Object key, IUIBackupFetcher fetcher) {
		// This replaces any earlier fetcher, so each key has at most one.
		getHistory(key, true).backupFetcher = fetcher;
	}

	/**
	 * 当前历史的键：当前激活的工程；没有时为默认键。
	 */
	private Object activeKey() {
		Object key = ProjectHelperManager.getInstance().getActiveProject();
		// Histories are keyed by the project object itself.
		return key != null ? key : DEFAULT_KEY;
	}

	/**
	 * Synchronized on the manager so that lookup and insert happen as one step. A null key maps to
	 * DEFAULT_KEY; with create false, an unknown key gives null.
	 */
	private synchronized CommandHistory getHistory(Object key, boolean create) {
		Object k = key == null ? DEFAULT_KEY : key;
		CommandHistory history = histories.get(k);
		if (history == null && create) {
			history = new CommandHistory();
			histories.put(k, history);
		}
		return history;
	}

	private static Result normalize(Result result) {
		return result == null ? Result.ok() : result;
	}

	private static String nonNull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 重做即再次执行
	 */
	private static Result redo(ICommand command) {
		// ICommand has no redo method, so redo calls execute again on the state that undo left
		// behind.
		return command.execute();
	}

	/**
	 * 在界面线程中备份界面；没有注册界面备份时为 null
	 */
	private static IUIMemento backupUI(CommandHistory history) {
		// The fetcher is asked on every backup, so the handler it returns can change from page to
		// page.
		final IUIBackupFetcher fetcher = history.backupFetcher;
		if (fetcher == null) {
			return null;
		}
		// The one-element array lets the runnable pass its result out.
		final IUIMemento[] memento = new IUIMemento[1];
		syncExec(new Runnable() {
			@Override
			public void run() {
				IUIBackup handler = fetcher.getBackupHandler();
				if (handler != null) {
					memento[0] = handler.backup();
				}
			}
		});
		return memento[0];
	}

	private static void restoreUI(final IUIMemento memento) {
		if (memento == null) {
			return;
		}
		syncExec(new Runnable() {
			@Override
			public void run() {
				memento.restore();
			}
		});
	}

	private static void syncExec(Runnable runnable) {
		// On the UI thread the runnable runs inline. From any other thread, the caller waits until
		// the default display has run it.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().syncExec(runnable);
		}
	}

	/**
	 * 撤销或重做命令。命令本身或宏命令中的子命令报告进度（{@link IProgressCommand}）时，在进度对话框中进行，
	 * 并把新的进度工具交给这些命令（首次执行时的进度工具已随其对话框结束）。
	 */
	private static Result run(final ICommand command, final boolean redo) {
		final List<IProgressCommand> progressCommands = new ArrayList<IProgressCommand>();
		// When nothing reports progress, undo or redo runs directly on the calling thread, with no
		// dialog.
		collectProgressCommands(command, progressCommands);
		if (progressCommands.isEmpty()) {
			return normalize(redo ? redo(command) : command.undo());
		}
		String name;
		int work;
		// A top-level progress command supplies its own name and total. Otherwise the description
		// is used and the total is the sum of the collected counts, with negative counts taken as
		// zero; for example, undo counts of 30 and -1 give 30.
		if (command instanceof IProgressCommand) {
			IProgressCommand pc = (IProgressCommand) command;
			name = redo ? pc.getRedoTaskName() : pc.getUndoTaskName();
			work = redo ? pc.getRedoWorkCount() : pc.getUndoWorkCount();
		} else {
			name = command.getDescription();
			work = 0;
			for (IProgressCommand pc : progressCommands) {
				work += Math.max(0, redo ? pc.getRedoWorkCount() : pc.getUndoWorkCount());
			}
		}
		final String taskName = nonNull(name);
		final int workCount = work;
		final Result[] result = new Result[1];
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				// A total of zero or less starts the monitor in indeterminate mode.
				monitor.beginTask(taskName, workCount > 0 ? workCount : IProgressMonitor.UNKNOWN);
				IProgressTool tool = new MonitorProgressTool(monitor);
				// Every collected command gets the same new tool, which replaces the one used at
				// first execution.
				for (IProgressCommand pc : progressCommands) {
					pc.setProgressTool(tool);
				}
				try {
					result[0] = normalize(redo ? redo(command) : command.undo());
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Off the UI thread no dialog is shown, and progress goes to a NullProgressMonitor.
			if (Display.getCurrent() == null) {
				// 不在界面线程（例如已在另一进度任务中）：直接执行
				runnable.run(new NullProgressMonitor());
			} else {
				// The dialog is parented on the active shell of the current display.
				Shell shell = Display.getCurrent().getActiveShell();
				new ProgressDialog(shell, taskName).run(true, false, runnable);
			}
		} catch (InvocationTargetException e) {
			// Unchecked exceptions and errors are rethrown unwrapped; only a checked cause becomes
			// a failed Result carrying its message.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			return Result.fail(cause.getMessage());
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that callers can still see it.
			Thread.currentThread().interrupt();
			return Result.fail(e.getMessage());
		}
		// A null here means the runnable stored no result; the task name then becomes the failure
		// message.
		return result[0] == null ? Result.fail(taskName) : result[0];
	}

	/**
	 * 命令本身或宏命令中（逐层）报告进度的命令
	 */
	private static void collectProgressCommands(ICommand command, List<IProgressCommand> result) {
		if (command instanceof IProgressCommand) {
			result.add((IProgressCommand) command);
			// A ProgressMacroCommand passes its tool to its children itself, so the search stops
			// there. A plain MacroCommand is searched at every depth, because nothing forwards the
			// tool for it.
			if (command instanceof ProgressMacroCommand) {
				// 宏命令设置进度工具时已转给子命令
				return;
			}
		}
		if (command instanceof MacroCommand) {
			for (UndoableCommand child : ((MacroCommand) command).commands) {
				collectProgressCommands(child, result);
			}
		}
	}

	/** 历史中的一步：命令及执行前的界面备份 */
	private static class Entry {
		final ICommand command;
		/**
		 * Not final, because a successful redo replaces it.
		 */
		IUIMemento memento;

		Entry(ICommand command, IUIMemento memento) {
			this.command = command;
			this.memento = memento;
		}
	}

	/** 一个键的历史 */
	private static class CommandHistory {
		/**
		 * The last element is the top of each stack.
		 */
		final LinkedList<Entry> undoStack = new LinkedList<Entry>();
		final LinkedList<Entry> redoStack = new LinkedList<Entry>();
		final List<ICommandListener> listeners = new ArrayList<ICommandListener>();
		IUIBackupFetcher backupFetcher;

		void push(Entry entry) {
			undoStack.addLast(entry);
			// The oldest entries are dropped so that at most MAX_UNDO (100) remain; the 101st push
			// discards the first entry.
			while (undoStack.size() > MAX_UNDO) {
				undoStack.removeFirst();
			}
			// A new execution makes every redo entry invalid.
			redoStack.clear();
		}

		private List<ICommandListener> snapshot() {
			// Listeners are notified over a copy, so one of them can add or remove listeners
			// during a notification without disturbing the loop.
			return new ArrayList<ICommandListener>(listeners);
		}

		void notifyExecute(ICommand command, Result result) {
			for (ICommandListener l : snapshot()) {
				l.notifyExecute(command, result);
			}
		}

		void notifyUndo(ICommand command, Result result) {
			for (ICommandListener l : snapshot()) {
				l.notifyUndo(command, result);
			}
		}

		void notifyRedo(ICommand command, Result result) {
			for (ICommandListener l : snapshot()) {
				l.notifyRedo(command, result);
			}
		}

		void notifyClear() {
			for (ICommandListener l : snapshot()) {
				l.notifyClear();
			}
		}
	}

	/**
	 * 把进度报告转给 {@link IProgressMonitor}。子进度的全部工作折合为父进度中分给它的工作量。
	 */
	private static class MonitorProgressTool implements IProgressTool {
		private final IProgressMonitor monitor;

		/** 分给本进度的工作量（以 monitor 的单位计），顶层为负 */
		private final double share;

		/** 本进度的一个单位折合 monitor 的单位数 */
		private double unit = 1;

		/** 已报告的工作量（以 monitor 的单位计） */
		private double reported;

		MonitorProgressTool(IProgressMonitor monitor) {
			this(monitor, -1);
		}

		private MonitorProgressTool(IProgressMonitor monitor, double share) {
			this.monitor = monitor;
			this.share = share;
		}

		@Override
		public void startProgress(int progressLength) {
			// Only a sub-progress rescales: its share divided by its length gives the value of one
			// of its units.
			if (share >= 0 && progressLength > 0) {
				unit = share / progressLength;
			}
		}

		@Override
		public void startSubTask(String taskName) {
			monitor.subTask(taskName == null ? "" : taskName);
		}

		@Override
		public void updateProgress(int workFinished) {
			// workFinished is an increment. For example, a top-level tool creates a sub with
			// workLoad 4, so the sub's share is 4; startProgress(8) sets unit to 0.5;
			// updateProgress(3) reports 1.5; and all later calls together never pass 4.
			double work = workFinished * unit;
			if (share >= 0) {
				work = Math.min(work, share - reported);
			}
			if (work > 0) {
				reported += work;
				monitor.internalWorked(work);
			}
		}

		@Override
		public void clearProgress() {
			// This tops up whatever remains of the share, so a sub that ends early still fills its
			// slice. At top level the share is negative and nothing is reported.
			if (share > reported) {
				monitor.internalWorked(share - reported);
				reported = share;
			}
		}

		@Override
		public IProgressTool createSubProgress(String taskName, int workLoad) {
			startSubTask(taskName);
			// The child's share is workLoad in this tool's units, converted to monitor units, so
			// the scale factors of nested levels multiply.
			return new MonitorProgressTool(monitor, workLoad * unit);
		}
	}
}
