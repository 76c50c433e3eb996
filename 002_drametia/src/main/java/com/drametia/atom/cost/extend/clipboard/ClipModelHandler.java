/*
 * Transferable that puts a ClipModel on the clipboard as a JVM-local object reference. The flavor
 * is built once when the class loads; getTransferData checks the requested flavor against it and
 * then returns the same model reference that was passed in.
 */
package com.drametia.atom.cost.extend.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 剪贴模型的传输对象：以本进程对象引用的形式把 {@link ClipModel} 放入剪贴板
 */
public class ClipModelHandler implements Transferable {

	/** 剪贴模型的数据格式 */
	public static final String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ClipModel.class.getName();

	/** 剪贴模型的数据格式 */
	private static final DataFlavor FLAVOR = createFlavor();

	/** 剪贴模型，可为空（清空剪贴板时） */
	private final ClipModel clipModel;

	public ClipModelHandler(ClipModel clipModel) {
		this.clipModel = clipModel;
	}

	private static DataFlavor createFlavor() {
		try {
			// ClipModel's own class loader is passed so the flavor's representation class can be
			// resolved.
			return new DataFlavor(mimeType, null, ClipModel.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// A failure surfaces while the class is being initialized, as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only this one flavor is supported, so other readers of the clipboard see no usable data.
		return FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// The model itself is handed over, not a copy, and may be null.
		return clipModel;
	}
}
