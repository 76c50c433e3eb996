/*
 * Implements the abstract search handler's query hooks for materials by forwarding each one to the
 * material service along with the current MateDest. The search key, chapter code, field name and
 * match type come from the base class getters. This handler supplies only the destination and the
 * paging request.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.AbstractSearchHandler;

/**
 * 
 * @ClassName: MaterialSearchHandler
 * @Description: 材料搜索实现类
 */
public class MaterialSearchHandler extends AbstractSearchHandler {
	/**
	 * Destination sent with every service call; setDest changes it for later searches without
	 * rebuilding the service.
	 */
	private MateDest dest;
	
	private IMaterialService materialService;
	
	public MaterialSearchHandler(MateDest dest) {
		this.dest = dest;
		materialService = ServiceFactory.createService(IMaterialService.class);
	}

	protected IResponseDataNPage quickSearch(IRequestPage requestPage) {
		return materialService.quickQuery(this.getKey(), requestPage, dest);
	}
	
	protected IResponseDataNPage searchByChapter(IRequestPage requestPage) {
		return materialService.queryList(this.getChapterCode(), requestPage, dest);
	}
	
	public void setDest(MateDest dest){
		this.dest = dest;
	}

	@Override
	public int searchLocation(String chapterCode, String code) {
		// Unlike the other searches, takes no paging request and returns the service's int result
		// for the code within the chapter.
		return materialService.queryLocation(chapterCode, code, dest);
	}

	protected IResponseDataNPage searchByAllField(IRequestPage requestPage) {
		return materialService.queryByAllField(this.getKey(), this.getMatchType(), requestPage, this.dest);
	}

	protected IResponseDataNPage searchBySingleField(IRequestPage requestPage) {
		return materialService.queryBySingleField(this.getKey(), this.getFieldName(), this.getMatchType(), requestPage, this.dest);
	}
}
