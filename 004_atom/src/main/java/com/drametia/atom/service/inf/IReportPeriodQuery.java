package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;

import java.util.List;

/**
 * Lists report periods and turns a period code into its numeric id.
 */
public interface IReportPeriodQuery {
    List<ReportPeriodDataModel> queryPeriods();

    long getPeriodID(String periodCode);
}
