/*
 * Holds named double totals keyed by upper-cased flag and merges them into other IValueSet
 * instances. The backing map is created lazily on the first add or setValue. It goes back to null
 * on clear, when delete removes the last entry, and at the start of loadFromString, so a null map
 * is the empty state that every method checks for. The add overloads accumulate into an existing
 * key, the addTo overloads push each entry through the target's add, and setValueTo overwrites
 * through setValue. toString and loadFromString convert to and from a FLAG=value;FLAG=value text
 * form.
 */
package com.drametia.atom.core.costlib.summary;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.script.FuncMath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 功能说明：一个值的集合，此类提供相加，清零，输出几个基本的将值写到string中存储的方法。
 */
public class ValueSet implements IValueSet {

    /**
     * 数据仓
     */
    private Map<String, Double> values;


    /**
     * 创建数据仓
     */
    private void checkValuesNotNull() {
        if (values == null) {
            values = new HashMap<String, Double>();
        }
    }


    /**
     * 取得标志集合
     */
    public Set<String> getFlags() {
        // Returns null, not an empty set, when the map was never created or was cleared; the
        // returned set is a copy, so changing it leaves the keys intact.
        if (this.values == null) {
            return null;
        }
        Set<String> flags = new HashSet<String>();
        if (this.values.size() > 0) {
            flags.addAll(this.values.keySet());
        }
        return flags;
    }

    /**
     * 相加一个值
     * 
     * @param flag  标志
     * @param value 值
     */
    @Override
    public void add(String flag, double value) {
        // A null or empty flag is ignored and does not create the map.
        if (flag == null || "".equals(flag)) {
            return;
        }
        this.checkValuesNotNull();
        // Upper-casing makes "abc" and "ABC" the same key: add("abc", 1) then add("ABC", 2) leaves
        // ABC = 3.
        flag = flag.toUpperCase();
        if (this.values.containsKey(flag)) {
            this.values.put(flag, this.values.get(flag) + value);
        } else {
            this.values.put(flag, value);
        }
    }

    /**
     * 相加一个值
     * 
     * @param flag  标志
     * @param value 值
     * @param dec   进位位数
     */
    @Override
    public void add(String flag, double value, int dec) {
        if (flag == null || "".equals(flag)) {
            return;
        }
        this.checkValuesNotNull();
        flag = flag.toUpperCase();
        if (this.values.containsKey(flag)) {
            // The sum is rounded after adding, not each part: with dec 2, an existing 1.004 plus
            // 0.003 is rounded from 1.007.
            this.values.put(flag, FuncMath.roundFloatTo(this.values.get(flag) + value, dec));
        } else {
            this.values.put(flag, FuncMath.roundFloatTo(value, dec));
        }
    }

