package com.drametia.atom.cost.business.listing;

/**
 * Where a material price comes from. See the comment on each constant.
 */
public enum MateSource {
	SYSMate, //系统价库
	CustomMate, //自定义价库
	ProjectMate, //材料库
	VendorMate //第三方
}
