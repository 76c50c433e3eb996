/*
 * Keeps one shared, private AWT clipboard for copying and pasting equipment lists, separate from
 * the system clipboard. Copying wraps the list in an EquipmentClipModel inside an
 * EquipmentTransfer. Pasting reads the model back through a DataFlavor built from
 * EquipmentTransfer.mimeType, turns each AWT read failure into a BusinessException, and hands out
 * a deep clone so later edits leave the stored copy unchanged. The srcID value is set and read
 * independently of the clipboard contents.
 */
package com.drametia.atom.cost.extend.clipboard.equipment;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.equipment.Equipment;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * 
 * @description: 机械台班剪贴板管理器
 * 
 */
public class EquipmentClipManager {
	// 本地剪贴板名称
	private static String LOCAL_CLIP_BOARD_NAME = "EquipmentClipBoard";

	/**
	 * 本地剪贴板
	 */
	private Clipboard clipBoard = new Clipboard(LOCAL_CLIP_BOARD_NAME);

	/**
	 * 机械台班剪贴板管理器实例
	 */
	private static EquipmentClipManager instance;

	/**
	 * 源ID
	 */
	private long srcID;

	public long getSrcID() {
		return srcID;
	}

	public void setSrcID(long srcID) {
		this.srcID = srcID;
	}

	/**
	 * 无参构造
	 */
	private EquipmentClipManager() {
	}

	/**
	 * 获取机械台班剪贴板管理器对象
	 * 
	 * @return EquipmentClipManager
	 */
	public static synchronized EquipmentClipManager getInstance() {
		// Created lazily on first call; the synchronized method keeps concurrent first callers
		// from building two instances and two clipboards.
		if (instance == null) {
			instance = new EquipmentClipManager();
		}
		return instance;
	}

	/**
	 * 清空剪贴板
	 */
	public void clear() {
		// Clearing stores a transfer wrapping a null model instead of leaving the previous
		// contents in place.
		this.clipBoard.setContents(new EquipmentTransfer(null), null);
	}

	/**
	 * @description: 添加机械台班到剪贴板
	 * @param equipments
	 */
	public void addSrcsToClipBoard(List<Equipment> equipments) throws BusinessException {
		EquipmentClipModel equipmentClipModel = new EquipmentClipModel(equipments);

		EquipmentTransfer equipmentTransfer = new EquipmentTransfer(equipmentClipModel);
		// A null owner means no lostOwnership notification when the contents are later replaced.
		this.clipBoard.setContents(equipmentTransfer, null);
	}

	/**
	 * @description: 从剪贴板获得数据
	 * @return EquipmentClipModel
	 */
	public EquipmentClipModel getDataFromClipBoard() throws BusinessException {
		EquipmentClipModel clipModel = this.getClipModel();
		// 为了防止操作对剪贴板的数据造成影响，这里返回克隆对象
		if (clipModel != null) {
			try {
				// The returned model holds its own list of cloned equipment (Equipment.clone), not
				// the clipboard's list.
				clipModel = clipModel.clone();
			} catch (CloneNotSupportedException e) {
				throw new BusinessException("剪贴板对象未实现克隆接口。 ");
			}
		}
		// A null model is returned as is, without cloning.
		return clipModel;
	}

	/**
	 * @description: 获取剪贴板数据
	 * @return EquipmentClipModel
	 */
	private EquipmentClipModel getClipModel() throws BusinessException {
		EquipmentClipModel clipModel = null;
		try {
			// The DataFlavor constructor itself can throw ClassNotFoundException if the class
			// named in the MIME type cannot be loaded; getData adds the unsupported-flavor and IO
			// failures.
			clipModel = (EquipmentClipModel) this.clipBoard.getData(new DataFlavor(EquipmentTransfer.mimeType));
		} catch (UnsupportedFlavorException e) {
			throw new BusinessException("剪贴板内容与本软件要求的格式不匹配！");
		} catch (IOException e) {
			throw new BusinessException("剪贴板读取出错。");
		} catch (ClassNotFoundException e) {
			throw new BusinessException("剪贴板内容与本软件要求的类型不匹配！");
		}
		return clipModel;
	}
}
