/*
 * Uses a subclass of ZJProjectTreeComposite that records what each selection change hands on,
 * instead of passing it to a listing grid, and checks setFirstSelection with and without a tree
 * input.
 */
package com.drametia.atom.shell.speclisting.zj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.yjba17v2_0.SimpleProjectTreeComposite;

/**
 * 批量组价的工程树：选定工程后选中首行（工程本身），选中的数据交给清单列表；没有工程时不选中、不通知。
 */
public class ZJProjectTreeSelectionTest {

	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void firstSelectionHandsTheProjectToTheListingGrid() {
		CalcTestEnv.init();
		List<Object> handed = new ArrayList<Object>();
		// 与 BatchZJDialog 一样：选中变化时取选中的数据
		SimpleProjectTreeComposite tree = new ZJProjectTreeComposite(shell) {
			@Override
			protected void doSelectionChange(SelectionChangedEvent event) {
				handed.add(getSelectionData(event.getSelection()));
			}
		};
		// With no input there is no first row, so nothing is selected and no change is reported.
		tree.setTreeInput(null);
		tree.setFirstSelection();
		assertEquals(0, handed.size());
		assertNull(tree.getFirstSelectGridItem());

		Project project = new Project();
		tree.setTreeInput(project);
		// With a project as input the first row is the project itself; selecting it reports
		// exactly one change.
		tree.setFirstSelection();
		assertEquals(1, handed.size());
		assertSame(project, handed.get(0));
		assertSame(project, tree.getFirstSelectGridItem().getData());
	}
}
