/*
 * SashForm that paints a collapse button on each sash and toggles the adjacent panes by rewriting
 * the weights. Sashes exist only after layout, so every resize schedules hookSashes, which creates
 * buttons on demand and tags each sash so that its listeners are added once. sashButtons and
 * savedWeights are parallel lists indexed by sash number; a collapse stores the old weights at
 * that index, and a resume restores them.
 */
package com.drametia.basic.ui.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;

import com.drametia.basic.ui.widget.simplesashform.SimpleSashButton;

/**
 * 分隔条上带折叠按钮的 SashForm.
 * <p>
 * 风格中的 SWT.LEFT/SWT.UP 表示按钮折叠分隔条前面的部分, SWT.RIGHT/SWT.DOWN 表示折叠后面的部分(默认折叠前面).
 * 点击按钮或双击分隔条在折叠与恢复之间切换; 恢复时还原折叠前的比例.
 */
public class HSimpleSashForm extends SashForm {

	/** 带按钮的分隔条宽度 */
	private static final int BUTTON_SASH_WIDTH = 7;

	private final int direction;

	private final List<SimpleSashButton> sashButtons = new ArrayList<SimpleSashButton>();

	/** 折叠前各部分的比例, 按分隔条序号记录 */
	private final List<int[]> savedWeights = new ArrayList<int[]>();

