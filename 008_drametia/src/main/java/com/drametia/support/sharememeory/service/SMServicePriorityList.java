/*
 * Keeps services sorted by descending priority as they are added. Only code in this package can
 * create and fill it, and callers get a newly built list.
 */
package com.drametia.support.sharememeory.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.drametia.support.sharememeory.ISMCallback;

/**
 * 按优先级排列的共享内存服务（优先级数值大的在前，相同时按加入顺序）。
 */
public class SMServicePriorityList {

	private static class Entry {
		final ISMCallback service;
		final int priority;

		Entry(ISMCallback service, int priority) {
			this.service = service;
			this.priority = priority;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	SMServicePriorityList() {
	}

	/**
	 * 加入服务。
	 */
	void add(ISMCallback service, int priority) {
		entries.add(new Entry(service, priority));
		// List.sort is stable, so equal priorities keep insertion order. E.g. adding A(0), then
		// B(5), then C(0) gives B, A, C.
		entries.sort(Comparator.comparingInt((Entry e) -> e.priority).reversed());
	}

	/**
	 * 全部服务，按优先级。
	 */
	public List<ISMCallback> getServices() {
		List<ISMCallback> services = new ArrayList<ISMCallback>(entries.size());
		for (Entry entry : entries) {
			services.add(entry.service);
		}
		return services;
	}
}
