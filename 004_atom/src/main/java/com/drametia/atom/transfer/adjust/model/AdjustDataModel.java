package com.drametia.atom.transfer.adjust.model;

import java.io.Serializable;

public class AdjustDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

}
