/*
 * Keeps clones of listing features in one lazily created shared instance so they can be pasted
 * into another listing. Copying replaces the stored clones, and every paste calls clone() on them
 * again, so each paste gets new clone() results.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 清单特征剪切板管理.
 */
public class FeatureClipBoardManager {

	private static FeatureClipBoardManager instance;
	
	public static synchronized FeatureClipBoardManager getInstance(){
		if (instance == null) {
			instance = new FeatureClipBoardManager();
		}
		return instance;
	}
	
	
	//剪切板数据
	private List<ListingFeature> features = new ArrayList<ListingFeature>();
	
	/**
	 * 清空剪切板
	 */
	public void clear(){
		if (!CollectionUtil.isEmpty(features)) {
			features.clear();
		}
	}
	
	public void addSrcsToClipBoard(List<ListingFeature> srcFeatures){
		// A null or empty source keeps what was copied before. A feature whose clone fails is
		// printed and skipped.
		if (CollectionUtil.isEmpty(srcFeatures)) {
			return;
		}
		if (features == null) {
			features = new ArrayList<ListingFeature>();
		}
		clear();
		for (ListingFeature listingFeature : srcFeatures) {
			try {
				ListingFeature clone = listingFeature.clone();
				features.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List<ListingFeature> getDataFromClipBoard(){
		// Returns null rather than an empty list when nothing is stored.
		if (CollectionUtil.isEmpty(features)) {
			return null;
		}
		List<ListingFeature> cloneFeatures = new ArrayList<ListingFeature>();
		for (ListingFeature listingFeature : features) {
			try {
				cloneFeatures.add(listingFeature.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return cloneFeatures;
	}
	
}
