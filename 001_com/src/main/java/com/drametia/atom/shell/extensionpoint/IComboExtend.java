/*
 * Contract for a pluggable combo extension: it fills a combo viewer with item models, turns
 * selected text into chapters, a short name or a search handler, keeps a status and registers a
 * data viewer.
 */
package com.drametia.atom.shell.extensionpoint;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.mole.query.ISearchHandler;

import java.util.List;

public interface IComboExtend {
	
	public void addComboItems(Object comboViewer, List<ComboItemExtendModel> comboItems);
	
	public List<Chapter> queryChapters(String selectedText, String filter);
	
	public String getShortName(String selectedText);
	
	public void setStatus(String status);
	
	public boolean getStatus();
	
	public ISearchHandler getSearchHandle(JSONObject jsonObject);
	
	public void registDataViewer(Object gridViewer);
}
