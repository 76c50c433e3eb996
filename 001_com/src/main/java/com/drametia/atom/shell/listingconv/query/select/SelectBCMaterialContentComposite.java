/*
 * Content table for selecting materials, built from its own grid scheme file, with a
 * SelBCMateDataViewer registered for MaterialDataModel rows. Searches use a MaterialSearchHandler
 * for the set material destination converted to source type C. When no destination is set, the
 * current destination of that type is used.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.listingconv.query.MaterialSearchHandler;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.mole.query.AbstractSearchHandler;

import org.eclipse.swt.widgets.Composite;

public class SelectBCMaterialContentComposite extends BaseSelectContentComposite {

	
	private static final String MATERIAL_GRID_SCHEME_XML2 = "controlCompositeMaterialGridScheme2.xml";
	
	private static final char USERMATE_SOURCE = 'C';
	
	private MateDest mateDes;
	
	private SelMateDataViewer selMateDataViewer = new SelBCMateDataViewer();
	
	


	public SelMateDataViewer getSelMateDataViewer() {
		return selMateDataViewer;
	}

	public void setSelMateDataViewer(SelMateDataViewer selMateDataViewer) {
		this.selMateDataViewer = selMateDataViewer;
	}
	
	@Override
	protected GridProperty getColumnProperty() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Outside ERP mode, the fields from MaterialUtil.getMateUnuseProp are excluded before the
		// scheme is read.
		if (!GlobalParams.isErpEnable()) {
			columnPersist.setUnUseFields(MaterialUtil.getMateUnuseProp());
		}
		return columnPersist.readScheme(schemeName);
	}

	public SelectBCMaterialContentComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams, MATERIAL_GRID_SCHEME_XML2);
		// The selMateDataViewer initializer has already run here, because super returns first. A
		// viewer set later through setSelMateDataViewer is not registered by that setter.
		registDataViewer(MaterialDataModel.class, selMateDataViewer);
	}

	public void setMateDes(MateDest mateDes){
		this.mateDes = mateDes;
	}
	
	
	public MateDest getMateDes() {
		return mateDes;
	}

	@Override
	public AbstractSearchHandler getHandler() {
		MateDest current = null;
		// A null destination falls back to MateDestUtil.current for type C; otherwise the set
		// destination is cast to that type.
		if(mateDes == null){
			current = MateDestUtil.current(USERMATE_SOURCE);
		}else{
			current = mateDes.castTypeTo(USERMATE_SOURCE);
		}
		return new MaterialSearchHandler(current);
	}

	@Override
	public String[] getSearchFields() {
		// Search field labels in display order: all, code, name, specification, unit, initials.
		return new String[] { "全部", "编号", "名称", "规格", "单位", "首字母" };
	}

}
