/*
 * Calculates a one-quota project and stubs the economic-indicator service so that its sum-cost
 * table holds a single 工程造价 item. It then builds a template with area 100 and one group, exports
 * it to a temporary XML file, and checks the group's quantity, per-area quantity and rate in the
 * output.
 */
package com.drametia.atom.shell.jjzb.export;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.jjzb.JJZBGrp;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.transfer.jjzb.model.JJZBSumCostTabItemModel;

/**
 * 导出经济指标文件：造价汇总指标写出项目总造价与面积后，分部指标按同一总造价和面积算单方量、单方造价与占比。
 */
public class JJZBPersistentTest {

	@Test
	public void groupIndexUsesTotalAndAreaOfSumTable() throws Exception {
		CalcTestEnv.init();
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "10", "10");
		CalcTestEnv.content(quota, "R001", "R", 100, "2");
		project.calc();
		double total = quota.getTotal();
		assertTrue(total > 0);
		// 服务端给出的造价汇总指标项
		JJZBSumCostTabItemModel zj = JSON.parseObject("{\"code\":\"ZJ\",\"name\":\"工程造价\"}",
				JJZBSumCostTabItemModel.class, Feature.SupportNonPublicField);
		// The dynamic proxy answers getSumCostTab with the single item and returns null from every
		// other method.
		ServiceFactory.registerService(IJJZBService.class, (IJJZBService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IJJZBService.class }, (p, m, a) -> "getSumCostTab".equals(m.getName())
						? Collections.singletonList(zj) : null));

		JJZBTemplate template = new JJZBTemplate(Collections.<CostItem>singletonList(quota));
		template.setTemplateInfo("T1", "住宅");
		template.setArea(100);
		JJZBGrp grp = new JJZBGrp();
		grp.setName("土石方工程");
		grp.setQty(50);
		// Quantity 50 over area 100 gives a per-area quantity of 0.50, and a quarter of the
		// project total gives a rate of 25.00.
		grp.setTotal(total / 4);
		template.getGrpListingGrps().add(grp);

		File file = File.createTempFile("jjzb", ".xml");
		file.deleteOnExit();
		new JJZBPersistent().export(template, file.getPath());
		// All whitespace is stripped, so the checks ignore the exporter's indentation and line
		// breaks.
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
		assertTrue(xml, xml.contains("<ENTITYITEM><NAME>土石方工程</NAME><QUANTITY>50.00</QUANTITY>"));
		assertTrue(xml, xml.contains("<AVQUANTITY>0.50</AVQUANTITY>"));
		assertTrue(xml, xml.contains("<RATE>25.00</RATE>"));
	}
}
