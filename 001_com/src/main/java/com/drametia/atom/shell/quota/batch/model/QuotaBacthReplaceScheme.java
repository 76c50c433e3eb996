/*
 * Wraps a QuotaTranScheme with an applied flag and gives schemes a sort order for listing.
 */
package com.drametia.atom.shell.quota.batch.model;

import com.drametia.atom.shell.quota.batch.util.QuotaTranScheme;

public class QuotaBacthReplaceScheme implements Comparable<QuotaBacthReplaceScheme> {
	private QuotaTranScheme scheme;
	private boolean applied;

	public QuotaTranScheme getScheme() {
		return scheme;
	}

	public void setScheme(QuotaTranScheme scheme) {
		this.scheme = scheme;
	}

	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}

	@Override
	public int compareTo(QuotaBacthReplaceScheme o) {
		if(scheme.isSys() != o.getScheme().isSys()) {
			return scheme.isSys() ? -1 : 1;
		}
		return scheme.getName().compareTo(o.getScheme().getName());
	}
	
	
}