	public HSimpleSashForm(Composite parent, int style) {
		// The direction bits are kept out of the style passed to SashForm and held in direction
		// instead. RIGHT wins over DOWN, then UP, with LEFT as the default.
		super(parent, style & ~(SWT.LEFT | SWT.RIGHT | SWT.UP | SWT.DOWN));
		if ((style & SWT.RIGHT) != 0) {
			direction = SWT.RIGHT;
		} else if ((style & SWT.DOWN) != 0) {
			direction = SWT.DOWN;
		} else if ((style & SWT.UP) != 0) {
			direction = SWT.UP;
		} else {
			direction = SWT.LEFT;
		}
		setSashWidth(BUTTON_SASH_WIDTH);
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// 分隔条在布局时才创建, 布局完成后再挂上按钮
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						// The runnable can run after the form has been disposed, hence the check.
						if (!isDisposed()) {
							hookSashes();
						}
					}
				});
			}
		});
	}

	/**
	 * 各分隔条上的折叠按钮, 第 i 个按钮在第 i 和第 i+1 个部分之间.
	 */
	public SimpleSashButton[] getSashButtons() {
		// There is one button per gap between non-sash children. Buttons created earlier are kept
		// when panes are removed, and only the first count are returned.
		int count = Math.max(getParts().length - 1, 0);
		while (sashButtons.size() < count) {
			sashButtons.add(new SimpleSashButton(sashButtons.size(), direction));
			savedWeights.add(null);
		}
		hookSashes();
		return sashButtons.subList(0, count).toArray(new SimpleSashButton[count]);
	}

	/**
	 * 折叠按钮一侧的部分: 它的比例并给相邻部分, 折叠前的比例留待恢复.
	 */
	public void doCollapsePart(SimpleSashButton button) {
		int[] weights = getWeights();
		int index = button.getIndex();
		if (index + 1 >= weights.length) {
			return;
		}
		savedWeights.set(index, weights.clone());
		int collapse = button.isCollapseBefore() ? index : index + 1;
		int keep = button.isCollapseBefore() ? index + 1 : index;
		// The collapsed pane's weight moves to its neighbour. For example, weights {30, 70} with a
		// collapse-before button at index 0 become {0, 100}, and {30, 70} is saved for resume.
		weights[keep] += weights[collapse];
		weights[collapse] = 0;
		setWeights(weights);
		layout(true);
	}

	/**
	 * 恢复按钮一侧被折叠的部分, 还原折叠前的比例.
	 */
	public void doRusume(SimpleSashButton button) {
		int index = button.getIndex();
		int[] saved = index < savedWeights.size() ? savedWeights.get(index) : null;
		int[] weights = getWeights();
		// For example, three panes with nothing saved resume as {1, 1, 1}.
		if (saved == null || saved.length != weights.length) {
			// 没有记录(或部分数量变了)时各部分均分
			saved = new int[weights.length];
			Arrays.fill(saved, 1);
		}
		setWeights(saved);
		// Saved weights are used once, so a second resume without a new collapse gets equal
		// weights.
		savedWeights.set(index, null);
		layout(true);
	}

	/**
	 * 折叠第一个按钮控制的部分(已折叠时不动).
	 */
	public void hideProjectTree() {
		SimpleSashButton[] buttons = getSashButtons();
		if (buttons.length > 0 && !buttons[0].isCollapsed()) {
			// The weights change first and doSashButtonClick follows, in the same order that
			// toggle uses.
			doCollapsePart(buttons[0]);
			buttons[0].doSashButtonClick();
		}
	}

	/**
	 * 恢复第一个按钮控制的部分(未折叠时不动).
	 */
	public void resumeProjectTree() {
		SimpleSashButton[] buttons = getSashButtons();
		if (buttons.length > 0 && buttons[0].isCollapsed()) {
			doRusume(buttons[0]);
			buttons[0].doSashButtonClick();
		}
	}

	/**
	 * 切换按钮的折叠状态, 供用户点击时调用.
	 */
	private void toggle(SimpleSashButton button) {
		// The action is chosen from isCollapsed before doSashButtonClick is called.
		if (button.isCollapsed()) {
			doRusume(button);
		} else {
			doCollapsePart(button);
		}
		button.doSashButtonClick();
	}

	private Control[] getParts() {
		List<Control> parts = new ArrayList<Control>();
		for (Control child : getChildren()) {
			if (!(child instanceof Sash)) {
				parts.add(child);
			}
		}
		return parts.toArray(new Control[parts.size()]);
	}

	private List<Sash> getSashes() {
		List<Sash> sashes = new ArrayList<Sash>();
		for (Control child : getChildren()) {
			if (child instanceof Sash) {
				sashes.add((Sash) child);
			}
		}
		return sashes;
	}

	/**
	 * 给还没有挂按钮的分隔条挂上绘制和点击监听.
	 */
	private void hookSashes() {
		List<Sash> sashes = getSashes();
		int count = Math.max(getParts().length - 1, 0);
		while (sashButtons.size() < count) {
			sashButtons.add(new SimpleSashButton(sashButtons.size(), direction));
			savedWeights.add(null);
		}
		for (int i = 0; i < sashes.size() && i < count; i++) {
			Sash sash = sashes.get(i);
			// The data key marks a sash that already has listeners, so repeated resize runs add no
			// duplicates.
			if (sash.getData(SimpleSashButton.class.getName()) != null) {
				continue;
			}
			final SimpleSashButton button = sashButtons.get(i);
			sash.setData(SimpleSashButton.class.getName(), button);
			button.setSash(sash);
			sash.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					button.paint(e.gc);
				}
			});
			sash.addMouseListener(new MouseAdapter() {
				private int downX;
				private int downY;

				@Override
				public void mouseDown(MouseEvent e) {
					downX = e.x;
					downY = e.y;
				}

				// A click toggles only with the left button, inside the button bounds, and with
				// less than 3 pixels of movement in each axis between press and release, so
				// dragging the sash never toggles.
				@Override
				public void mouseUp(MouseEvent e) {
					// 在按钮上按下并松开(没有拖动)时切换
					if (e.button == 1 && Math.abs(e.x - downX) < 3 && Math.abs(e.y - downY) < 3
							&& button.getButtonBounds().contains(e.x, e.y)) {
						toggle(button);
					}
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Double-clicks on the button itself are skipped, because its single clicks
					// already toggle through mouseUp.
					if (!button.getButtonBounds().contains(e.x, e.y)) {
						toggle(button);
					}
				}
			});
			sash.redraw();
		}
	}
}
