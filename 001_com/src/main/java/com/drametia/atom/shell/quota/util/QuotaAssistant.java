/*
 * Fills a Quota's library definition, work code and generated content from the quota library
 * service. The constructor prepares three things: a fallback model, the list of all-digit prefix
 * to library mappings, and the concrete and stone dealers. applyQuota then works out the lookup
 * code and the library, taken from the quota or guessed from the code. It queries the detail and
 * turns a missing or undefined result into a model named as a supplementary quota. It writes the
 * result onto the quota and runs the stone-type change when the quota has concrete material.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * 定额处理辅助类
 * 
 */
public class QuotaAssistant
{
    /**
     * Used with String.matches, so the whole code must fit: digits, a hyphen, then at least one
     * character. For example "12-3a" fits, but "12" and "a12-3" do not.
     */
    private static final String QUOTA_02_SPEC_PATTERN = "\\d+-.+";

    /**
     * Anchored at the end and case-insensitive, so "1-5L" and "1-5l" both become "1-5". An L
     * anywhere else is kept.
     */
    private static final Pattern LISHI_PATTERN = Pattern.compile("L$",
        Pattern.CASE_INSENSITIVE);


    private final IQuotaService quotaService =
    	ServiceFactory.createService(IQuotaService.class);

	

    /**
     * Filled once by initPacks during construction, in the iteration order of the prefix mapping.
     * guessSpecFromCode returns the first pack that matches.
     */
    private List<SpecPack> packs = new ArrayList<SpecPack>();

   

    // 特殊模式的定额库名称
    private String specialPatternSpec;

    // 空定额，用于消除原有的定额库未定义定额
    private QuotaDataModel emptyModel;

    /**
     * When false, applyQuota looks up an empty code rather than the quota's own code.
     */
    private boolean applyQuota;

	private ConcreteAdjustDealer adjustDealer;
    
    
    public boolean isApplyQuota()
    {
        return applyQuota;
    }

    public void setApplyQuota(boolean applyQuota)
    {
        this.applyQuota = applyQuota;
    }

    

    public QuotaAssistant(boolean isApplyQuota, String specialPatternSpec)
    {
        createEmptyQuota();
        this.applyQuota = isApplyQuota;
        this.specialPatternSpec = specialPatternSpec;
        initPacks();
		adjustDealer = ConcreteAdjustDealer.getInstance();
		stoneAdjDealer = StoneAdjustDealer.getInstance();
    }

	private StoneAdjustDealer stoneAdjDealer;

    /**
     * 消除原有的定额库未定义定额
     */
    private void createEmptyQuota()
    {
        emptyModel = new QuotaDataModel();
        emptyModel.setName("补充定额");
    }

    private void initPacks()
    {
        Map<String, String> mapping = QuotaDefSingleton.getPrefixSpecMapping();
        for (Map.Entry<String, String> entry : mapping.entrySet())
        {
            String key = entry.getKey();
            if (null == key)
            {
                continue;
            }
            // matches() needs the whole key to be digits, so "12" is kept and "12A" is skipped.
            if (!key.matches("^\\d+"))
            {
                continue;
            }
            packs.add(new SpecPack(key, entry.getValue()));
        }
    }

	public void applyQuota(Project project, Quota quota, boolean isChangeName)
    {
		String code = "";
		if (applyQuota) {
			code = LISHI_PATTERN.matcher(quota.getCode()).replaceFirst("");
		} else {
			code = "";
		}
        String spec = quota.getQuotaDef();
        if (StringUtil.isStringEmptyOrNull(spec))
        {
            spec = guessSpecFromCode(code);
        }
        QuotaDataModel qdm = null;
        if (null != spec)
        {
            // A null answer is replaced by a model named as undefined. The next check renames it,
            // so whenever a library is known there is always a model to apply.
            qdm = quotaService.queryQuotaDetail(spec, code);
            if (qdm == null)
            {
                qdm = new QuotaDataModel();
                qdm.setName("未定义定额");
            }
            String qdmName = qdm.getName();
            if (!StringUtil.isStringEmptyOrNull(qdmName) && "未定义定额".equals(qdmName.trim()))
            {
            	qdm.setName("补充定额");
            }
        }
        // qdm is still null only when no library was stored on the quota and none could be guessed
        // from the code.
        if (qdm == null)
        {
            qdm = emptyModel;

        }
        quota.setQuotaDef(qdm.getSpec());
        quota.setWorkCode(qdm.getWorkCode());
		// The flag passed is true when the library model has no number or when the project does
		// not allow the model to be assembled.
		QuotaContentGenerator.generateQuotaContent(quota, 
				(qdm.getNumber() == null || !ListingInsertAndReplaceUtil.canAssembleQuota(project, qdm)));
		// The stone-type change runs only when the concrete dealer finds concrete material on the
		// quota.
		if (!adjustDealer.getConcreteMaterial(quota).isEmpty()) {
			stoneAdjDealer.doQuotaStoneTypeChange(quota, isChangeName);
		}
    }
	
	public void doQuotaConcreteAdjust(Quota quota,String cStren){
		ConcreteAssistant.doQuotaConcreateAdjust(quota, cStren);
	}


    private String guessSpecFromCode(String code)
    {
        // This is checked before the prefix packs, so any code of the "digits-something" form goes
        // to the special library even if a pack would also match it.
        if (code.matches(QUOTA_02_SPEC_PATTERN))
        {
            return specialPatternSpec;

        }
        for (SpecPack pack : packs)
        {
            if (pack.isPrefixOf(code))
            {
                return pack.getSpec();
            }
        }
        // A null here makes applyQuota fall back to emptyModel.
        return null;
    }

}
