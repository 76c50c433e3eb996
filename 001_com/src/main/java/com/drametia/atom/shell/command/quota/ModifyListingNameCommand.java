/*
 * Renames a listing as an undoable command, and can replace its feature lines too. The single-name
 * constructor changes only the name. The array constructor takes the name from element 0 and the
 * later elements as features, skipping bare newlines and trimming the rest, and it marks the
 * command as multi. execute fails when nothing differs and otherwise writes only the parts that
 * changed. undo writes back the name and, in multi mode, the features captured at construction.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ModifyListingNameCommand extends UndoableCommand {
	private static final String WRAP_STRING = "\n";
	// 定额名称或清单名称
	private String name;
	private List<String> lstFeature;
	// 原始名称
	private String orignName;
	private List<String> orignLstFeature;
	private Listing listing;
	// 是否是多项（含有特征值）
	private boolean isMulti = false;

	public ModifyListingNameCommand(Listing listing, String name) {
		super();
		this.listing = listing;
		this.name = name;
		orignName = listing.getName();
	}

	public ModifyListingNameCommand(Listing listing, String[] contents) {
		super();
		this.isMulti = true;
		this.listing = listing;
		// The originals are read when the command is built, not when it runs, so undo always
		// returns to the state seen at construction.
		this.orignName = listing.getName();
		this.orignLstFeature = listing.getFeatures();
		this.name = contents[0];
		this.lstFeature = new ArrayList<String>();
		for (int i = 1; i < contents.length; i++) {
			// Only an element exactly equal to "\n" is skipped; an element such as " a\n" is kept
			// and trimmed to "a".
			if (!Objects.equals(WRAP_STRING, contents[i])) {
				lstFeature.add(contents[i].trim());
			}
		}
	}

	@Override
	public Result execute() {
		if (!isMulti && StringUtil.sameStrNoTrim(name, orignName)) {
			return Result.fail("清单名称未变化");
		}
		// A null original feature list makes isSameArray return false, so in multi mode an
		// unchanged name still goes on and the features are set.
		if (isMulti && StringUtil.sameStrNoTrim(name, orignName) && isSameArray(orignLstFeature, lstFeature)) {
			return Result.fail("清单名称未变化");
		}
		if (!StringUtil.sameStrNoTrim(name, orignName)) { // 判断名称是否变化
			listing.setName(name);
		}
		if (isMulti && !isSameArray(orignLstFeature, lstFeature)) { // 有特征值，要比较特征值
			listing.setFeatures(lstFeature);
		}

		return Result.ok();

	}

	/**
	 * Lists are compared index by index with the no-trim comparison. A null list on either side
	 * counts as different, and lists of different sizes differ; for example, ["a","b"] and ["a","b
	 * "] differ at index 1.
	 */
	private boolean isSameArray(List<String> orignLstFeature, List<String> lstFeature) {
		if (orignLstFeature == null || lstFeature == null) {
			return false;
		}
		if (orignLstFeature.size() != lstFeature.size()) {
			return false;
		}
		for (int i = 0; i < lstFeature.size(); i++) {
			if (!StringUtil.sameStrNoTrim(orignLstFeature.get(i), lstFeature.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getDescription() {
		// When the names match, the plain text without an arrow is returned; otherwise both names
		// are shown trimmed, with null turned into text by getStringWhetherNull.
		if (StringUtil.sameStr(orignName, name)) {
			return "修改清单名称";
		} else {
			return String.format("修改清单名称【%s】->【%s】", StringUtil.getStringWhetherNull(orignName).trim(),
					StringUtil.getStringWhetherNull(name).trim());
		}
	}

	@Override
	public Result undo() {
		listing.setName(orignName); // 退回原始名称
		if (isMulti) {
			listing.setFeatures(orignLstFeature);
		}
		return Result.ok();
	}

}