    /**
     * 将value合并至另一个value中。
     */
    @Override
    public void addTo(IValueSet addTo) {
        if (this.values == null) {
            return;
        }

        if (addTo == null) {
            return;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            // Goes through the target's add, so matching keys are summed there, not replaced.
            addTo.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 将value合并至另一个value中。
     * 
     * @param addTo 要被合并的值集合
     * @param dec   进位位数
     */
    @Override
    public void addTo(IValueSet addTo, int dec) {
        if (this.values == null) {
            return;
        }

        if (addTo == null) {
            return;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            addTo.add(entry.getKey(), entry.getValue(), dec);
        }
    }

    /**
     * 将value合并至另一个value中。
     * 
     * @param times 倍数
     * @param addTo 要被合并的值集合
     */
    @Override
    public void addTo(double times, IValueSet addTo) {
        if (this.values == null) {
            return;
        }

        if (addTo == null) {
            return;
        }

        // Stopping at zero keeps the target from gaining keys that hold 0, which add would
        // otherwise create.
        if (times == 0) {
            return;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            // Each value is scaled before adding: A = 2 with times 3 adds 6 to the target's A.
            addTo.add(entry.getKey(), entry.getValue() * times);
        }
    }

    /**
     * 将value合并至另一个value中。
     * 
     * @param times 倍数
     * @param addTo 要被合并的值集合
     * @param dec   进位位数
     */

    @Override
    public void addTo(double times, IValueSet addTo, int dec) {
        if (this.values == null) {
            return;
        }

        if (addTo == null) {
            return;
        }

        if (times == 0) {
            return;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            addTo.add(entry.getKey(), entry.getValue() * times, dec);
        }
    }

    /**
     * 删除一个值
     * 
     * @param flag 标志
     */
    @Override
    public void delete(String flag) {
        // Upper-cased before the null-map check, so flag must not be null.
        flag = flag.toUpperCase();
        if (values == null) {
            return;
        }
        this.values.remove(flag);
        // Dropping an emptied map restores the null state, so getFlags then returns null and count
        // returns 0.
        if (values.isEmpty()) {
            values = null;
        }
    }

    /**
     * 清空此对象
     */
    @Override
    public void clear() {
        this.values = null;
    }

    /**
     * 设定一个值
     * 
     * @param flag  标志
     * @param value 值
     */
    @Override
    public void setValue(String flag, double value) {
        this.checkValuesNotNull();
        // flag must not be null, and unlike add, an empty flag is stored here as a key.
        flag = flag.toUpperCase();
        this.values.put(flag, value);
    }

    /**
     * 取得一个值
     * 
     * @param flag 标志
     * @return 值，如果没有此标志则返回空值
     */
    @Override
    public Double getValue(String flag) {
        if (this.values == null || flag == null || "".equals(flag)) {
            return null;
        }
        flag = flag.toUpperCase();
        return values.get(flag);
    }

    /**
     * 取得标志以flag开头的值的总和
     */
    @Override
    public double getValueStartWithFlag(String flag) {
        double result = 0;
        if (this.values == null || flag == null) {
            return result;
        }
        String sflag = flag.trim().toUpperCase();
        // A blank prefix matches every key, so the total of all values is returned.
        if ("".equals(sflag)) {
            return this.total();
        }
        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            if (entry.getKey().startsWith(sflag)) {
                result += entry.getValue();
            }
        }
        return result;
    }

    /**
     * 取得标志不以flag开头的值的总和
     */
    public double getValueNotStartWithFlag(String flag) {
        double result = 0;
        if (this.values == null || flag == null) {
            return result;
        }
        String sflag = flag.trim().toUpperCase();
        if ("".equals(sflag)) {
            // Every key starts with the empty prefix, so none is counted and the sum is 0.
            return 0;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            if (!entry.getKey().startsWith(sflag)) {
                result += entry.getValue();
            }
        }
        return result;
    }

    /**
     * 取得值的总数
     */
    @Override
    public int count() {
        return this.values == null ? 0 : this.values.size();
    }

    /**
     * 取得所有值的和
     * 
     * @return double
     */
    @Override
    public double total() {
        double result = 0;
        if (this.values == null) {
            return result;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            result += entry.getValue();
        }

        return result;
    }


    /**
     * 四舍五入
     * 
     * @param range 保留小数位数
     */
    @Override
    public void round(int range) {
        if (this.values == null) {
            return;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            entry.setValue(FuncMath.roundFloatTo(entry.getValue(), range));
        }

    }


    /**
     * 将value转化成String
     */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.values != null) {
            for (Map.Entry<String, Double> entry : this.values.entrySet()) {
                // Entries appear in HashMap order, not insertion order: A=1.5 and B=2 give
                // "A=1.5;B=2.0" or the reverse.
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
        }
        if (sb.length() > 0) {
            // Removes the trailing semicolon; an empty or null map yields an empty string.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 将String值转至此对象
     */
    @Override
    public void loadFromString(String str) {
        // The old contents are dropped even when the input is null or empty, which leaves the set
        // empty.
        this.clear();
        if (str == null || "".equals(str)) {
            return;
        }
        String[] splits = str.split(";");
        this.values = new HashMap<String, Double>(splits.length);
        for (int i = 0; i < splits.length; i++) {
            String split = splits[i];
            int n = split.indexOf("=");
            // Segments with no '=' or with '=' first are skipped: "A=1.5;B=x;=3;C" loads A = 1.5
            // and B = 0.
            if (n > 0) {
                // Keys are stored as written, without the upper-casing that add and setValue
                // apply.
                String flagString = split.substring(0, n);
                String valueString = split.substring(n + 1);
                // A value that Double.valueOf cannot parse is stored as 0 instead of aborting the
                // load.
                double value = 0;
                try {
                    value = Double.valueOf(valueString);
                } catch (Exception e) {
                }
                this.values.put(flagString, value);
            }
        }
    }

    /**
     * 倍乘当前数据仓库
     * 
     * @param multiple 倍数
     */
    public void multiple(double multiple) {
        if (this.values == null) {
            return;
        }
        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            // Scales in place, and unlike addTo(times, ...), a multiple of 0 keeps every key, each
            // with value 0.
            entry.setValue(entry.getValue() * multiple);
        }
    }

    /**
     * 将各值设定至另一个值集合中。
     */
    @Override
    public void setValueTo(IValueSet setTo) {
        if (this.values == null) {
            return;
        }

        if (setTo == null) {
            return;
        }

        for (Map.Entry<String, Double> entry : this.values.entrySet()) {
            setTo.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 是否存在某个标识
     * 
     * @return true存在
     */
    @Override
    public boolean contains(String flag) {
        // The flag is upper-cased so the lookup matches keys stored by add or setValue.
        return (this.values != null && flag != null) ? this.values.containsKey(flag.toUpperCase()) : false;
    }

    /**
     * 取得数据仓对象
     */
    public Map<String, Double> getValues() {
        // Returns the live backing map, so the caller's changes alter this set; it is null after
        // clear or before the first add.
        return values;
    }


}
