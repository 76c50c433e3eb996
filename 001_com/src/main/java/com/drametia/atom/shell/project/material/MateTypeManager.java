/*
 * Works out the category name shown for a material, and lists the category chapters of the
 * project's material source. A single instance, created on first use, loads the chapters of every
 * MateDest.MateDB source through the material service when it is built. It keeps a name-by-code
 * map and the chapter code length for each source. getMateTypeName uses those maps when the
 * project names no price-fix file. Otherwise it matches the material's price-fix type against the
 * project's price-fix list and caches each match per file name.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MateTypeManager {
	
	/**
	 * Chapters are loaded only in the private constructor, so each source's chapter data is read
	 * once for the life of this instance.
	 */
	private static MateTypeManager manager;
	
	public static MateTypeManager getManager() {
		if( manager == null) manager = new MateTypeManager();
		return manager;
	}
	
	/**
	 * Maps a source key to a map from chapter code to chapter name.
	 */
	private Map<String,Map<String,String>> chaptersMap = new HashMap<>();
	
	/**
	 * Maps a price-fix file name to a map from price-fix type to name; only types that found a
	 * match are stored.
	 */
	private Map<String,Map<String,String>> matePriceTypeName = new HashMap<>();
	/*
	 * 记录章节码长度
	 */
	private Map<String,Integer> chapterLenths = new HashMap<>();
	
	private static final char SYSMATE_SOURCE = 'S';

	private MateTypeManager(){
		iniChapters();
	}
	
	public String getMateTypeName(Project project,Material mate){
		String fixFileName = project.getMatePriceFixFileName();
		// The lookup chosen depends only on whether the project names a price-fix file.
		if(StringUtil.isStringEmptyOrNull(fixFileName)){
			return getSystemMateType(project, mate);
		}else{
			return getMatePriceFixName(project, mate);
		}
	}

	private String getMatePriceFixName(Project project, Material mate) {
		String priceFixType = mate.getPriceFixType();
		if(StringUtil.isStringEmptyOrNull(priceFixType)){
			return "";
		}
		Map<String, String> map = matePriceTypeName.get(project.getMatePriceFixFileName());
		if(map == null){
			map = new HashMap<>();
			matePriceTypeName.put(project.getMatePriceFixFileName(), map);
		}
		String type = map.get(priceFixType);
		if(type != null){
			return type;
		}
		List<MatePriceFix> matePriceFixList = project.getMatePriceFixList();
		
		// The first entry whose code is a prefix of the type wins, so list order settles overlaps:
		// type "0102" matches code "01" if it comes before "010". Types with no match return ""
		// and are not cached, so they are searched again on each call.
		for (MatePriceFix matePriceFix : matePriceFixList) {
			if(priceFixType.startsWith(matePriceFix.getCode())){
				map.put(priceFixType, matePriceFix.getName());
				return matePriceFix.getName();
			}
		}
		return "";
	}

	public List<Chapter> getChapter(Project project) {
		List<Chapter> chapters = new ArrayList<>();
		MateDest mateDest = MateDestUtil.getMateDestFrom(project);
		// The list is rebuilt from the cached map on every call; a source with no loaded chapters
		// gives an empty list.
		Map<String, String> map = chaptersMap.get(mateDest.getSourceKey());
		if(map == null){
			return chapters;
		}

		for (Map.Entry<String, String> entry : map.entrySet()) {
			Chapter chap = new Chapter();
			chap.setChapterCode(entry.getKey());
			chap.setChapterName(entry.getValue());
			chapters.add(chap);
		}
		// The chapters are sorted by code because HashMap iteration order is arbitrary; codes pass
		// through getStringWhetherNull before comparing.
		Collections.sort(chapters, new Comparator<Chapter>() {

			@Override
			public int compare(Chapter arg0, Chapter arg1) {
				return StringUtil.getStringWhetherNull(arg0.getChapterCode())
						.compareTo(StringUtil.getStringWhetherNull(arg1.getChapterCode()));
			}
		});
		return chapters;
	}

	private String getSystemMateType(Project project,Material mate) {
		String type = mate.getType();
		if(StringUtil.isStringEmptyOrNull(type)){
			return "";
		}
		MateDest mateDest = MateDestUtil.getMateDestFrom(project);
		Map<String, String> chapNames = chaptersMap.get(mateDest.getSourceKey());
		if(chapNames == null || chapNames.isEmpty()){
			return "";
		}
		Integer len = chapterLenths.get(mateDest.getSourceKey());
		// The material type is cut to the source's chapter code length to find its chapter: with
		// length 2, type "0312" looks up chapter "03".
		String parentType = type.substring(0, len);
		String name = chapNames.get(parentType);
		return StringUtil.getStringWhetherNull(name);
				
	}
	
	protected void iniChapters() {
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		// One MateDest is reused for all sources, and only its source key changes on each pass.
		MateDest mateDest = new MateDest(MateDest.MateDB.XMMATERIAL.getKey());
		mateDest.setSourceType(SYSMATE_SOURCE);
		for(MateDest.MateDB mateDB:MateDest.MateDB.values()){
			mateDest.setSourceKey(mateDB.getKey());
			List<Chapter> queryChapters = materialService.queryChapters("", mateDest);
			// Sources with no chapters get no name map and no length entry, so later lookups for
			// them return empty results.
			if(CollectionUtil.isEmpty(queryChapters)){
				continue;
			}
			// The first chapter's code length is stored for the whole source and used later to cut
			// material types.
			int len = queryChapters.get(0).getChapterCode().length();
			chapterLenths.put(mateDB.getKey(), len);
			Map<String,String> chapNames = new HashMap<>();
			for (Chapter chapter : queryChapters) {
				chapNames.put(chapter.getChapterCode(), chapter.getChapterName());
			}
			chaptersMap.put(mateDB.getKey(), chapNames);
		}
	}
	
}
