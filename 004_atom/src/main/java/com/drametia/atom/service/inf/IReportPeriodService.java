package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

/**
 * Report period files, with matching method sets for material files and for the Mathing or
 * Machine-named set. It gives full lists that can be filtered by QueryInfo, paged lists, and
 * creation from a model plus raw file bytes. It also handles removal by id list and existence
 * checks by order code and file code.
 */
public interface IReportPeriodService {
    List<ReportPeriodDataModel> queryMaterialFiles();

    List<ReportPeriodDataModel> queryMaterialFiles(QueryInfo[] querys);

    List<ReportPeriodDataModel> queryMachineFiles();

    List<ReportPeriodDataModel> queryMachineFiles(QueryInfo[] querys);

    IResponseDataNPage getMaterialFileList(IRequestPage requestPage);

    IResponseDataNPage getMachineFileList(IRequestPage requestPage);

    /**
     * Returns a period's stored file content as raw bytes, keyed by a long id.
     */
    byte[] getReportContent(long periodId);

    IResponseDataNPage selectMaterialFileList(QueryInfo[] queryInfos, IRequestPage requestPage);

    IResponseDataNPage selectMachineFileList(QueryInfo[] queryInfos, IRequestPage requestPage);

    boolean createMachineReportPeriodFile(ReportPeriodDataModel reportPeriodDataModel, byte[] periodfileData);

    boolean createMaterialReportPeriodFile(ReportPeriodDataModel reportPeriodDataModel, byte[] periodfileData);

    /**
     * Both removal methods return a list of strings rather than the boolean that the create
     * methods return.
     */
    List<String> removeMathingReportPeriodFiles(List<String> fileIds);

    List<String> removeMaterialReportPeriodFiles(List<String> fileIds);

    boolean isMathingReportPeriodFileExit(String orderCode, String fileCode);

    boolean isMaterialReportPeriodFileExit(String orderCode, String fileCode);
}
