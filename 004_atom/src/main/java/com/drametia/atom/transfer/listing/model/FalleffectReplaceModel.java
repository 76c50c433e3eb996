package com.drametia.atom.transfer.listing.model;

import java.io.Serializable;

public class FalleffectReplaceModel implements Serializable {

	private static final long serialVersionUID = 1L;

}
