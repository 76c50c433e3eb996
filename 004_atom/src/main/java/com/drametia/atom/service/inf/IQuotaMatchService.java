package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.QuotaMatchModel;

import java.util.List;

/**
 * Queries QuotaMatchModel candidates. It finds old and new quotas for a list of codes under a
 * mapping key, with a separate 17-named variant. It also gives key-match lists, one of which is
 * narrowed by napareaCode, and a single match by identical name.
 */
public interface IQuotaMatchService {

    List<QuotaMatchModel> queryOldQuotas(List<String> quotaCodes, String qtaMapKey);

    List<QuotaMatchModel> queryNewQuotas17(List<String> quotaCodes, String qtoMapKey);

    List<QuotaMatchModel> queryNewQuotas(List<String> quotaCodes, String qtoMapKey);

    List<QuotaMatchModel> queryByKeyMatch();

    List<QuotaMatchModel> queryByKeyMatch17();

    List<QuotaMatchModel> queryByKeyMatch17(String napareaCode);

    QuotaMatchModel queryBySameName(String name, String qtoMapKey);

}
