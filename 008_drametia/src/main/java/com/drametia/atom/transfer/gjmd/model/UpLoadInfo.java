package com.drametia.atom.transfer.gjmd.model;

import java.io.Serializable;

public class UpLoadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

}
