/*
 * Supplies no user database files: getUserDBFiles returns an empty list on every call.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IUserDBFileMigrator;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EmptyMigatorImpl implements IUserDBFileMigrator {

	@Override
	public List<File> getUserDBFiles() {
		return Collections.emptyList();
	}

}
