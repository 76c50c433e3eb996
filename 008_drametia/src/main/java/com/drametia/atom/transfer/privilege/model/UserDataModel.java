/*
 * Serializable class with no fields beyond its serialization version.
 */
package com.drametia.atom.transfer.privilege.model;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class UserDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
