/*
 * Serializes a Listing with XStream by writing its reflected fields and then an appended "items"
 * node that holds only the id, code and name of each Quota child. The full form of each Quota goes
 * to a StoreWriter keyed by the quota id. On reading, Quota children with a positive id are
 * swapped for the full quotas read back from a StoreReader through an Item2DBAssistant. A write
 * run starts with setWriter, which resets the count and builds a writer-side assistant, and ends
 * with afterMarshal; unmarshal needs setReader first, because it uses dbAssistant and dbReader.
 */
package com.drametia.mole.persistent.converter7_3;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.persistent.project.persist7_3.Item2DBAssistant;
import com.drametia.support.store.db.api.StoreReader;
import com.drametia.support.store.db.api.StoreWriter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ListingConvert7_3 extends ReflectionConverter {

    /**
     * Used by save2DB to turn each Quota into bytes for the store, and by setWriter to set up
     * value-set names and field aliases.
     */
    private XStream systemXstream;
    /**
     * Supplies the mapper and reflection provider for the reflected part of a Listing, and is used
     * when reading quotas back from the store.
     */
    private XStream listingXmlXstream;

    public XStream getListingXmlXstream() {
        return listingXmlXstream;
    }

    public XStream getDbXstream() {
        return systemXstream;
    }

    public ListingConvert7_3(XStream dbXstream, XStream listingXmlXstream) {
        // Passing Listing.class limits this converter to that exact type.
        super(listingXmlXstream.getMapper(), listingXmlXstream.getReflectionProvider(), Listing.class);
        this.systemXstream = dbXstream;
        this.listingXmlXstream = listingXmlXstream;
    }

    private StoreReader dbReader;

    private StoreWriter dbWriter;

    /**
     * Counts Listing objects marshalled since the last setWriter; afterMarshal hands it to the
     * assistant.
     */
    private int size = 0;

    public int getSize() {
        return size;
    }

    /**
     * Null until setWriter fills it from setValueSetNameMap(systemXstream); afterMarshal writes it
     * out with the data info.
     */
    private Map<String, Integer> vsFlagNameMap;

    public Map<String, Integer> getVsFlagNameMap() {
        return vsFlagNameMap;
    }

    /**
     * 辅助保存条目
     */
    private Item2DBAssistant dbAssistant;

    /**
     * Builds a fresh reading assistant: it registers Quota and Content with the false flag, loads
     * class info from the reader, registers value-set names on both XStreams and aliases the
     * fields of both classes on listingXmlXstream.
     */
    public void setReader(StoreReader reader) {
        dbReader = reader;
        dbAssistant = new Item2DBAssistant();
        dbAssistant.addAliasFiledClass(Quota.class, false).addAliasFiledClass(Content.class, false);
        dbAssistant.readClassInfo(reader);
        dbAssistant.setValueSetNameMap(listingXmlXstream);
        dbAssistant.setValueSetNameMap(systemXstream);
        dbAssistant.aliasFieldName(listingXmlXstream, Quota.class)
                .aliasFieldName(listingXmlXstream, Content.class);
    }

    /**
     * Starts a write run and replaces any assistant left by setReader; this one registers with the
     * true flag and aliases fields on systemXstream only.
     */
    public void setWriter(StoreWriter writer) {
        this.dbWriter = writer;
        this.size = 0;
        dbAssistant = new Item2DBAssistant();
        dbAssistant.addAliasFiledClass(Quota.class, true).addAliasFiledClass(Content.class, true);
        vsFlagNameMap = dbAssistant.setValueSetNameMap(systemXstream);
        dbAssistant.aliasFieldName(systemXstream, Quota.class).aliasFieldName(systemXstream, Content.class);
    }

    public StoreWriter getDbWriter() {
        return dbWriter;
    }

    public StoreReader getDbReader() {
        return dbReader;
    }

    @Override
    public synchronized void marshal(Object original, HierarchicalStreamWriter writer, MarshallingContext context) {
        super.marshal(original, writer, context);
        //尾部已经关闭节点，此时开始以下节点因此看起来像是在尾部添加了子节点
        writer.startNode("items");
        Listing listing = (Listing) original;
        if (listing.hasChildren()) {
            for (BaseItem bItem : listing.getChildren()) {
                //单独处理Quota，只写出其引用信息
                if (bItem instanceof Quota) {
                    Quota quota = (Quota) bItem;

                    // Attribute names id, cd and nm match the ones QuotaConvert7_3 reads, so a
                    // Quota comes back first as a bare reference; unmarshal then fills it in from
                    // the store.
                    writer.startNode("Quota");
                    writer.addAttribute("id", String.valueOf(quota.getId()));
                    writer.addAttribute("cd", String.valueOf(quota.getCode()));
                    // String.valueOf turns a null name into the text "null", so a quota with no
                    // name is written as nm="null".
                    writer.addAttribute("nm", String.valueOf(quota.getName()));
                    writer.endNode();
                }
            }
        }

        writer.endNode();

        // Counted even when no writer is set.
        this.size++;

        //将数据保存至数据库
        save2DB(listing);
    }

    /**
     * Does nothing without a writer; otherwise each Quota child is stored under the same id that
     * its reference node carries.
     */
    private void save2DB(Listing listing) {
        if (dbWriter == null) {
            return;
        }
        for (int i = 0; i < listing.subSize(); i++) {
            BaseItem baseItem = listing.getItem(i);
            if (baseItem instanceof Quota) {
                dbWriter.put(((Quota) baseItem).getId(), ProjectPersistentManager.saveByteEntity(this.systemXstream, baseItem));
            }
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Object unmarshal = super.unmarshal(reader, context);
        if (!(unmarshal instanceof Listing)) {//避免判断出现空值
            return unmarshal;
        }
        Listing listing = (Listing) unmarshal;
        if (!listing.hasChildren()) {//没有子项时直接返回
            return listing;
        }
        // Replacements are keyed by child index, so each full quota takes the exact position of
        // its reference. Quotas with an id of zero or less, or with no stored entry, stay as read.
        Map<Integer, Quota> readQuotaMap = new HashMap<>();
        for (int i = 0; i < listing.subSize(); i++) {
            BaseItem bItem = listing.getItem(i);
            if (bItem instanceof Quota) {
                Quota quota = (Quota) bItem;
                if (quota.getId() > 0) {//定额ID
                    Quota newQuota = dbAssistant.readCostItem(dbReader, listingXmlXstream, quota.getId(), Quota.class);
                    if (newQuota != null) {
                        readQuotaMap.put(i, newQuota);
                    }
                }
            }
        }
        //替换为从存储中读取的数据
        Set<Entry<Integer, Quota>> entrySet = readQuotaMap.entrySet();
        for (Entry<Integer, Quota> entry : entrySet) {
            listing.getChildren().set(entry.getKey(), entry.getValue());
        }
        return unmarshal;
    }

    //写入附加的数据信息并关闭写入器
    public void afterMarshal() {
        if (dbWriter == null) {
            return;
        }
        dbAssistant.setVsFlagInfo(this.getVsFlagNameMap());
        dbAssistant.setSize(this.getSize());
        dbAssistant.writeDataInfo(dbWriter);
        dbWriter.close();
    }
}
