/*
 * Holds the settings and results of a bid evaluation: a calculation type, an evaluation category
 * and numeric parameters and scores. It only stores values through getters and setters and
 * computes nothing itself, so any derivation is done by whoever fills it.
 */
package com.drametia.atom.cost.business.project;

public class ProjectBidModel {
    //计算类别
    public enum CalcType {
        //甲种
        CALC_A("甲种"),
        //乙种
        CALC_B("乙种");

        /**
         * Enum constants are single shared instances, so setType changes this label for every user
         * of the constant.
         */
        private String type;

        CalcType(String name) {
            this.type = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
    public enum CalcCategory {
        //最低投标价中标法
        CALC_LOWEST ("最低投标价中标法"),
        //综合评估
        CALC_SYN ("综合评估法");

        /**
         * As with CalcType, setType relabels the shared constant everywhere it is used.
         */
        private String type;

        CalcCategory(String name) {
            this.type = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }


    /**
     * Both enum fields stay null until set.
     */
    private CalcType calcType;//计算类别
    private CalcCategory calcCategory;//计算种类

    /**
     * All double fields start at 0.0 and cValue at null until their setters run.
     */
    private double aValue; //A值
    private double bValue ; //B值
    /**
     * Unlike the other parameters, C is kept as a String, so it carries no numeric range here.
     */
    private String cValue ;//C值
    private double kValue;//K值
    private double bidScore;//投标价得分
    private double bidStandard;//投标基准

    private double scoreBase;//评分基准

    /**
     * zlje, zygc and jgcl are plain stored values with no logic in this class.
     */
    private double zlje;
    private double zygc ;
    private double jgcl;


    public CalcType getCalcType() {
        return calcType;
    }

    public CalcCategory getCalcCategory() {
        return calcCategory;
    }

    public double getBidScore() {
        return bidScore;
    }

    public double getBidStandard() {
        return bidStandard;
    }

    public double getaValue() {
        return aValue;
    }

    public double getbValue() {
        return bValue;
    }

    public String getcValue() {
        return cValue;
    }

    public double getkValue() {
        return kValue;
    }

    public void setCalcType(CalcType calcType) {
        this.calcType = calcType;
    }

    public void setCalcCategory(CalcCategory calcCategory) {
        this.calcCategory = calcCategory;
    }

    public void setBidScore(double bidScore) {
        this.bidScore = bidScore;
    }

    public void setBidStandard(double bidStandard) {
        this.bidStandard = bidStandard;
    }

    public void setaValue(double aValue) {
        this.aValue = aValue;
    }

    public void setbValue(double bValue) {
        this.bValue = bValue;
    }

    public void setcValue(String cValue) {
        this.cValue = cValue;
    }

    public void setkValue(double kValue) {
        this.kValue = kValue;
    }

    public double getScoreBase() {
        return scoreBase;
    }

    public void setScoreBase(double scoreBase) {
        this.scoreBase = scoreBase;
    }

    public double getZlje() {
        return zlje;
    }

    public void setZlje(double zlje) {
        this.zlje = zlje;
    }

    public double getZygc() {
        return zygc;
    }

    public void setZygc(double zygc) {
        this.zygc = zygc;
    }

    public double getJgcl() {
        return jgcl;
    }

    public void setJgcl(double jgcl) {
        this.jgcl = jgcl;
    }
}
