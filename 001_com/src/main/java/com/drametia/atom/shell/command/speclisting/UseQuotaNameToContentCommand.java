/*
 * Sets the main material or equipment name of each given quota from the quota's own name, as one
 * undoable command. For each quota it finds the contents of the requested rcjType, runs an add
 * sub-command when there are none, and picks one content. It then runs one of two sync
 * sub-commands, chosen by ModifyMaterialHandler.needsChangeCode. Each sub-command that succeeds is
 * kept in commands, which a later execute() replays instead of recomputing and which undo() walks
 * in list order.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 使用定额名称设置主材/设备名称
 */
public class UseQuotaNameToContentCommand extends UndoableCommand {

	private List<Quota> quotas;
	private ModifyZCOrSBUtil.UseOption option;
	private String rcjType;
	private String desc;
	/**
	 * The content chosen per quota; it is consulted only when a quota has more than one content of
	 * the type.
	 */
	private Map<Quota, Content> backSelData;

	/**
	 * Successful sub-commands in run order; a non-empty list means execute() already ran once.
	 */
	List<ICommand> commands = new ArrayList<ICommand>();

	/**
	 * @param quotas      定额
	 * @param option      添加材料选项
	 * @param rcjType     人材机类型
	 * @param backSelData 多个材料时选中的材料
	 */
	public UseQuotaNameToContentCommand(List<Quota> quotas, ModifyZCOrSBUtil.UseOption option, String rcjType,
			Map<Quota, Content> backSelData) {
		this.quotas = quotas;
		this.option = option;
		this.rcjType = rcjType;
		this.backSelData = backSelData;
	}

	@Override
	public Result execute() {
		if (!CollectionUtil.isEmpty(commands)) {
			// 重做
			return redo();
		}
		if (CollectionUtil.isEmpty(quotas)) {
			return Result.fail("无定额");
		}
		// The batch description is set first, so the later buildDescriptionSingle calls return
		// early because desc is no longer empty.
		if (quotas.size() > 1) {// 多个定额，描述
			buildDescriptionMulti();
		}

		for (Quota quota : quotas) {
			List<BaseItem> contentList = ModifyZCOrSBUtil.getContentsByRcjType(quota, rcjType);// 是否有材料
			if (CollectionUtil.isEmpty(contentList)) {
				addcontent(quota, option);// 添加材料
				buildDescriptionSingle(quota);
			}

			List<Content> contents = TypeCastUtil.filterAndCastToType(contentList, Content.class);// 筛选材料
			Content content = getSelContent(quota, contents);// 获取选中的材料
			if(content == null){
				continue;
			}
			
			// The content's position inside the quota is what the sync sub-commands receive.
			int contentPos = quota.indexOf(content);

			Material oldmate = content.getMaterial();

			ModifyMaterialHandler handler = new ModifyMaterialHandler();
			// Asked about the "name" field, the handler chooses between the system-material sync
			// and the other sync, and only the other sync also receives rcjType.
			if (handler.needsChangeCode(oldmate, "name")) {
				// 同步材料
				syncQuotaNameToSysMate(quota, contentPos, quota.getName());
			} else {
				// 同步材料
				syncQuotaNameToBCMate(quota, contentPos, quota.getName());
			}
			buildDescriptionSingle(quota);
		}
		// The project is recalculated once after all quotas; redo() and undo() do not repeat this.
		ProjectHelperManager.getInstance().getActiveProjectHelper().getProject().calc();
		return Result.ok();
	}

	/**
	 * Returns null when there are no contents, and uses a single content directly. With several
	 * contents it looks the quota up in backSelData and returns null if the map is absent, empty,
	 * or has no entry, which makes execute() skip the quota.
	 */
	private Content getSelContent(Quota quota, List<Content> contents) {
		if (CollectionUtil.isEmpty(contents)) { // 无内容
			return null;
		}
		if (contents.size() == 1) {// 一个内容
			return contents.get(0);
		}
		if (backSelData == null || backSelData.isEmpty()) { // 取不到返回内容
			return null;
		}
		return backSelData.get(quota); // 内容
	}

	private Result redo() {
		for (ICommand command : commands) {
			command.execute();
		}
		return Result.ok();
	}

	/**
	 * The first call wins: it names the quota in brackets and ends with 主材 when rcjType is "Z",
	 * otherwise 设备.
	 */
	private void buildDescriptionSingle(Quota quota) {
		if (!StringUtil.isStringEmptyOrNull(desc)) {// 已有描述
			return;
		}
		StringBuilder description = new StringBuilder();
		description.append("使用定额名称");
		description.append(new StringBuilder("[").append(quota.getName()).append("]").append("设置").toString());
		if ("Z".equals(rcjType)) {
			description.append("主材");
		} else {
			description.append("设备");
		}
		desc = description.toString();
	}

	private void buildDescriptionMulti() {
		StringBuilder description = new StringBuilder("批量设置定额");
		if ("Z".equals(rcjType)) {
			description.append("主材");
		} else {
			description.append("设备");
		}
		description.append("名称");
		desc = description.toString();
	}

	/** 添加材料 */
	public void addcontent(Quota quota, ModifyZCOrSBUtil.UseOption option) {
		// Only a successful add is recorded, so a failed add is neither replayed nor undone.
		ICommand command = new AddcontentByOptionCommand(quota, option, rcjType);
		if (command.execute().success()) {
			commands.add(command);
		}
	}

	/** 同步材料 */
	private void syncQuotaNameToSysMate(Quota quota, int  contentPos, String name) {
		ICommand command = new SyncQuotaNameToSysMateCommand(quota, contentPos, name);
		if (command.execute().success()) {
			commands.add(command);
		}
	}

	/** 同步材料 */
	private void syncQuotaNameToBCMate(Quota quota, int  contentPos, String name) {
		ICommand command = new SyncQuotaNameToBCMateCommand(quota, contentPos, name, rcjType);
		if (command.execute().success()) {
			commands.add(command);
		}
	}

	@Override
	public String getDescription() {
		return this.desc;
	}

	@Override
	public Result undo() {
		// Sub-commands are undone in the same order they ran, not in reverse.
		for (ICommand command : commands) {
			command.undo();
		}
		return Result.ok();
	}
}
