/*
 * Resolves a file path by handing back the given source path name unchanged.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IAnalysisService;

/**
 * @brief	空OPM服务实现类
 */
public class EmptyOPMService implements IAnalysisService {

	@Override
	public String getFilePath(String sourcePathName) {
		return sourcePathName;
	}

}
