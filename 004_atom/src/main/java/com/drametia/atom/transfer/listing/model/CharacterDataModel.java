package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

public class CharacterDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

}
