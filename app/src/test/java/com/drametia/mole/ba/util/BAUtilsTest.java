package com.drametia.mole.ba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 备案文件解密：文件不存在、格式不对、解密失败各返回自己的错误码，不留目标文件。
 */
public class BAUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	@Test
	public void badSourcesGiveTheirErrorCodes() throws Exception {
		File target = new File(tmp.getRoot(), "out/project.xml");
		assertEquals(-1, BAUtils.decryptBAFile(new File(tmp.getRoot(), "none.ba"), target));
		assertEquals(-2, BAUtils.decryptBAFile(file("short.ba", "ZJBA"), target));
		assertEquals(-2, BAUtils.decryptBAFile(file("other.ba", "PK\u0003\u0004rest"), target));
		assertFalse(target.exists());
	}

	@Test
	public void damagedContentFailsToDecrypt() throws Exception {
		File target = new File(tmp.getRoot(), "out/project.xml");
		assertEquals(-4, BAUtils.decryptBAFile(file("damaged.ba", "ZJBA0123456789"), target));
	}
}
