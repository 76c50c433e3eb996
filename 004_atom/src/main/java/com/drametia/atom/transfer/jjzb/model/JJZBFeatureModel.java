package com.drametia.atom.transfer.jjzb.model;

import java.io.Serializable;

public class JJZBFeatureModel implements Serializable {

	private static final long serialVersionUID = 1L;

}
