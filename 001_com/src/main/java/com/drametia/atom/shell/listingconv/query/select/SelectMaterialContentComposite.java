/*
 * A material table pane that loads its columns from the material grid scheme, renders
 * MaterialDataModel rows through its own SelMateDataViewer, and offers six search fields. The
 * search handler is built from the current MateDest converted to the system source 'S', or from
 * the current 'S' type when no MateDest has been set.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.shell.listingconv.query.MaterialSearchHandler;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.query.AbstractSearchHandler;

import org.eclipse.swt.widgets.Composite;

public class SelectMaterialContentComposite extends BaseSelectContentComposite {
	/** 人材机库类型 */
	private static final String MATERIAL_GRID_SCHEME_XML = "controlCompositeMaterialGridScheme.xml";
	
	/** 系统定额源代号 */
	public static final char SYSMATE_SOURCE = 'S';

	/** 当前人材机类型 */
	private MateDest mateDes;
	
	/**
	 * Created during field initialisation, which runs after the super constructor and before the
	 * constructor body registers it for MaterialDataModel.
	 */
	private SelMateDataViewer selMateDataViewer = new SelMateDataViewer(null);

	/**
	 * Forwards the provider to the viewer, which then uses it when rendering material rows.
	 */
	public void setMateInfoProvider(ISelMateInfoProvider mateInfoProvider){
		if(selMateDataViewer != null){
			selMateDataViewer.setMateInfoProvider(mateInfoProvider);
		}
	}
	
	/**
	 * 构造
	 * 
	 * @param parent
	 *            父容器
	 * @param optionParams
	 *            可选参数
	 */
	public SelectMaterialContentComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams, MATERIAL_GRID_SCHEME_XML);
		registDataViewer(MaterialDataModel.class, selMateDataViewer);
	}

	/**
	 * 设置当前选中的人材机类型
	 * 
	 * @param mateDes
	 *            人材机类型
	 */
	public void setMateDes(MateDest mateDes) {
		this.mateDes = mateDes;
	}
	
	/**
	 * 获取当前选中的人材机类型
	 * 
	 * @return 人材机类型
	 */
	public MateDest getMateDes() {
		return mateDes;
	}

	@Override
	public AbstractSearchHandler getHandler() {
		MateDest current = null;
		if (mateDes == null) {
			// With no type set yet, the handler uses MateDestUtil's current type for source 'S'.
			current = MateDestUtil.current(SYSMATE_SOURCE);
		} else {
			// A type that has been set is converted with castTypeTo for source 'S' before
			// searching.
			current = mateDes.castTypeTo(SYSMATE_SOURCE);
		}
		return new MaterialSearchHandler(current);

	}

	@Override
	public String[] getSearchFields() {
		return new String[] { "全部", "编号", "名称", "规格", "单位", "首字母" };
	}

}
