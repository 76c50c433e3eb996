/*
 * Saves and loads a project in separate files with XStream, and registers a converter that stores
 * ValueSet as JSON on every XStream it builds. Two XStreams are built lazily and cached per
 * instance. The write one has a Listing converter that writes into a database file in the
 * destination folder. The read one also carries a Quota converter and reads from that database.
 * After the base class runs its stack-driven write pass, the Listing converter's afterMarshal is
 * called; after the read pass, its database reader is closed.
 */
package com.drametia.mole.persistent.project.persist7_3;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.persistent.converter7_3.ListingConvert7_3;
import com.drametia.mole.persistent.converter7_3.QuotaConvert7_3;
import com.drametia.mole.persistent.converter7_3.ValueSet2JsonConverter;
import com.drametia.mole.persistent.project.persist.SeparatePersist;
import com.drametia.mole.persistent.project.persist.separate.ReaderUseStack;
import com.drametia.mole.persistent.project.persist.separate.WriterUseStack;
import com.drametia.support.store.db.api.StoreReader;
import com.drametia.support.store.db.api.StoreWriter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;

import java.io.File;
import java.io.IOException;

/**
 * 分离式持久化组件7.3,主要适应于7.3版本的存盘,其最大不同就是用json字符串存取ValueSet
 */
public class SeparatePersist7_3 extends SeparatePersist {
	private static final String FILEDB_SUFFIX = ".db";
	private XStream sysXstream;
	private XStream sysReadXstream;

	public SeparatePersist7_3(File folderDest, boolean startThread) {
		super(folderDest, startThread);
		// Overrides the inherited WRITE_PARTITION value for every instance of this class.
		WRITE_PARTITION = 2;
	}

	/**
	 * @see com.drametia.mole.persistent.project.persist.SeparatePersist#getXStream()
	 * 於此階段追加轉換類
	 */
	@Override
	protected XStream getXStream() {
		// Whatever XStream the base class supplies gets the JSON converter, so the main and child
		// XStreams built below all carry it.
		XStream xStream = super.getXStream();
		xStream.registerConverter(new ValueSet2JsonConverter());
		return xStream;
	}

	/**
	 * 获取分离DB路径
	 */
	public File getSaveSeperateDBPath(CostItem saveItem) {
		// A null item selects the shared quota.db file, which both cached XStreams use for their
		// database. Any other item maps to FILE_PREFIX plus its id plus .db; for example, an item
		// with id 12 gives FILE_PREFIX + "12.db".
		if (saveItem == null) {
			return new File(this.getFolderDest(), "quota" + FILEDB_SUFFIX);
		}
		return new File(this.getFolderDest(), FILE_PREFIX + saveItem.getId() + FILEDB_SUFFIX);
	}

	/**
	 * 提供一個全局Writer的XStream,避免重複構造.該方法主要用於存檔功能
	 */
	private XStream getSysWriteXstream() {
		// Built on first use and reused for every later write, so the Listing converter and its
		// writer are set up only once per instance.
		if (sysXstream == null) {
			sysXstream = this.getXStream();
			ListingConvert7_3 lConvert = this.addListingConvert(sysXstream);
			// The child XStream used for listings leaves out BaseItem's items field, so a
			// listing's children are not written through it.
			lConvert.getListingXmlXstream().omitField(BaseItem.class, "items");

			StoreWriter dbWriter = Item2DBAssistant.getDBWriter(this.getSaveSeperateDBPath(null));
			// If no writer is returned for quota.db, the converter is left without one.
			if (dbWriter != null)
				lConvert.setWriter(dbWriter);
		}
		return sysXstream;
	}

	/**
	 * @see com.drametia.mole.persistent.project.persist.SeparatePersist#userTreadsStackToWrite()
	 */
	@Override
	protected void userTreadsStackToWrite() throws IOException {
		super.userTreadsStackToWrite();
		// 清理
		ListingConvert7_3 lConvert =
			(ListingConvert7_3) getSysWriteXstream().getConverterLookup().lookupConverterForType(Listing.class);
		if (lConvert == null)
			return;
		// Lets the Listing converter finish up after the base write pass; simpleSaveProject below
		// does the same.
		lConvert.afterMarshal();
	}

