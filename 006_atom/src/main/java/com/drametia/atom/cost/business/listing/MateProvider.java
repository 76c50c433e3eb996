/*
 * Enumerates four material provider parties, each overriding the abstract getName to return its
 * fixed label.
 */
package com.drametia.atom.cost.business.listing;

public enum MateProvider {
	PARTY_A {
		public String getName() {
			return "甲方";
		}
	},
	PARTY_B {
		public String getName() {
			return "乙方";
		}
	},
	PARTY_C {
		public String getName() {
			return "甲供(发包人)";
		}
	},
	PARTY_D {
		public String getName() {
			return "甲控乙供";
		}
	};
	
	public abstract String getName();

}
