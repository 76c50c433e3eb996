/*
 * Reads search schemes from search/searchSetting.xml through the base persistence class, with
 * XStream aliases mapping the XML tags to SearchScheme and SearchProperty.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.shell.util.persistent.AbstractPersistent;

/**
 * @描述 用于搜索xml的解析配置文件读取
 *
 */
public class SearchSchemePersistent extends AbstractPersistent {
	
	public static final String CONFIG_FILE = "search/searchSetting.xml";

	@Override
	public void initXStream() {
		getStream().alias("SearchScheme", SearchScheme.class);
		getStream().alias("SearchProperty", SearchProperty.class);
	}

	public Object read() throws Exception {
		return super.read(CONFIG_FILE);
	}
}