	/**
	 * @see com.drametia.mole.persistent.project.persist.SeparatePersist#simpleSaveProject(com.drametia.atom.core.costlib.baseitem.BaseItem)
	 */
	@Override
	protected void simpleSaveProject(BaseItem item) throws IOException {
		super.simpleSaveProject(item);
		// 清理
		ListingConvert7_3 lConvert =
			(ListingConvert7_3) getSysWriteXstream().getConverterLookup().lookupConverterForType(Listing.class);
		if (lConvert == null)
			return;
		lConvert.afterMarshal();
	}

	/**
	 * @see com.drametia.mole.persistent.project.persist.SeparatePersist#createWriterUseStack()
	 */
	@Override
	protected WriterUseStack createWriterUseStack() {
		return new WriterUseStack(this, this.getSysWriteXstream()) {
			/**
			 * @see com.drametia.mole.persistent.project.persist.separate.WriterUseStack#doWriteFile(com.drametia.atom.core.costlib.costitem.CostItem)
			 */
			@Override
			public boolean doWriteFile(CostItem childItem) {
				return super.doWriteFile(childItem);
			}
		};
	}

	/**
	 * 提供一個全局Reader的XStream,避免重複構造.該方法主要用於讀取功能
	 */
	private XStream getSysReadXstream() {
		// Built on first use and reused for every later read, mirroring the write side.
		if (this.sysReadXstream == null) {
			this.sysReadXstream = this.getXStream();
			// Only the read XStream gets the Quota converter; the write XStream does not register
			// one.
			this.addQuotaConvert(sysReadXstream);
			ListingConvert7_3 lConvert = this.addListingConvert(sysReadXstream);

			StoreReader dbReader = Item2DBAssistant.getDBReader(this.getSaveSeperateDBPath(null));
			if (dbReader != null)
				lConvert.setReader(dbReader);
		}
		return sysReadXstream;
	}

	/**
	 * @see com.drametia.mole.persistent.project.persist.SeparatePersist#userTreadsStackToRead()
	 */
	@Override
	protected void userTreadsStackToRead() throws IOException {
		super.userTreadsStackToRead();
		// 清理
		ListingConvert7_3 lConvert =
			(ListingConvert7_3) getSysReadXstream().getConverterLookup().lookupConverterForType(Listing.class);
		if (lConvert == null)
			return;
		// Closes the database reader once the base read pass has finished.
		if (lConvert.getDbReader() != null)
			lConvert.getDbReader().close();
	}

	/**
	 * @see com.drametia.mole.persistent.project.persist.SeparatePersist#createReaderUseStack()
	 */
	@Override
	protected ReaderUseStack createReaderUseStack() {
		return new ReaderUseStack(this, this.getSysReadXstream()) {
			/**
			 * @see com.drametia.mole.persistent.project.persist.separate.ReaderUseStack#doRead(com.drametia.atom.core.costlib.baseitem.BaseItem,
			 *      com.drametia.atom.core.costlib.costitem.CostItem)
			 */
			@Override
			public boolean doRead(BaseItem parent, CostItem childItem) {
				return super.doRead(parent, childItem);
			}
		};
	}

	/**
	 * 創建子XStream,將ListingConvert注入的功能
	 */
	public ListingConvert7_3 addListingConvert(XStream sysXs) {
		// Reuses a ListingConvert7_3 already registered for Listing, so repeated calls on one
		// XStream register only one. Otherwise a new converter wraps sysXs and a separate XStream
		// from getXStream, which also carries the JSON converter.
		Converter findConvert = sysXs.getConverterLookup().lookupConverterForType(Listing.class);
		if (!(findConvert instanceof ListingConvert7_3)) {
			XStream saveListingXs = this.getXStream();
			findConvert = new ListingConvert7_3(sysXs, saveListingXs);
			sysXs.registerConverter(findConvert);
		}
		return (ListingConvert7_3) findConvert;
	}

	/**
	 * 將QuotaConvert注入的功能
	 */
	public QuotaConvert7_3 addQuotaConvert(XStream sysXs) {
		// Follows the same reuse rule as addListingConvert, but the Quota converter needs no child
		// XStream.
		Converter findConvert = sysXs.getConverterLookup().lookupConverterForType(Quota.class);
		if (!(findConvert instanceof QuotaConvert7_3)) {
			findConvert = new QuotaConvert7_3();
			sysXs.registerConverter(findConvert);
		}
		return (QuotaConvert7_3) findConvert;
	}
}
