/*
 * Exports a template through the inherited persistence path, registering the PROJECT alias and
 * three converters that share one context built from the template's cost items.
 */
package com.drametia.atom.shell.jjzb.export;

import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.basic.config.persistent.CommonPersistent;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.IOException;

public class JJZBPersistent extends CommonPersistent {
	
	private JJZBTemplate template;
	
	@Override
	public void export(Object obj, String fileName) throws IOException {
		// Stored before the inherited export runs, because getXStream reads it to build the
		// context; it has to be set before the stream is configured.
		template = (JJZBTemplate)obj;
		super.export(obj, fileName);
	}

	@Override
	protected XStream getXStream() {
		XStream xs = super.getXStream();
		
		xs.alias("PROJECT", JJZBTemplate.class);
		
		//构建转换环境上下文JJZBConvertContext
		JJZBConvertContext context = new JJZBConvertContext(template.getCostItems());
		configXStream(xs, new JJZBConvert[] {
				new JJZBTemplateConvert(context),
				new JJZBFeatureConvert(context),
				new JJZBGrpConvert(context)
		});
		
		return xs;
	}
	
	protected void addClassLoader(CompositeClassLoader classLoader) {
        // Adds the class loader that loaded AtomPlugin to the composite loader.
        classLoader.add(AtomPlugin.class.getClassLoader());
    }
}
