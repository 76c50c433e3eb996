/*
 * Serializable holder for a quota's work-content information, with fixed serialization version.
 */
package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

/**
 * 定额工作内容信息
 */
public class WorkContentDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
