/*
 * Reads a CSV price list into MaterialCsv records: each row whose third column contains 税前 becomes
 * a name and spec entry, priced at the average of its non-empty cells from the fourth column on.
 * read checks the file's leading bytes through isCsv first and returns an empty list for an OLE2
 * file. isChange separately reports whether the first record's first cell contains 名称. Each
 * reading method opens and closes its own stream.
 */
package com.drametia.atom.shell.project.material.excel.utils;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsv;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class MaterialZcCSVUtil {
    private String fileName;
    /**
     * Replaced with a new list on each read call.
     */
    private List<MaterialCsv> materialCsvs;

    public MaterialZcCSVUtil(String fileName) {
        this.fileName = fileName;
    }

    public List<MaterialCsv> read() {
        // 读取CSV文件
        FileInputStream inputStream = null;

        try {
            materialCsvs = new ArrayList();
            if (!isCsv()) {//不是CSV文件，直接返回
                return materialCsvs;
            }
            inputStream = new FileInputStream(fileName);
            // withNullString("") turns empty cells into null, hence the null test on the type;
            // text is decoded as UTF-8.
            Iterable<CSVRecord> records = CSVFormat.DEFAULT.withNullString("").parse(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
            for (CSVRecord record : records) {
                String type = record.get(2);
                // Header rows are skipped as well unless their third cell contains 税前.
                if (type == null || !type.contains("税前")) {//只读取是税前的材料
                    continue;
                }
                MaterialCsv materialCsv = new MaterialCsv();
                String name = record.get(0);
                String spec = record.get(1);
                Double price = getAveragePrice(record);
                materialCsv.setName(name);
                materialCsv.setSpec(spec);
                materialCsv.setPrice(price);
                materialCsvs.add(materialCsv);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(inputStream);
        }
        return materialCsvs;
    }

    /**
     * 获取税前月平均价格
     */
    private Double getAveragePrice(CSVRecord record) {
        // Example: cells "", "10", "12.5" after the third column give a total of 22.5 over 2
        // values, a price of 11.25; a row with all of these empty gives 0.
        int size = record.size();
        Double total = 0d;
        int num = 0;
        for (int i = 3; i < size; i++) {
            String value = record.get(i);
            if (StringUtil.isEmpty(value)) {
                continue;
            }
            total += Double.valueOf(value);
            num++;
        }
        Double price = 0d;
        if (num != 0) {
            price = FuncMath.roundFloatTo(total / num, -3);
        }
        return price;
    }

    /**
     * Returns false for an empty file or an I/O error.
     */
    public boolean isChange() {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileName);
            Iterable<CSVRecord> records = CSVFormat.DEFAULT.withNullString("").parse(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
            Iterator iterator = records.iterator();
            if (iterator.hasNext()) {
                CSVRecord csvRecord = (CSVRecord) iterator.next();
                String name = csvRecord.get(0);
                if (name != null && name.contains("名称")) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            IOUtil.close(inputStream);
        }
        return  false;
    }
    /**
     * Returns an empty array for an empty fileName, otherwise a one-element array from
     * FileUtil.getTrueFileName.
     */
    public String[] getTureFileName() {
        if (StringUtil.isEmpty(fileName)) {
            return new String[0];
        }
        List<String> strings = new ArrayList<>();
        String name = FileUtil.getTrueFileName(fileName);
        strings.add(name);
        return strings.toArray(new String[0]);
    }
    public  String getFileName() {
        return fileName;
    }
    public boolean isCsv() {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileName);
            byte[] b = new byte[4];
            // Reads up to four bytes; a shorter file leaves zeros at the end of b, and a file that
            // can't be opened or read counts as not CSV.
            inputStream.read(b, 0, b.length);

            // 将文件头转换为16进制，D0CF11E0 是OLE2（xls）文件头
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
                int v = b[i] & 0xFF;
                String hv = Integer.toHexString(v);
                // Pads single hex digits so each byte gives exactly two characters, e.g. 0x0A
                // becomes "0a".
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            String code = sb.toString().toUpperCase();
            return !code.contains("D0CF11E0");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            IOUtil.close(inputStream);
        }

    }


}
