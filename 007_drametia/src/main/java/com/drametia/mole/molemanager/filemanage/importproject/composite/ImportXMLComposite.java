/*
 * Builds the import settings panel for XML project files on top of ImportComposite. setFilePath
 * first scans the file's header with a StAX reader, collecting version, file title, category,
 * calculation type, project name and any cost quota and fee level settings. It then uses those
 * fields to choose the cost quota, fee level, city and project name in the shared widgets. The
 * same fields later decide isImportCtrlPrice and the calculation type that fillPdm writes into the
 * project model. Because of this, the scan must finish before any of these run.
 */
package com.drametia.mole.molemanager.filemanage.importproject.composite;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.mole.molemanager.importproject.ImportComposite;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ImportXMLComposite extends ImportComposite {

	/**
	 * version and wjmc start at the 2017 values, so a file with no GCZJWJ or JingJiBiao element is
	 * treated as 2017. If that element exists but lacks the attribute, the field becomes null.
	 */
	private String version = XML_TYPE.XML2017.getVersion();
	private String wjmc = XML_TYPE.XML2017.getTitle();
	/**
	 * Only costQuotaName and costLevel are cleared at the start of each scan. The other fields
	 * read from the file keep their previous values when a new file lacks them.
	 */
	private String costQuotaName = null;
	private String costLevel = null;
	private String jsms = null;
	//工程名称
	private String gcmc = null;
	//文件的编制类别(BZLB)
	private String fileBZLB;
	//重新套定额按钮
	private Button applyQuotaBtn;
	//计价类型
	private String jjlx;


	public ImportXMLComposite(Composite parent, String filePath, int style) {
		super(parent, filePath, style);
		setFilePath(filePath);
	}

	@Override
	protected void createCtrlPriceButton(Composite cmpContainer) {
		applyQuotaBtn = new HButton(cmpContainer, SWT.CHECK);
		applyQuotaBtn.setText("重套定额");
	}

	public boolean isApplyQuota() {
		// Returns false while the check box has not been created yet.
		if (applyQuotaBtn != null && applyQuotaBtn.getSelection()) {
			return true;
		}
		return false;
	}

	@Override
	protected void createTaxArea(HGroup grpMain, GridData gd) {
		//不显示
	}

	@Override
	protected void fillTax() {
		//不填充
	}

	@Override
	public boolean isImportCtrlPrice() {
		//fileBZLB不能为空，且不是清单类别
		if (StringUtil.isEmpty(fileBZLB) || fileBZLB.contains("清单")) {
			return false;
		}
		return true;
	}

	@Override
	protected List<String> getCostQuotaRuleFiles() {
		List<String> ruleFiles = new ArrayList<>();
		ruleFiles.add(CostQuotaNameEnum.FJ17.getName());
		ruleFiles.add(CostQuotaNameEnum.XM17.getName());
		return ruleFiles;
	}

	@Override
	public void setFilePath(String filePath) {
		if (filePath == null) {
			return;
		}
		// A null path returns early, so the previous path and all parsed fields stay as they were.
		this.filePath = filePath;
		//解析XML模板主要是确认是什么XML
		setImortCtrlPrice();
		// If wjmc matches none of the three titles, no quota is chosen here, and only a
		// costQuotaName read from the file can choose one.
		if (XML_TYPE.XML2017.getTitle().equals(wjmc)) {
			// 设置费用定额类型
			autoLocateCostQuota(CostQuotaNameEnum.FJ17.getName());
		} else if (XML_TYPE.XML2016.getTitle().equals(wjmc)) {
			autoLocateCostQuota(CostQuotaNameEnum.FJ16.getName());
		} else if (XML_TYPE.XML2011.getTitle().equals(wjmc)) {
			autoLocateCostQuota(CostQuotaNameEnum.FJ13.getName());
		}
		setBLZB("投标报价");
		//新版本如果有费用定额信息，有取费层次，有工程名称，按照原文件里面来
		if (!StringUtil.isStringEmptyOrNull(costQuotaName)) {
			// This runs after the title-based choice, so a cost quota named in the file overrides
			// it.
			autoLocateCostQuota(costQuotaName);
		}
		if (!StringUtil.isStringEmptyOrNull(costLevel)) {
			setCostTypeCombSelect(costLevel);
		}
		// 针对招标文件导入
		if(filePath.endsWith(".ZB")) {
			cmbCity.setText("厦门");
			//触发cmbCity的选择事件
			cmbCity.notifyListeners(SWT.Selection, new Event());
		}
		// The project name from the file wins. Otherwise the file name minus its last extension is
		// used, e.g. "a.b.xml" gives "a.b".
		if (!StringUtil.isStringEmptyOrNull( gcmc)) {
			setPrjName(gcmc);
		} else {
			// 设置工程文件名称
			File file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			String name = file.getName();
			int pos = name.lastIndexOf('.');
			if (pos >= 0) {
				setPrjName(name.substring(0, pos));
			} else {
				setPrjName(name);
			}
		}
	}

	private void setImortCtrlPrice() {
		if (filePath == null) {
			return;
		}
		costQuotaName = null;
		costLevel = null;
		File file = new File(this.filePath);
		if (!file.exists()) {
			return;
		}
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing joins adjacent character data into one text event.
		factory.setProperty("javax.xml.stream.isCoalescing", true);
		// 不解析外部实体
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Reader inputReader = null;
		try {
			//读取文件编码
			String encoding = FileCharsetDetector.isUTF8Encoding(filePath);
			if (encoding == null) {
				// GB18030 is the fallback whenever the detector returns null.
				encoding = "GB18030";
			}
			inputReader = FileUtil.getExcludeBomInputStream(filePath, encoding);
			XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
			// Scanning stops at the GCTZ end tag, or at the end of the document if that tag never
			// appears.
			while (reader.hasNext()) {  //文件最后一个标签结束，循环跳出
				int event = reader.next();
				// 开始标签
				if (event == XMLStreamReader.START_ELEMENT) {
					if ("GCZJWJ".equalsIgnoreCase(reader.getLocalName())
							|| "JingJiBiao".equalsIgnoreCase(reader.getLocalName())) {
						Map<String, String> attributes = getNodeAttributes(reader);
						fileBZLB = attributes.get("BZLB");
						// 不同版本 获取属性值方式不同
						version =  attributes.get("VER");
						if (version == null) {
							version = attributes.get("Ver");
						}
						wjmc= attributes.get("ZXBZMC");
						if (wjmc == null) {
							wjmc = attributes.get("WJMC");
						}
						jsms = attributes.get("JSMS");
						gcmc = attributes.get("GCMC");
						jjlx =attributes.get("JJLX");
						continue;
					}
					if (StringUtil.sameStr("TZXM", reader.getLocalName())) {
						Map<String, String> attributes = getNodeAttributes(reader);
						String mc = attributes.get("TZMC");
						if (StringUtil.sameStr("费用定额", mc)) {
							// Only TZXM elements whose TZMC is "费用定额" or "取费层次" are used. If
							// several match, the last one read wins.
							costQuotaName = attributes.get("TZNR");
						} else if ("取费层次".equals(mc)) {
							costLevel = attributes.get("TZNR");
						}
					}
				} else if (event == XMLStreamReader.END_ELEMENT) {
					// 读到GCTZ结束标签即停止解析
					if (StringUtil.sameStr("GCTZ", reader.getLocalName())) {
						break;
					}
				}
			}
		} catch (XMLStreamException e) {
			// A parse error is printed and swallowed, so fields keep whatever was read before the
			// error. The reader is still closed in finally.
			e.printStackTrace();
		} finally {
			IOUtil.close(inputReader);
		}
	}

	/**
	 * 重写方法，导入xml的时候，工程模型的计价根据文件取
	 * @return 工程模型
	 */
	@Override
	public ProjectDataModel fillPdm() {
		// Starts from the model the base class builds and replaces only its calculation type. If
		// jjlx is empty, the base value stays.
		ProjectDataModel pdModel = super.fillPdm();
		//重写计价
		if (!StringUtil.isEmpty(jjlx)) {
			// 工程量清单计价切换成清单计价
			if ("工程量清单计价".equals(jjlx)) {
				// The mapping overwrites the jjlx field itself, so later calls already see "清单计价".
				jjlx = "清单计价";
			}
			pdModel.setCalcType(jjlx);
		}
		return pdModel;
	}

	public String getJsms() {
		return jsms;
	}

	public String getWjmc() {
		return wjmc;
	}

	public String getCostQuotaName() {
		return costQuotaName;
	}

	public String getCostLevel() {
		return costLevel;
	}

	public String getVersion() {
		return version;
	}

	public String getFileBZLB() {
		return fileBZLB;
	}

	public void setFileBZLB(String fileBZLB) {
		this.fileBZLB = fileBZLB;
	}


}
