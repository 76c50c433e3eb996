/*
 * Keyed collection of double values. Values can be added, merged into another set (optionally
 * scaled by a percentage or rounded to a precision), copied over, read, deleted and rounded. The
 * collection can also be counted, totalled and loaded from text.
 */
package com.drametia.atom.core.costintf;

public interface IValueSet {

    public void add(String Key, double Value);
    public void add(String Key, double Value, int precision);
    public void addTo(IValueSet otherVS);
    public void addTo(IValueSet otherVS, int precision);
    public void addTo(double percent100, IValueSet otherVS);
    public void addTo(double percent100, IValueSet otherVS, int precision);
    public void delete(String Key);
    public void clear();

    public void setValue(String key, double value);
    public Double getValue(String key);
    public boolean contains(String key);
    public double getValueStartWithFlag(String FlagKey);

    public int count();

    public double total();
    public void round(int precision);
    public void loadFromString(String text);

    public void setValueTo(IValueSet otherVS);

}
