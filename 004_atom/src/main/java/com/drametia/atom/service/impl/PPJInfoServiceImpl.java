/*
 * Serves brand-price records, report headers and suppliers from embedded db4o database files. Each
 * file is read through a shared static pool of open containers, keyed by absolute path. Every
 * query method gets its container from openDB4OFile, builds a SODA query from a class constraint,
 * field constraints and ordering, then pages the result with ResponseDataNPageBuilder. Before
 * paged brand results are returned, their rows are replaced by clones whose price fields are
 * AES-decrypted. Containers stay open across calls until closeAllDB closes them and empties the
 * pool.
 */
package com.drametia.atom.service.impl;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Constraint;
import com.db4o.query.Predicate;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IPPJInfoService;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.atom.transfer.listing.model.ReportPPJ;
import com.drametia.atom.transfer.listing.model.Supplier;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.ResponseDataNPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

public class PPJInfoServiceImpl implements IPPJInfoService {

	/**
	 * Private, so the only way to get an instance is through getInstance.
	 */
	private PPJInfoServiceImpl(){}

	private static PPJInfoServiceImpl instance;

	/**
	 * Maps a file's absolute path to its open container and is shared by every caller. Entries are
	 * removed only by closeAllDB.
	 */
	private static Map<String,ObjectContainer> connectPool = new HashMap<String, ObjectContainer>();

	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static PPJInfoServiceImpl getInstance(){
		if(instance == null){
			instance = new PPJInfoServiceImpl();
		}
		return instance;
	}

	/**
	 * Returns null when the file does not exist or opening it throws; otherwise it returns the
	 * pooled container. Keying on the absolute path means "data/a.db4o" and its full path share
	 * one container.
	 */
	private static ObjectContainer openDB4OFile(String filePath){
		File file = new File(filePath);
		if(!file.exists()){
			return null;
		}

		ObjectContainer db =connectPool.get(file.getAbsolutePath());
		if(db == null){
			try {
				EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
				// Registers JDK reflectors built on the model classes' loaders, so stored objects
				// are mapped back to those classes.
				config.common().reflectWith(new JdkReflector(ReportPPJ.class.getClassLoader()));
				config.common().reflectWith(new JdkReflector(BrandDataModel.class.getClassLoader()));
				// Turns off db4o's file lock, so opening does not hold an exclusive lock on the
				// file.
				config.file().lockDatabaseFile(false);
				db = Db4oEmbedded.openFile(config, file.getPath());
				// A container is cached only after it opens successfully. A failed open leaves no
				// entry, so the next call tries again.
				connectPool.put(file.getAbsolutePath(), db);
			} catch (Exception e) {
				// an unopenable file yields no connection
			}
		}
		return db;
	}

