package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

import java.util.List;

/**
 * Quota specialties: the list of available ones, a support check for one quota code, and a refresh
 * of the usable set from a given list.
 */
public interface IQuotaSpecialtyService {
    public List<AvailableQuotaSpecialty> getQuotaSpecList();

    public boolean isSupportSpec(String quotaCode);

    public void refreshCanUseSpecs(List<AvailableQuotaSpecialty> specListAvlbs);
}
