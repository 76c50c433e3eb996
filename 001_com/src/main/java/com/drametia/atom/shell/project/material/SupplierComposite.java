/*
 * A read-only panel that shows a supplier's contact details as label and text pairs in a
 * four-column grid. The constructor builds all the fields once with empty text. fillSupplierInfo
 * copies values from a Supplier, or blanks them when given null, into both the string fields and
 * the matching text widgets.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.transfer.listing.model.Supplier;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SupplierComposite extends HComposite {

	/**
	 * These strings hold the values last shown, and give the initial empty text when the widgets
	 * are created.
	 */
	private String name = "";
	private String addr = "";
	private String contrasts = "";
	private String tel = "";
	private String qq = "";
	private String email = "";
	private String web = "";
	private String scope = "";

	private HText txtName;
	private HText txtAddr;
	private HText txtContrasts;
	private HText txtTel;
	private HText txtQQ;
	private HText txtEmail;
	private HText txtWeb;
	private HText txtScope;

	public SupplierComposite(Composite parent) {
		super(parent, 0);

		// Four columns hold two label/value pairs per row. Fields that span three columns take a
		// full row.
		GridLayout layout = new GridLayout(4, false);
		// Zero margins let the panel sit flush inside its parent.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		
		createSupInfoPart();
	}

	private void createSupInfoPart() {
		// Row 1: the name fills the rest of the row (span 3).
		createLabel(this, "名称：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtName = WidgetFactory.createText(this, name, SWT.BORDER | SWT.READ_ONLY);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		// Row 2: contact and phone share one row, each value taking one column.
		createLabel(this, "联系人：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtContrasts = WidgetFactory.createText(this, contrasts, SWT.BORDER | SWT.READ_ONLY);
		txtContrasts.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(this, "电话：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtTel = WidgetFactory.createText(this, tel, SWT.BORDER | SWT.READ_ONLY);
		txtTel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Row 3: QQ and email share one row.
		createLabel(this, "QQ：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtQQ = WidgetFactory.createText(this, qq, SWT.BORDER | SWT.READ_ONLY);
		txtQQ.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(this, "邮箱：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtEmail = WidgetFactory.createText(this, email, SWT.BORDER | SWT.READ_ONLY);
		txtEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Rows 4 to 6: website, address and business scope each span the full width.
		createLabel(this, "网址：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtWeb = WidgetFactory.createText(this, web, SWT.BORDER | SWT.READ_ONLY);
		txtWeb.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		createLabel(this, "地址：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtAddr = WidgetFactory.createText(this, addr, SWT.BORDER | SWT.READ_ONLY);
		txtAddr.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		createLabel(this, "经营范围：").setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		txtScope = WidgetFactory.createText(this, scope, SWT.BORDER | SWT.READ_ONLY);
		txtScope.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		
	}

	public void fillSupplierInfo(Supplier supplier) {
		// Null clears every field, so the panel can be reset when no supplier is chosen.
		if (supplier == null) {
			name = "";
			addr = "";
			contrasts = "";
			tel = "";
			qq = "";
			email = "";
			web = "";
			scope = "";

		} else {
			name = supplier.getName();
			// The address comes from getAdd and the contact person from getContacts.
			addr = supplier.getAdd();
			contrasts = supplier.getContacts();
			tel = supplier.getTel();
			qq = supplier.getQQ();
			email = supplier.getEmail();
			web = supplier.getWeb();
			scope = supplier.getScope();
		}

		// The widgets are updated only here; changing the string fields alone does not refresh the
		// display.
		txtName.setText(name);
		txtAddr.setText(addr);
		txtContrasts.setText(contrasts);
		txtTel.setText(tel);
		txtQQ.setText(qq);
		txtEmail.setText(email);
		txtWeb.setText(web);
		txtScope.setText(scope);
		
	}

}