	@Override
	public String getPPJMateDBCode(String fileName){
		try {
			ObjectContainer db = openDB4OFile(fileName);
			if(db == null){
				return null;
			}
			Query query = db.query();
			query.constrain(ReportPPJ.class);
			ObjectSet<ReportPPJ> resultSet = query.execute();
			if(CollectionUtil.isEmpty(resultSet)){
				return null;
			}
			ReportPPJ reportPPJ = resultSet.get(0) ;
			return reportPPJ.getMateDBCode();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public IResponseDataNPage queryPPJInfosByChapter(String filePath,String chapterCode, IRequestPage requestPage){
		if(StringUtil.isStringEmptyOrNull(filePath)){
			return null;
		}
		IResponseDataNPage dataNPage = null;
		try {
			ObjectContainer db = openDB4OFile(filePath);
			if(db == null){
				return null;
			}
			Query query = db.query();
			query.constrain(BrandDataModel.class);
			// An empty chapter code matches only records whose mtCode is exactly empty, because a
			// prefix of "" would match every record. Any other code is a prefix match, so "01"
			// matches "0102".
			if("".equals(chapterCode)){
				query.descend("mtCode").constrain(chapterCode).equal();
			}else{
				query.descend("mtCode").constrain(chapterCode).startsWith(true);
			}
			// Ordering by sequence gives the pages a fixed order, so consecutive page requests
			// neither skip nor repeat rows.
			query.descend("sequence").orderAscending();
			ObjectSet<BrandDataModel> resultSet = query.execute();

			// datas holds only the rows for the requested page, while the full result size is
			// passed on as the total.
			List<BrandDataModel> datas = ResponseDataNPageBuilder.buildResponseData(resultSet, requestPage);
			dataNPage = ResponseDataNPageBuilder.buildResponseDataNPage(requestPage ,datas, resultSet.size());
			// Swaps the page data for decrypted clones.
			decrypt(dataNPage);
		} catch (Exception e) {
			throw new RemoteBusinessException("根据章节查询品牌价出错");
		}
		return dataNPage;
	}

	@Override
	public IResponseDataNPage queryPPJInfosByProp(String filePath,String brandFileProp, IRequestPage requestPage){
		if(StringUtil.hasEmpty(new String[]{filePath,brandFileProp})){
			return null;
		}
		IResponseDataNPage dataNPage = null;
		try {
			ObjectContainer db = openDB4OFile(filePath);
			if(db == null){
				return null;
			}
			Query query = db.query();
			query.constrain(BrandDataModel.class);
			// Splitting on single spaces turns runs of spaces into empty tokens, which the check
			// below skips.
			String[] splitProp = brandFileProp.split(" ");
			for(String prop : splitProp){
				if(!StringUtil.isStringEmptyOrNull(prop)){
					Constraint constrName = query.descend("materialName").constrain(prop).like();
					Constraint constrSpec = query.descend("spec").constrain(prop).like();
					// The spell field is matched against the upper-cased token, so "abc" finds
					// "ABC".
					Constraint constrSpell = query.descend("spell").constrain(prop.toUpperCase()).contains();
					Constraint constrTradeMark = query.descend("tradeMark").constrain(prop).like();
					query.constraints().and(constrName.or(constrSpec).or(constrTradeMark).or(constrSpell));
				}
			}
			// Sorts by material number first, with sequence breaking ties.
			query.descend("materialNumber").orderAscending();
			query.descend("sequence").orderAscending();
			ObjectSet<BrandDataModel> resultSet = query.execute();

			List<BrandDataModel> datas = ResponseDataNPageBuilder.buildResponseData(resultSet, requestPage);
			dataNPage = ResponseDataNPageBuilder.buildResponseDataNPage(requestPage ,datas, resultSet.size());
			decrypt(dataNPage);
		} catch (Exception e) {
			throw new RemoteBusinessException("根据品牌价属性 "+ brandFileProp +"查询品牌价出错");
		}
		return dataNPage;
	}

	@Override
	public IResponseDataNPage queryPPJInfosByPropUnderChapter(String filePath,String brandFileProp, String chapterCode, IRequestPage requestPage) {
		
		if(StringUtil.hasEmpty(new String[]{ filePath, brandFileProp})){
			return null;
		}
		IResponseDataNPage dataNPage = null;
		try {
			ObjectContainer db = openDB4OFile(filePath);
			if(db == null){
				return null;
			}
			Query query = db.query();
			query.constrain(BrandDataModel.class);
			Constraint constrName = query.descend("materialName").constrain(brandFileProp).like();
			Constraint constrSpec = query.descend("spec").constrain(brandFileProp).like();
			Constraint constrTradeMark = query.descend("tradeMark").constrain(brandFileProp).like();
			Constraint constrSpell = query.descend("spell").constrain(brandFileProp.toUpperCase()).contains();
			if("".equals(chapterCode)){
				// Attaches the field OR-group to the mtCode constraint, so a record must pass both
				// the chapter rule and at least one field match.
				query.descend("mtCode").constrain(chapterCode).equal().and(constrName.or(constrSpec).or(constrTradeMark).or(constrSpell));
			}else{
				query.descend("mtCode").constrain(chapterCode).startsWith(true).and(constrName.or(constrSpec).or(constrTradeMark).or(constrSpell));
			}
			query.descend("materialNumber").orderAscending();
			query.descend("sequence").orderAscending();
			ObjectSet<BrandDataModel> resultSet = query.execute();
			
			List<BrandDataModel> datas = ResponseDataNPageBuilder.buildResponseData(resultSet, requestPage);
			dataNPage = ResponseDataNPageBuilder.buildResponseDataNPage(requestPage ,datas, resultSet.size());
			decrypt(dataNPage);
		} catch (Exception e) {
			throw new RemoteBusinessException("根据章节查及品牌价属性 "+ brandFileProp +"查询品牌价出错");
		}
		return dataNPage;
	}

	@Override
	public Supplier getSupplierInfo(String filePath, String code) {
		if(StringUtil.isStringEmptyOrNull(code) || StringUtil.isStringEmptyOrNull(filePath)){
			return null;
		}
		try {
			ObjectContainer db  = openDB4OFile(filePath);
			if(db == null){
				return null;
			}
			Query query = db.query();
			query.constrain(Supplier.class);
			query.descend("code").constrain(code).equal();
			ObjectSet<Supplier> resultSet = query.execute();
			if(CollectionUtil.isEmpty(resultSet)){
				return null;
			}
			return resultSet.get(0);
		} catch (Exception e) {
			throw new RemoteBusinessException("查询品牌价供应商出错"+e.getLocalizedMessage());
		}
	}

	/**
	 * Closes every pooled container and empties the pool. Any later query then opens a new
	 * container.
	 */
	public static void closeAllDB(){
		if(connectPool.size() > 0){
			for(Map.Entry<String, ObjectContainer> entry : connectPool.entrySet()){
				if(entry.getValue() != null){
					entry.getValue().close();
				}
			}
			connectPool.clear();
		}
	}

	/**
	 * Requires the page data to be a List<BrandDataModel> and the page to be a ResponseDataNPage,
	 * because both casts depend on that.
	 */
	private void decrypt(IResponseDataNPage dataNPage){
		if(dataNPage == null){
			return;
		}
		Object data = dataNPage.getData();
		if(data == null){
			return;
		}
		// Decrypting copies leaves the objects returned by the container holding their stored,
		// encrypted values.
		List<BrandDataModel> list = copyOf((List<BrandDataModel>)data);
		decrypt(list);

		ResponseDataNPage rdnp = (ResponseDataNPage)dataNPage;
		rdnp.setData(list);
	}

	/**
	 * A model whose clone throws CloneNotSupportedException is left out of the copy, so the
	 * returned page can have fewer rows.
	 */
	private List<BrandDataModel> copyOf(List<BrandDataModel> data){
		List<BrandDataModel> models = new ArrayList<BrandDataModel>();
		for( BrandDataModel model :data){
			try {
				models.add(model.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return models;
	}

	/**
	 * An empty stored price becomes "0". If decryption throws, the stored text is kept unchanged.
	 */
	private void decrypt(List<BrandDataModel> searchResult){
		if (CollectionUtil.isEmpty(searchResult)) {
			return;
		}
		for (BrandDataModel bdm : searchResult) {
			String priceStr = null;
			String befTaxPrice = null;
			if (StringUtil.isStringEmptyOrNull(bdm.getPriceStr())) {
				priceStr = "0";
			} else {
				String temp = bdm.getPriceStr();
				try {
					// the spell code serves as the decryption key
					priceStr = AESUtils.decrypt(bdm.getPriceStr(), bdm.getSpell(), "gb2312");
				} catch (IllegalBlockSizeException e) {
					priceStr = temp;
				} catch (GeneralSecurityException e) {
					priceStr = temp;
				} catch (Exception e) {
					priceStr = temp;
				}
			}
			// Same rules for the before-tax price, using the same spell key.
			if (StringUtil.isStringEmptyOrNull(bdm.getBeforeTaxPrice())) {
				befTaxPrice = "0";
			} else {
				String temp = bdm.getBeforeTaxPrice();
				try {
					befTaxPrice = AESUtils.decrypt(bdm.getBeforeTaxPrice(), bdm.getSpell(), "gb2312");
				} catch (IllegalBlockSizeException e) {
					befTaxPrice = temp;
				} catch (GeneralSecurityException e) {
					befTaxPrice = temp;
				} catch (Exception e) {
					befTaxPrice = temp;
				}
			}
			// Decryption that yields an empty string also becomes "0", so neither price field is
			// ever left empty.
			bdm.setPriceStr(StringUtil.isStringEmptyOrNull(priceStr) ? "0" : priceStr );
			bdm.setBeforeTaxPrice( StringUtil.isStringEmptyOrNull(befTaxPrice) ? "0" : befTaxPrice );
		}
	}

	@Override
	public ReportPPJ queryPPJInfos(String fileName) {
		ObjectContainer db = openDB4OFile(fileName);
		if( db == null ){
			return null;
		}

		// The native predicate accepts every object, so all ReportPPJ instances in the file are
		// returned.
		List<ReportPPJ> reportPPJs = db.query(new Predicate<ReportPPJ>() {
			@Override
			public boolean match(ReportPPJ reportPPJ) {
				return true;
			}
		});
		if( !CollectionUtil.isEmpty( reportPPJs ) ){
			return reportPPJs.get(0);
		}
		return null;
	}
 
}
