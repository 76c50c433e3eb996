/*
 * Dialog that edits a report's title and, when the report takes one, its subtitle, storing both as
 * string parameters on the project. Each text field starts from the stored project parameter if
 * present, otherwise from the matching report parameter's value. On OK the title is saved for the
 * current report. The subtitle is then written according to the chosen Range: to the current
 * report's key, to each selected report's key, or project-wide under the bare subtitle prefix. An
 * empty subtitle writes empty strings, or for the project scope only clears the prefix. The
 * restore-default button reloads both fields from the report parameters without saving.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportParam;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HeadSetDialog extends CommonDialog {

	private Project project;
	private List<ReportItem> selectReports;
	private ReportItem currentRptItem;
	/**
	 * Set by setClear from the subtitle text at OK time, and read by setSubhead right after to
	 * choose between clearing and writing.
	 */
	private boolean isClearSet;
	private static final String PROJECT_PARAM_SUBHEAD = "RCP.SUBHEAD";
	private static final String PROJECT_PARAM_HEAD = "RCP.HEAD";
	private HeadSetComposite headArea;
	private HeadSetComposite subheadArea;

	public HeadSetDialog(Shell parentShell, Project project,
			List<ReportItem> selectReport, ReportItem currentRptItem) {
		super(parentShell);
		this.project = project;
		this.selectReports = selectReport;
		this.currentRptItem = currentRptItem;
		this.isClearSet = false;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainContainer = (Composite) super.createDialogArea(parent);
		mainContainer.setLayout(new GridLayout());
		// With no current report no areas are built, so okPressed and the restore-default listener
		// see a null headArea and skip all saving.
		if (currentRptItem == null) {
			return mainContainer;
		}
		headArea = new HeadSetComposite(mainContainer, "标题", project);
		initHeadTxt(headArea.getTxtHead(), "标题");
		List<ReportParam> params = currentRptItem.getRequireParams();
		// the subtitle area is only shown when the report takes a subtitle parameter
		for (ReportParam reportParam : params) {
			if (StringUtil.sameStr(reportParam.getName(), "副标题")) {
				subheadArea = new HeadSetComposite(mainContainer, "副标题",project);
				initHeadTxt(subheadArea.getTxtHead(), "副标题");
				break;
			}
		}

		return mainContainer;
	}

	private void initHeadTxt(StyledText text, String head) {
		IProjectParam param = project.getProjectParam();
		// Any stored non-null value wins over the report default, even an empty string.
		if (param.getStringParam(builtKey(head)) != null) {
			
			text.setText(param.getStringParam(builtKey(head)));
			text.setSelection(text.getText().length());
			return;
		}
		setTxtFromParams(text);
	}

	/**
	 * Matches the field's tooltip (its group name) against the report's parameter names. The first
	 * match sets the text, and no match leaves the text unchanged.
	 */
	private void setTxtFromParams(StyledText text) {
		List<ReportParam> requireParams = currentRptItem.getRequireParams();
		if (CollectionUtil.isEmpty(requireParams)) {
			return;
		}
		for (ReportParam reportParam : requireParams) {
			if (text.getToolTipText().equals(reportParam.getName())) {
				text.setText(reportParam.getValue());
				return;
			}
		}
	}

	/**
	 * Example: for report "A", "标题" gives "RCP.HEAD.A" and any other head gives "RCP.SUBHEAD.A".
	 */
	private String builtKey(String head) {
		if (StringUtil.sameStr("标题", head)) {
		return PROJECT_PARAM_HEAD + "." + currentRptItem.getName();
		}
		return PROJECT_PARAM_SUBHEAD + "." + currentRptItem.getName();
	}

	private void setSubhead() {
		HeadSetComposite.Range range = subheadArea.getRange();
		if (isClearSet) {
			// When clearing, CURRENT and SELLECTED store empty strings under their keys, while
			// PROJECT only removes keys under the subtitle prefix and stores nothing.
			switch (range) {
			case CURRENT:
				if (currentRptItem != null) {
					project.getProjectParam().setStringParam(
							builtKey("副标题"), "");
				}
				break;
			case SELLECTED:
				if (!CollectionUtil.isEmpty(selectReports)) {
					for (ReportItem item : selectReports) {
						// Builds the same key form that builtKey gives for the current report, so
						// each checked report gets its own entry.
						project.getProjectParam().setStringParam(
								PROJECT_PARAM_SUBHEAD + "." + item.getName(),
								"");
					}
				}
				break;
			case PROJECT:
				project.getProjectParam().clearKeyPrefix(PROJECT_PARAM_SUBHEAD);
				break;

			default:
				break;
			}
		} else {
			switch (range) {
			case CURRENT:
				if (currentRptItem != null) {
					project.getProjectParam().setStringParam(
							builtKey("副标题"), buildSubTitle());
				}
				break;
			case SELLECTED:
				if (!CollectionUtil.isEmpty(selectReports)) {
					for (ReportItem item : selectReports) {
						project.getProjectParam().setStringParam(
								PROJECT_PARAM_SUBHEAD + "." + item.getName(),
								buildSubTitle());
					}
				}
				break;
			case PROJECT:
				// Removes keys under the prefix before storing the text under the bare prefix key.
				project.getProjectParam().clearKeyPrefix(PROJECT_PARAM_SUBHEAD);
				project.getProjectParam().setStringParam(PROJECT_PARAM_SUBHEAD,
						buildSubTitle());
				break;

			default:
				break;
			}
		}
	}

	private String buildSubTitle() {
		return subheadArea.getTxtHead().getText();
	}

	private String buildHeadTitle() {
		return headArea.getTxtHead().getText();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置标题");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only refills the fields from report parameters; nothing is stored until OK.
		Button btnDefault = createButton(parent, 14,
				"恢复默认值", false);
		btnDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (headArea == null) {
					return;
				}
				setTxtFromParams(headArea.getTxtHead());
				if (subheadArea != null) {
					setTxtFromParams(subheadArea.getTxtHead());
				}
			}
		});
		createButton(parent, IDialogConstants.OK_ID, "应用(&S)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
	}

	@Override
	protected void okPressed() {
		if (headArea == null) {
			super.okPressed();
			return;
		}
		// Declining keeps the dialog open and stores nothing.
		if (StringUtil.isStringEmptyOrNull(buildHeadTitle())) {
			if (!DialogAssistant.openConfirm("确定要清空预览报表的标题？")) {
				return;
			}
		}
		// The title is stored before the subtitle checks, so declining the later subtitle
		// confirmation keeps the new title saved while the dialog stays open.
		setHead();
		if (subheadArea == null||subheadArea.getRange()==null) {
			super.okPressed();
			return;
		}
		// Must run before setSubhead, which branches on isClearSet.
		setClear();
		if (StringUtil.isStringEmptyOrNull(buildSubTitle())) {
			// Only an empty project-wide subtitle asks first; CURRENT and SELLECTED scopes clear
			// without a prompt.
			if (subheadArea.getRange()
					.equals(HeadSetComposite.Range.PROJECT)) {
				if (!DialogAssistant.openConfirm("确定要清空整个工程的副标题吗？")) {
					return;
				}
			}
		}
		setSubhead();
		super.okPressed();

	}

	private void setHead() {
		project.getProjectParam().setStringParam(builtKey("标题"),
				buildHeadTitle());
	}

	private void setClear() {
		if (StringUtil.isStringEmptyOrNull(buildSubTitle())) {
			isClearSet = true;
		} else {
			isClearSet = false;
		}
	}

	@Override
	protected Point getInitialSize() {
		// Shorter when there is no subtitle area, 150 pixels instead of 250.
		if (subheadArea == null) {
			return new Point(500, 150);
		}
		return new Point(500, 250);
	}
}
