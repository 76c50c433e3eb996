package com.drametia.atom.transfer.adjust.model;

import java.io.Serializable;

public class QAdjustDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

}
