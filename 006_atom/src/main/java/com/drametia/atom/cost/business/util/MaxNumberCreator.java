/*
 * Issues sequential integer numbers, optionally reusing released ones lowest-first from a sorted
 * recycle set before advancing the running maximum. registerNumber aligns the generator with
 * numbers used elsewhere: gaps below a newly registered higher number become reusable, and numbers
 * claimed twice are kept in dupeCode so a later recycleNumber releases only one claim.
 * numberInUsed combines these structures to count how many holders a number has.
 */
package com.drametia.atom.cost.business.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MaxNumberCreator {
	private boolean recycle=false;
	private TreeSet<Integer> recycleSet;
	private int maxNumber=0;
	/**
	 * Holds one entry per extra registration of a number already in use; it is null when there are
	 * none.
	 */
	private List<Integer> dupeCode;
	public static final int NoMaxNumberLimited=0;
	private int allowMaxNumber=NoMaxNumberLimited;
	
	public int getAllowMaxNumber() {
		return allowMaxNumber;
	}

	public void setAllowMaxNumber(int allowMaxNumber) {
		this.allowMaxNumber = allowMaxNumber;
	}

	public MaxNumberCreator(boolean recycle){		
		this.recycle=recycle;
		if(recycle)
			recycleSet=new TreeSet<Integer>();
	}
	
	public void setRecycle(boolean recycle) {
		this.recycle=recycle;
		if(!recycle)
			recycleSet=null;
		else if(recycleSet==null)
			recycleSet=new TreeSet<Integer>();
	}
	
	public int getCurrentNumber()
	{
		return this.maxNumber;
	}
	
	public void setCurrentNumber(int number){
		maxNumber=number;
	}
	
	public int getNextNumber(){
		int result=0;
		if(recycle){
			result=getNextNumberFromRecycleSet();	
		}else{
			result=getNextNumberFromMaxNumber();
		}		
		return result;
	}
	
	private int getNextNumberFromMaxNumber(){
		// Zero means no cap; with a cap of 3 and maxNumber 2 this returns 3, and every later call
		// returns 3 again.
		if(allowMaxNumber==NoMaxNumberLimited)
			return ++maxNumber;
		else{	
			//已经达到最大编号，则此次取的编号为当前最大编号。耗尽之后永远只能取此编号。
			if(maxNumber==allowMaxNumber){ 
				return maxNumber;
			}else{
				return ++maxNumber;
			}				
		}
	}
	public void recycleNumber(int number){
		if(recycle){
			if(dupeCode!=null){
				int indexOfDupe=dupeCode.indexOf(number);
				// A number registered twice still has another holder, so releasing it drops one
				// duplicate claim instead of making it reusable.
				if(indexOfDupe>=0){
					dupeCode.remove(indexOfDupe);
					if(dupeCode.isEmpty()){
						dupeCode=null;
					}
				}else{
					recycleSet.add(number);
				}
			}else{
				recycleSet.add(number);
			}
		}
	}
	
	private int getNextNumberFromRecycleSet(){
		int result=0;
		if(recycleSet.size()>0){//获取编号从可回收列表中
			result=recycleSet.pollFirst();
		}else{
			result=getNextNumberFromMaxNumber();
		}
		return result;
	}

	/**
	 * 校准最大编号，使生成器生成的编号绝不能和某个外部代码冲突
	 */
	public void registerNumber(int number){		
		if(number>maxNumber){			
			//校准最大号码，需要注意的是如果生成器本身已经生成的号码<number，则需要将间隙部分塞到可回收列表，以便于再利用
			for(int i=maxNumber+1;i<number;i++){				
				recycleSet.add(i);
			}
			//校准最大号码，以后的取号将不可能和外部代码冲突
			maxNumber=number;
		}else if(number<=maxNumber){
			//如果此号码在可回收列表中，则将它删除(被其它代码使用了）
			if(!recycleSet.remove(number)){				
				if(dupeCode==null){
					dupeCode=new ArrayList<Integer>();
				}
				//在可回收列表中未找到号码，说明此号码已经被其它代码登记使用过，因此重号，不能删除。
				dupeCode.add(number);
			}
		}
	}
	
	public int numberInUsed(int number){
		int count=0;
		if(number>maxNumber){
			if(dupeCode==null||dupeCode.isEmpty()){
				return count;//不在使用中
			}else{
				for(Integer code:dupeCode){
					if(number==code)
						count++;
				}
			}
		}else{
			// A number up to maxNumber counts once unless it is waiting in the recycle set, plus
			// once per duplicate entry; for example, 4 registered twice and not recycled gives 2.
			if(!recycleSet.contains(number)){
				count++;
			}
			if(dupeCode==null||dupeCode.isEmpty()){
				
			}else{
				for(Integer code:dupeCode){
					if(number==code)
						count++;
				}
			}			
		}
		return count;		
	}
	
}
