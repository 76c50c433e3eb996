/*
 * Puts file rows into a SelFileListComposite on a fresh shell and calls copyFile with a temporary
 * target folder, checking both the success flag and what lands on disk. Rows are copied in list
 * order, and a missing source ends the copy with false before later rows are reached.
 */
package com.drametia.atom.shell.yjba.selectfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 备案附件列表：列出的文件拷贝到目标文件夹；有一个源文件不在时停止并报失败。
 */
public class SelFileListCompositeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	private SelFileListComposite composite;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
		// The two arrays give the file dialog's extension filter and its display name.
		composite = new SelFileListComposite(shell, new String[] { "*.pdf" }, new String[] { "PDF" });
	}

	/**
	 * Disposing the shell also disposes the composite built on it.
	 */
	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * The row's name is the file name and its url the full source path; the copy lands under that
	 * name in the target folder.
	 */
	private FileGrid row(File file) {
		FileGrid fileGrid = new FileGrid();
		fileGrid.setName(file.getName());
		fileGrid.setUrl(file.getPath());
		return fileGrid;
	}

	@Test
	public void listedFilesAreCopiedToTheFolder() throws Exception {
		assertTrue(composite.isEmptyFileList());
		// An empty list copies nothing and still reports success.
		assertTrue(composite.copyFile(tmp.getRoot().getPath()));
		File src = tmp.newFile("说明.pdf");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		composite.add2Grid(row(src));
		File dir = tmp.newFolder("bzsm");
		assertTrue(composite.copyFile(dir.getPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "说明.pdf").toPath()));
	}

	@Test
	public void missingSourceStopsTheCopy() throws Exception {
		// This row points at a file never created and comes first, so the copy stops there and the
		// later, existing file is never written.
		composite.add2Grid(row(new File(tmp.getRoot(), "gone.pdf")));
		composite.add2Grid(row(tmp.newFile("later.pdf")));
		File dir = tmp.newFolder("price");
		assertFalse(composite.copyFile(dir.getPath()));
		assertFalse(new File(dir, "later.pdf").exists());
	}
}
