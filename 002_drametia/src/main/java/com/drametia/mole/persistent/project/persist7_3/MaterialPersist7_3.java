/*
 * Saves and loads a project's material list in two parts: the list goes to an XML file without its
 * children, and the materials go to a compressed store through Item2DBAssistant. Loading reads the
 * XML, discards whatever children it produced, and refills the list from the store only if the
 * store file exists. Saving deletes the store file when the list is empty, so an old one is not
 * read back.
 */
package com.drametia.mole.persistent.project.persist7_3;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.converter7_3.MaterialUsage2JsonConverter;
import com.drametia.mole.persistent.converter7_3.ValueSet2JsonConverter;
import com.drametia.mole.persistent.inf.AbstractPersist;
import com.drametia.support.store.db.api.StoreReader;
import com.drametia.support.store.db.api.StoreWriter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class MaterialPersist7_3 extends AbstractPersist {

	private static final String FILE_NAME= "Material.xml" ;

	private static  final String MATE_DB_NAME="Material.db";
	

	
	
	public MaterialPersist7_3(File folderDest) {
		super(folderDest);
	}


	@Override
	public Project load(Project owner) throws IOException {

		// getXStream builds a new instance on each call, so the converter registered below affects
		// only this load.
		XStream xs=getXStream();
		
		// Materials are read from the database, so skip them in the XML file
		xs.registerConverter(new ReflectionConverter(xs.getMapper(),
				xs.getReflectionProvider(),Material.class) {
			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				return null;
			}
			
		},XStream.PRIORITY_VERY_HIGH);
		
		MaterialList ml=(MaterialList)loadEntity(xs, new File(getFolderDest(), FILE_NAME));
		
		// Clears whatever children the XML produced, so that the list holds only materials from
		// the store.
		List<BaseItem> children = ml.getChildren();
		if(children!=null) {
			children.clear();
		}
		owner.setMaterialList(ml);
		// Runs after setMaterialList, so the owner already holds the list while it is filled.
		readMate2MaterialList(owner,ml);
		return owner;

	}
	
	public  void readMate2MaterialList(Project owner,MaterialList ml) {
		StoreReader reader=null;
		
		try {
			// With no store file, the reader is null and the list stays empty.
			reader =Item2DBAssistant.getDBReader(new File(getFolderDest(), MATE_DB_NAME));
			if(reader==null){
				return;
			}
			Item2DBAssistant item2DBContext=new Item2DBAssistant();
			// No aliases are generated here; readClassInfo replaces the empty entry with the alias
			// JSON stored in the file.
			item2DBContext.addAliasFiledClass(Material.class,false);
			// Must come before setValueSetNameMap and aliasFieldName, since it decrypts the flag
			// map and alias info they use.
			item2DBContext.readClassInfo(reader);
			XStream xs=getXStream();
			item2DBContext.setValueSetNameMap(xs);
			item2DBContext.aliasFieldName(xs,Material.class);
			for (int i = 0; i < item2DBContext.getSize(); i++) {
				// Items are looked up by their index key, from 0 to the stored size minus 1.
				Material mate = item2DBContext.readCostItem(reader, xs,(long)i,Material.class);
				if(mate!=null){
					ml.add(mate);
				}
			}
			
			
		} finally {
			if(reader!=null){
				reader.close();
			}
		}
	}
	
	@Override
	public void save(Project project) throws IOException {

		MaterialList ml = project.getMaterialList();
		XStream xs=getXStream();
		// Omitting items keeps the children out of the XML file; they are written to the store
		// instead.
		xs.omitField(BaseItem.class, "items");
		saveEntity(xs, ml, new File(getFolderDest(), FILE_NAME));
		if(!ml.hasChildren()){
			Files.deleteIfExists(new File(getFolderDest(), MATE_DB_NAME).toPath());
			return;
		}
		writeMateList2DB(ml);
	} 
	
	private void writeMateList2DB(MaterialList ml) {
		StoreWriter dbWriter=null;
		try {
			XStream xs=getXStream();
			dbWriter =Item2DBAssistant.getDBWriter( new File(getFolderDest(), MATE_DB_NAME));
			if(dbWriter==null){
				return;
			}
			Item2DBAssistant item2dbUtil=new Item2DBAssistant();
			// Fresh random aliases are generated on every save, and writeDataInfo stores them with
			// the data.
			item2dbUtil.addAliasFiledClass(Material.class,true);
			item2dbUtil.writeSubItem2DB(dbWriter, xs, ml, Material.class);
			item2dbUtil.writeDataInfo(dbWriter);
		} finally {
			if(dbWriter != null)
			dbWriter.close();
		}
	}
	

	@Override
	protected XStream getXStream() {
		
		XStream xs = super.getXStream();
		// Child lists of these types are written as plain repeated elements instead of a wrapping
		// element.
		xs.addImplicitCollection(MaterialList.class, "items");
		xs.addImplicitCollection(Material.class,"items");
		xs.addImplicitCollection(ComponentQuota.class, "items");
		xs.registerConverter(new MaterialUsage2JsonConverter(), XStream.PRIORITY_VERY_HIGH);
		xs.registerConverter(new ValueSet2JsonConverter(), XStream.PRIORITY_VERY_HIGH);
		return xs;
	}
	
	/**
	 * Prints each character of the string, its code as an int and as a long, and a separator line.
	 */
	public static void main(String[] args) {
		String ta = "■△▲※→←↑↓〓";
		for (int i = 0; i < ta.length(); i++) {
			char c = ta.charAt(i);
			System.out.println(c);
			System.out.println((int)c);
			System.out.println((long)c);
			System.out.println("==");
		}
	}
}
