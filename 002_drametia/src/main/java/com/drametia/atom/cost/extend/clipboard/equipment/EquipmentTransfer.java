/*
 * Transferable that puts an EquipmentClipModel on the clipboard as a JVM-local object reference.
 * The MIME type names the model class; the single flavor is built from it when the class loads,
 * and getTransferData returns the stored model only when asked for that flavor.
 */
package com.drametia.atom.cost.extend.clipboard.equipment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 
 * @description: 机械台班剪贴板传输对象，以本进程对象引用的形式放入剪贴板
 * 
 */
public class EquipmentTransfer implements Transferable {

	/** 机械台班剪贴模型的数据格式 */
	public static final String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class="
			+ EquipmentClipModel.class.getName();

	/** 机械台班剪贴模型的数据格式 */
	private static final DataFlavor FLAVOR = createFlavor();

	/** 机械台班剪贴模型，可为空（清空剪贴板时） */
	private final EquipmentClipModel clipModel;

	public EquipmentTransfer(EquipmentClipModel clipModel) {
		this.clipModel = clipModel;
	}

	private static DataFlavor createFlavor() {
		try {
			// The model class's loader is given so the flavor can resolve its representation
			// class.
			return new DataFlavor(mimeType, null, EquipmentClipModel.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// A failure is rethrown unchecked during class initialization, so the class cannot be
			// used.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Flavors are compared with DataFlavor.equals, so only this local-object flavor is
		// accepted.
		return FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// Returns the same reference passed to the constructor, null when the clipboard is being
		// cleared.
		return clipModel;
	}
}
