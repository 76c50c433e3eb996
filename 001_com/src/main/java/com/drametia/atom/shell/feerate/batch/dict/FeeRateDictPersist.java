/*
 * Reads and writes fee-rate dictionary objects as UTF-8 XML, using the XStream instance provided
 * by AbstractPersistent. initXStream adds the plugin's class loader and short element aliases for
 * FeeRateDictOption and FeeRateSchemeModel. readDict resolves a path under the cost quota
 * directory and delegates to readFromLocalFile. That method returns null when the file is missing
 * or cannot be read, and migrates old item codes when the result is a FeeRateSchemeModel.
 */
package com.drametia.atom.shell.feerate.batch.dict;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.shell.feerate.batch.FeeRateSchemeModel;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.util.persistent.AbstractPersistent;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

public class FeeRateDictPersist extends AbstractPersistent {


    /**
     * 初始化XStream
     */
    @Override
    public void initXStream() {
        // The composite loader lets XStream resolve the plugin's classes when it builds objects
        // from XML.
        CompositeClassLoader classLoader = new CompositeClassLoader();
        classLoader.add(AtomShellPlugin.class.getClassLoader());
        getStream().setClassLoader(classLoader);
        // The aliases let the XML use the bare class names as element names instead of fully
        // qualified ones.
        getStream().alias("FeeRateDictOption", FeeRateDictOption.class);
        getStream().alias("FeeRateSchemeModel", FeeRateSchemeModel.class);
    }

    public Object readDict(String subFilePath) throws Exception {
        // subFilePath is appended directly to the base path, so it must carry any separator it
        // needs.
        return readFromLocalFile(SystemPathInfo.getCostQuatoFilePath() + subFilePath);
    }

    /**
     * 从本地文件读取配置<br>
     *
     * @param filePath
     * @return
     */
    public Object readFromLocalFile(String filePath) {
        Object result = null;
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // If opening, decoding or parsing fails, result stays null and null is returned.
            result = getStream().fromXML(reader);
            reader.close();
        } catch (FileNotFoundException e) {

        } catch (UnsupportedEncodingException e1) {

        } catch (IOException e) {
        } finally {
            IOUtil.close(in);
        }
        // The code migration runs only for scheme models; any other deserialized object is
        // returned unchanged.
        if (result instanceof FeeRateSchemeModel) {
            reviseJGTJJJCode(((FeeRateSchemeModel) result).getItems());
        }
        return result;
    }

    // 将系统费率项中的旧代码JGTZJJ、JGTZJJQY修正为JGTJJJ、JGTJJJQY。
    private void reviseJGTJJJCode(List<FeeRateDictOption> items) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (FeeRateDictOption option : items) {
            String code = option.getCode();
            // Only system items are rewritten, e.g. JGTZJJQY becomes JGTJJJQY by substring
            // replacement; user-defined items with those codes are left as they are.
            if (option.isSystemed() && ("JGTZJJ".equals(code) || "JGTZJJQY".equals(code))) {
                option.setCode(code.replace("JGTZJJ", "JGTJJJ"));
            }
        }
    }

    public void writeToLocalFile(Object obj, String filePath) throws Exception {
        // A null object writes nothing, and no file is created.
        if (obj == null) {
            return;
        }
        Writer writer = null;
        try {
            // FileOutputStream overwrites any existing file; exceptions reach the caller, and the
            // writer is still closed in finally.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
            getStream().toXML(obj, writer);
        } finally {
            IOUtil.close(writer);
        }
    }

}
