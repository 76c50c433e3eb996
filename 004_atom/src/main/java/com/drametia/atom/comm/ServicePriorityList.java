/*
 * Ordered store of service registrations. Each add wraps the implementation with its interface,
 * priority and a rising sequence number in a TreeSet. Lookups scan in set order and take the first
 * match for the interface, so the entry with the highest priority wins, and among equal priorities
 * the newest.
 */
package com.drametia.atom.comm;

import java.util.Set;
import java.util.TreeSet;

public class ServicePriorityList {
	private static class PriorityItem implements Comparable<PriorityItem> {
		final Object serviceImpl;
		final Class<?> serviceCls;
		final int priority;
		final int order;

		public PriorityItem(Class<?> serviceCls,Object serviceImpl, int priority, int order) {
			super();
			this.serviceCls = serviceCls;
			this.serviceImpl = serviceImpl;
			this.priority = priority;
			this.order = order;
		}
		
		@Override
		public int compareTo(PriorityItem o) {
			PriorityItem other = o;
			if(priority != other.priority) {
				// Descending by priority, then descending by order: of items (10, 1) and (10, 2)
				// the second sorts first, and (20, 1) sorts before both.
				return other.priority - priority;
			}
			return other.order - order;		}		
		
		@Override
		public boolean equals(Object obj) {
			if (order == ((PriorityItem)obj).order) {
				return true;
			}
			return false;
		}
	}
	
	private final Set<PriorityItem> set = new TreeSet<>();
	private int lowestPriority = Integer.MAX_VALUE;
	/**
	 * Sequence numbers are unique, so two registrations never compare equal and the TreeSet keeps
	 * both.
	 */
	private int lastId = 0;

	public void add(Class<?> inType, Object item, int priority) {
		if (lowestPriority > priority) {
			lowestPriority = priority;
		}

		set.add(new PriorityItem(inType, item, priority, ++lastId));
	}

	private PriorityItem get(Class<?> serviceCls) {		
		// Linear scan in ranked order, matching the class object by identity.
		return set.stream().filter(e->e.serviceCls == serviceCls).findFirst().orElse(null);
	}
	
	public Object getServiceImpl(Class<?> serviceCls) {
		PriorityItem priorityItem = get(serviceCls);
		if(priorityItem== null) {
			return null;
		}
		
		return priorityItem.serviceImpl;
	}
	
	public boolean remove(Class<?> inType) {
		PriorityItem priorityItem = get(inType);
		if(priorityItem== null) {
			return false;
		}
		set.remove(priorityItem);
		return true;
	}
}
