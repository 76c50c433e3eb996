/*
 * The wizard's second page, which collects the new project's name, code and pricing options, then
 * builds and validates the project model. Option lists are read from SystemOption at construction
 * and poured into read-only combos when the control is built. Choosing a city refills the town
 * combo, and a cost template whose name holds a listed city selects that city. fillProjectData
 * creates the model through the filler, copies the widget values into it, validates it with the
 * same filler, and stores it in the shared ImportConfig.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.shell.excel.implisting.IProjectDataFiller;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProjectPage extends WizardPage {
	private Text nameText;
	private Text numberText;
	private Button listingButton;
	private Button quotaButton;
	private Combo bzlxCombo;
	private Combo qylbCombo;
	private Combo sjCombo;
	private Combo cityCombo;
	private Combo townCombo;
	private Combo costQuotaCombo;
	private Combo slsCombo;
	private OptionList projList;
	private OptionList surveyList;
	private ImportConfig config;
	private ICostQuotaFileService costQuotaFileService;
	private IProjectDataFiller filler;
	/**
	 * City options from the project option list; never null after construction, since a missing
	 * list or type leaves it empty.
	 */
	private List<Option> areaOptions;

	public ProjectPage(ImportConfig importConfig, IProjectDataFiller filler) {
		// ImportWizard.performFinish finds this page by the name "project".
		super("project");
		costQuotaFileService = ServiceFactory
				.createService(com.drametia.atom.service.inf.ICostQuotaFileService.class);
		setTitle("新建工程");
		projList = SystemOption.getOptionList("工程信息");
		surveyList = SystemOption.getOptionList("概况信息");
		if (projList != null)
			areaOptions = projList.getOptionListByType("city");
		if (areaOptions == null)
			areaOptions = new ArrayList<Option>();
		config = importConfig;
		this.filler = filler;
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// nameText exists here because createControl runs before the page is first shown.
		if (visible)
			nameText.setFocus();
	}

	public void createControl(Composite parent) {
		// A two-column grid of a right-aligned label and a stretched control; the two radio
		// buttons and the two area combos sit in inner composites with fixed bounds instead.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		setControl(container);
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("工程名称");
		nameText = new Text(container, SWT.BORDER);
		nameText.setToolTipText("文件名不能包含以下任何字符之一\n\\/:*?\"<>|");
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nameText.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				String str = Character.toString(e.character);
				// Setting doit to false cancels the keystroke, so characters from the set \ / : *
				// ? " < > | cannot be typed into the name.
				e.doit = !str.matches("[\\\\/:*?\"<>|]");
				super.keyPressed(e);
			}
		});
		Label label1 = new Label(container, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label1.setText("工程编号");
		numberText = new Text(container, SWT.BORDER);
		numberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label label2 = new Label(container, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label2.setText("编制类型");
		bzlxCombo = new Combo(container, SWT.READ_ONLY);
		bzlxCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label label3 = new Label(container, SWT.NONE);
		label3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label3.setText("计价方式");
		Composite composite = new Composite(container, SWT.NONE);
		listingButton = new Button(composite, SWT.RADIO);
		listingButton.setBounds(7, 3, 102, 16);
		listingButton.setSelection(true);
		listingButton.setText("清单计价");
		quotaButton = new Button(composite, SWT.RADIO);
		quotaButton.setBounds(111, 3, 93, 16);
		quotaButton.setText("定额计价");
		Label label_3 = new Label(container, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setText("企业劳保");
		qylbCombo = new Combo(container, SWT.READ_ONLY);
		qylbCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label label4 = new Label(container, SWT.NONE);
		label4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label4.setText("税    金");
		sjCombo = new Combo(container, SWT.READ_ONLY);
		sjCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setText("地    区");
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		Composite composite_1 = new Composite(container, SWT.NONE);
		cityCombo = new Combo(composite_1, SWT.READ_ONLY);
		cityCombo.setBounds(1, 4, 87, 20);
		townCombo = new Combo(composite_1, SWT.READ_ONLY);
		townCombo.setBounds(93, 4, 87, 20);
		Label label_2 = new Label(container, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_2.setText("取费模板");
		costQuotaCombo = new Combo(container, SWT.READ_ONLY);
		costQuotaCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		Label label_21 = new Label(container, SWT.NONE);
		label_21.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1,
				1));
		label_21.setText("碎 砾 石");
		slsCombo = new Combo(container, SWT.READ_ONLY);
		slsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		ColorUtils.setControlBackground(container);
		// Listeners are attached before initComboItems; its programmatic select(0) calls do not
		// fire them, which is why the town list is also filled directly there.
		bindCityAndTownRelation();
		initComboItems();
	}

	/**
	 * Links the combos: picking a cost template may pick a city, and picking a city refills the
	 * towns.
	 */
	private void bindCityAndTownRelation() {
		costQuotaCombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				String text = costQuotaCombo.getText();
				// Only this one city name is matched, and only if the city combo lists it;
				// otherwise the city is left alone.
				if (text.contains("厦门")) {
					int idx = cityCombo.indexOf("厦门");
					if (idx >= 0) {
						cityCombo.select(idx);
						// select() fires no selection event, so the city listener is triggered by
						// hand to refresh the towns.
						cityCombo.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		cityCombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// City entries line up index for index with areaOptions; an index past the list
				// does nothing.
				if (cityCombo.getSelectionIndex() >= areaOptions.size())
					return;
				Option o = areaOptions.get(cityCombo
						.getSelectionIndex());
				// A city with no item list leaves the current town entries in place.
				if (o.getOptionItemList() != null) {
					townCombo.removeAll();
					for (OptionItem oi : o.getOptionItemList())
						townCombo.add(oi.getName());

					townCombo.select(0);
				}
			}
		});
		cityCombo.setVisibleItemCount(10);
		townCombo.setVisibleItemCount(10);
	}

	private void initComboItems() {
		// Items for a single named option come from getOptionItems, while those for a whole option
		// type come from getOptions.
		bzlxCombo.setItems(getOptionItems(surveyList, "编制类型"));
		qylbCombo.setItems(getOptions(projList, "qylb"));
		sjCombo.setItems(getOptions(projList, "taxType"));
		slsCombo.setItems(getOptionItems(surveyList, "碎砾石"));
		List<String> files = costQuotaFileService.getCostQuotaFiles();
		if (files != null)
			costQuotaCombo.setItems(files
					.toArray(new String[files.size()]));
		// The town combo starts with the towns of the first city, matching the select(0) on the
		// city combo below.
		if (!areaOptions.isEmpty()) {
			List<String> ops = new ArrayList<String>();
			for (Option option : areaOptions)
				ops.add(option.getName());

			cityCombo.setItems(ops
					.toArray(new String[ops.size()]));
			ops.clear();
			areaOptions.get(0).getNameList(ops);
			townCombo.setItems(ops.toArray(new String[ops
					.size()]));
		}
		// Each combo starts on its first entry; an empty combo stays unselected.
		for (Combo combo : new Combo[] { bzlxCombo, qylbCombo, sjCombo,
				slsCombo, costQuotaCombo, cityCombo, townCombo })
			combo.select(0);

	}

	/**
	 * Gathers the names of every option of the given type into one array, option by option; a
	 * missing list or type gives an empty array.
	 */
	private String[] getOptions(OptionList list, String type) {
		if (list != null) {
			List<Option> options = list.getOptionListByType(type);
			if (options != null) {
				List<String> names = new ArrayList<String>();
				for (Option option : options)
					option.getNameList(names);

				return names.toArray(new String[names
						.size()]);
			}
		}
		return new String[0];
	}

	/**
	 * Names of one option looked up by name; a missing list or option gives an empty array.
	 */
	private String[] getOptionItems(OptionList list, String optionName) {
		if (list != null) {
			Option option = list.getOptionByName(optionName);
			if (option != null) {
				List<String> names = new ArrayList<String>();
				option.getNameList(names);
				return names
						.toArray(new String[names.size()]);
			}
		}
		return new String[0];
	}

	/**
	 * Validity is decided by the filler; its messages, one per line, are shown only on failure,
	 * and focus then returns to the name field.
	 */
	public boolean isProjectDataValid(ProjectDataModel model) {
		List<String> infos = new ArrayList<String>();
		boolean flag = filler.isDataValid(model, infos);
		if (!flag && !infos.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			String info;
			for (Iterator<String> iterator = infos.iterator(); iterator.hasNext(); sb
					.append(info).append("\n"))
				info = iterator.next();

			DialogAssistant.openInfomation(sb.toString().replace("&", "&&"));
			nameText.setFocus();
			return flag;
		} else {
			return flag;
		}
	}

	/**
	 * The model is stored in the config even when invalid; the wizard then stays open, and the
	 * next attempt replaces it.
	 */
	public boolean fillProjectData() {
		ProjectDataModel model = getProjectDataModel();
		boolean flag = isProjectDataValid(model);
		config.setModel(model);
		return flag;
	}

	private ProjectDataModel getProjectDataModel() {
		ProjectDataModel model = filler.create();
		// One timestamp serves as both the creation and the modification date.
		Date now = new Date();
		model.setCreateDate(now);
		model.setModifyDate(now);
		model.setName(nameText.getText());
		model.setCode(numberText.getText());
		model.setType(bzlxCombo.getText());
		model.setCalcType(listingButton.getSelection() ? "清单计价" : "定额计价");
		model.setQylb(qylbCombo.getText());
		model.setTax(sjCombo.getText());
		model.setCity(cityCombo.getText());
		model.setCounty(townCombo.getText());
		model.setRuleFileName(costQuotaCombo.getText());
		model.setScreeType(slsCombo.getText());
		// Runs after the widget values are set, so any field the filler also sets takes the
		// filler's value.
		filler.fill(model);
		return model;
	}
}
