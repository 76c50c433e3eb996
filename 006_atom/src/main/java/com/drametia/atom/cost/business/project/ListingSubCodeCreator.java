/*
 * Hands out sequential sub-codes per listing code. One counter is kept per listing in a list
 * sorted by lower-cased listing code, so lookups use binary search. getListingSubCode creates a
 * counter on first use and formats its next number. registerNumber passes existing numeric
 * sub-codes to the counter, and recyleNumber hands a deleted number back to it. Listing codes that
 * differ only in case share one counter, and non-numeric sub-codes are ignored.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.cost.business.util.MaxNumberCreator;
import com.drametia.atom.cost.business.util.NumberFormater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 清单子目号产生器
 */

public class ListingSubCodeCreator {

	private static class ListingSubCode implements Comparable<ListingSubCode>{
		private String listingCode;
		private MaxNumberCreator maxNumber;
		public ListingSubCode(String listingCode){
			this.listingCode = listingCode;
			this.maxNumber = new MaxNumberCreator(true);
			//子目号最大允许999
			this.maxNumber.setAllowMaxNumber(999);
		}
		public int getNextNumber(){
			return maxNumber.getNextNumber();
		}
		public void recyleNumber(int recyleNumber){
			maxNumber.recycleNumber(recyleNumber);
		}
		@Override
		public int compareTo(ListingSubCode o) {
			// Ordering by listing code is what keeps subCodeContainer sorted for
			// Collections.binarySearch.
			return listingCode.compareTo(o.listingCode);
		}
	}
	
	private List<ListingSubCode> subCodeContainer = new ArrayList<ListingSubCode>();
	
	/**
	 * 根据原清单编码获取新增清单子目编码,如果原清单编码为Null或"",则返回Null
	 * @param listingCode 原清单编码
	 * @return 清单子目编码
	 */
	public String getListingSubCode(String listingCode){
		if(listingCode == null || "".equals(listingCode)){
			return null;
		}else{
			// The lookup key is the lower-cased code, so "0101A" and "0101a" find the same
			// counter.
			ListingSubCode listingSubCode = new ListingSubCode(listingCode.toLowerCase());
			int index = Collections.binarySearch(subCodeContainer, listingSubCode);
			if(index >= 0){
				listingSubCode = subCodeContainer.get(index);
			}else{
				// A miss returns -(insertion point)-1; for example, container [a, c] searched for
				// b gives -2, so the new counter goes in at index 1 and order is preserved.
				subCodeContainer.add(-index - 1, listingSubCode);
			}
			return NumberFormater.genListingSubCode(listingSubCode.getNextNumber());
		}
	}
	
	/**
	 * 注销被删除的子目编码，如果子目编码为字符型则无自动回收号码功能。
	 * @param listingCode 所属清单编码
	 * @param subCode 子目编码
	 */
	public void recyleNumber(String listingCode, String subCode){
		if(listingCode == null || "".equals(listingCode)){
		}else if(subCode == null || "".equals(subCode)){
		}else{
			// An empty container, or a listing with no counter, makes recycling a no-op; unlike
			// registerNumber, no counter is created here.
			if(subCodeContainer.isEmpty()){
				return;
			}else{
				try {
					// Integer.valueOf parses decimal text, so "007" recycles 7; a non-numeric code
					// throws and is skipped.
					int number = Integer.valueOf(subCode);
					ListingSubCode listingSubCode = new ListingSubCode(listingCode.toLowerCase());
					int index = Collections.binarySearch(subCodeContainer, listingSubCode);
					if(index >= 0){
						listingSubCode = subCodeContainer.get(index);
						listingSubCode.recyleNumber(number);
					}
				} catch (NumberFormatException e) {
					//子目编码不是数字则无回收号码功能
				}
			}
		}
	}
	
	/**
	 * 注册一个现有的子目编码,如果子目编码为字符型则将忽略。
	 * @param listingCode 所属清单编码
	 * @param subCode 子目编码
	 */
	public void registerNumber(String listingCode, String subCode){
		if(listingCode == null || "".equals(listingCode)){
		}else if(subCode == null || "".equals(subCode)){
		}else{
			try {
				int number = Integer.valueOf(subCode);
				ListingSubCode listingSubCode = new ListingSubCode(listingCode.toLowerCase());
				int index = Collections.binarySearch(subCodeContainer, listingSubCode);
				if(index >= 0){
					listingSubCode = subCodeContainer.get(index);
					listingSubCode.maxNumber.registerNumber(number);
				}else{
					// A missing counter is created, given the number, then inserted at its sorted
					// position.
					listingSubCode.maxNumber.registerNumber(number);
					subCodeContainer.add(-index - 1, listingSubCode);
				}
			} catch (NumberFormatException e) {
				//字符串类型子目编码不注册编码
			}
		}
	}
	
	/**
	 * 重置循环号码器
	 */
	public void reset(){
		// Drops every counter, so later calls start fresh counters for each listing.
		subCodeContainer.clear();
	}
}
