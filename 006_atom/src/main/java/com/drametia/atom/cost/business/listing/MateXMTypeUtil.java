/*
 * Finds a material's type code in one of two material databases, picked by whether the project's
 * price-fix file uses the new material types. getMateXMType climbs to the item's root Project and
 * dispatches to the new or old lookup. Each lookup returns curType when the project already draws
 * from the target database; otherwise it points the project's MateDest at that database, queries
 * IMaterialService by code and caches the type in a static map. The old lookup falls back to a
 * data file that is read once.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MateXMTypeUtil {
	
	/**
	 * Static caches shared by every caller and keyed by material code; oldXMType also keeps null
	 * results, so a code found nowhere is not looked up again.
	 */
	private static Map<String,String> oldXMType = new HashMap<String, String>();
	private static Map<String,String> newXMType = new HashMap<String, String>();
	private static Map<String,String> old17MateType = new HashMap<String, String>();
	
	private static boolean loaded = false;
	
	/**
	 * Reads lines of the form code,type until end of file or the first empty line; lines without
	 * exactly two fields are skipped, and the first type seen for a code wins.
	 */
	private static void loadOld17MateType() {
		
		if (!loaded) {
			File datFile = new File( SystemPathInfo.getSystemDataFilePath() + File.separator + "17oldMateType.dat");
			if (datFile.exists()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(datFile));
					String str = br.readLine();
					while(str != null && str.length() > 0) {
						String[] code = str.split(",");
						if (code.length == 2 && !old17MateType.containsKey(code[0])) {
							old17MateType.put(code[0], code[1]);
						}
						str = br.readLine();
					}						
				} catch (IOException e) {
					
				}finally {
					IOUtil.close(br);
				}
				
			}
			
		}
		// Set even when the file is absent or reading fails, so the file is tried only once.
		loaded = true;
		
	}
	
	private static String getOldMateXMType(Project project,String code,String curType) {
		
		MateDest currentMateDest = MateDestUtil.getMateDestFrom(project);
		
		if (MateDest.MateDB.XMMATERIAL.getKey().equals(currentMateDest.getSourceKey())) {
			return curType;
		}
		
		if (oldXMType.containsKey(code)) {
			return oldXMType.get(code);
		}
		
		String type = null;
		
		currentMateDest.setSourceKey(MateDest.MateDB.XMMATERIAL.getKey());
		IMaterialService mateService = ServiceFactory.createService(IMaterialService.class);
		List<MaterialDataModel> models = mateService.queryMaterialsByCode(code,currentMateDest);
		if (CollectionUtil.isEmpty(models)) {
			loadOld17MateType();
			type = old17MateType.get(code);
		} else {
			type = models.get(0).getType();
		}
		
		oldXMType.put(code, type);
		return type;
		
	}
	
	private static String getNewMateXMType(Project project,String code,String curType) {
		
		MateDest currentMateDest = MateDestUtil.getMateDestFrom(project);
		
		if (MateDest.MateDB.XMMATERIAL17.getKey().equals(currentMateDest.getSourceKey())) {
			return curType;
		}
		
		if (newXMType.containsKey(code)) {
			return newXMType.get(code);
		}
		
		String type = null;
		
		currentMateDest.setSourceKey(MateDest.MateDB.XMMATERIAL17.getKey());
		IMaterialService mateService = ServiceFactory.createService(IMaterialService.class);
		List<MaterialDataModel> models = mateService.queryMaterialsByCode(code,currentMateDest);
		// Unlike the old lookup, only found types are cached, so an unknown code queries the
		// service on every call.
		if (!CollectionUtil.isEmpty(models)) {
			type = models.get(0).getType();
			newXMType.put(code, type);
		}
		
		
		return type;
		
	}
	
	public static String getMateXMType(BaseItem item,String code,String curType) {
		
		if (item == null) {
			return curType;
		}
		IBaseItem root = item.getRoot();
		if (!(root instanceof Project)) {
			return curType;
		}
		
		Project project = (Project) root;
		PriceFixFile priceFixFile = project.getPriceFixFile();
		if (priceFixFile == null) {
			return curType;
		}
		
		if (priceFixFile.isNewMateType()) {
			return getNewMateXMType(project,code,curType);
		}
		return getOldMateXMType(project,code,curType);
	}

}
