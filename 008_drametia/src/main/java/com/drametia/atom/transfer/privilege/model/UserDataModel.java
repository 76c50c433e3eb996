package com.drametia.atom.transfer.privilege.model;

import java.io.Serializable;

public class UserDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

}
