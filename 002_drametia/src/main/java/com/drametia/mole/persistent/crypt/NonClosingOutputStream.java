/*
 * Lets a cipher stream be closed to flush its last block while leaving the underlying file stream
 * open for its owner to close.
 */
package com.drametia.mole.persistent.crypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 关闭时只刷新、不关闭下层流，用于在同一文件流上先写文件头、再写加密内容
 */
class NonClosingOutputStream extends FilterOutputStream {

	NonClosingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// FilterOutputStream's default block write sends one byte at a time; this override
		// forwards the whole block.
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
