package com.drametia.atom.core.costlib.script;

import com.drametia.support.tools.FormatUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Formatter;
import java.util.Locale;

/**
 * 数值处理函数 <br>
 * <p>规则说明</p>
 * 精度取最大值9,所有方法根据精度获取小数位
 */
public class FuncMath {
	// 默认最大精度,先按最大精度四舍五入
	private static final int OVER_ALL_PRECISION = 9;
	// 最小数
	private static double MINNUM = 1e-10;

	/**
	 * 绝对值不小于1时保留roundDec位小数，否则保留validDec位有效数字
	 * @param num 输入数
	 * @param roundDec 绝对值不小于1时保留的小数位 
	 * @param validDec 绝对值小于1时保留的有效位
	 * @return 处理后的数值
	 */
	public static double smartRound(double num, int roundDec, int validDec) {
        // With 1 or more in absolute value, dec is decimal places; otherwise significant digits.
        if (num >= 1 || num <= -1)
        {
            return roundFloatTo(num, roundDec);
        }
        else
        {
            return roundValid(num, validDec);
        }
	}
	
	/**
	 * roundFloatTo
	 * 
	 * @param num
	 *            double
	 * @param dec
	 *            int
	 * @return double
	 */
	public static double roundFloatTo(double num, int dec) {
		if (dec < 0) {
			dec = -dec;
		}
		// Double.toString keeps the short decimal form: 2.675 rounds to 2.68, not 2.67.
		BigDecimal bd = new BigDecimal(Double.toString(num));
		// The first 9-decimal step caps precision, so dec above 9 adds nothing. It can also round
		// twice: 0.1449999999999 becomes 0.145, then 0.15.
		return bd.setScale(OVER_ALL_PRECISION, RoundingMode.HALF_UP).setScale(dec, RoundingMode.HALF_UP).doubleValue();
	}
	
    /**
     * roundCellingTo
     * 
     * @param num
     *            double
     * @param dec
     *            int
     * @return double
     */
    public static double roundCellingTo(double num, int dec) {
        if (dec < 0) {
            dec = -dec;
        }
        BigDecimal bd = new BigDecimal(Double.toString(num));
        // The 9-decimal pre-round means 1.0000000001 ceils to 1, not 2.
        return bd.setScale(OVER_ALL_PRECISION, RoundingMode.HALF_UP).setScale(dec, RoundingMode.CEILING).doubleValue();
    }

    /**
     * roundFloorTo
     * 
     * @param num
     *            double
     * @param dec
     *            int
     * @return double
     */
    public static double roundFloorTo(double num, int dec) {
        if (dec < 0) {
            dec = -dec;
        }
        BigDecimal bd = new BigDecimal(Double.toString(num));
        return bd.setScale(OVER_ALL_PRECISION, RoundingMode.HALF_UP).setScale(dec, RoundingMode.FLOOR).doubleValue();
    }

	   public static double roundFloatTo2(double num, int dec) {
        // Any positive dec gives 2 decimals; dec -n gives n decimals.
        if (dec > 0) {
            dec = -2;
        }
        Formatter formatter = new Formatter(Locale.ROOT);
        formatter.format("%." + (-dec) + "f", num);
        return Double.valueOf(formatter.toString());
    }


	@Deprecated
	public static double roundValid(double num, int dec) {
		// Values within 1e-10 of zero return 0. A dec of 0 returns num unchanged.
		if (num < MINNUM && num > -MINNUM)
			return 0;

		if (dec > MINNUM || dec < -MINNUM) {
			int flag = 1;
			if (num < 0) {
				num = -num;
				flag = -1;
			}
			// 0.012345 with dec 3: exponent -2, so 4 decimals, giving 0.0123.
			dec = dec - (int) trunc(Math.floor(Math.log10(num))) - 1;
			return flag * roundFloatTo(num, -dec);
		}
		return num;
	}


	private static double trunc(double value) {
		if (value > 0)
			return Math.floor(value);
		return Math.ceil(value);
	}
	
	/**
	 * 两数相乘并保留指定精度
	 * @param left 左乘数
	 * @param right 右乘数
	 * @param dec 保留小数位
	 * @return 指定精度的计算结果
	 */
	public static double multiply(double left, double right, int dec) {
		if (dec < 0) {
			dec = -dec;
		}
		// String.valueOf gives the short decimal form: multiply(0.1, 3, 2) gives 0.3.
		BigDecimal leftb = new BigDecimal(String.valueOf(left));
		BigDecimal rightb = new BigDecimal(String.valueOf(right));
		return leftb.multiply(rightb).setScale(Math.abs(dec), RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 线性内插函数
	 * 
	 * @param rightX
	 * @param rightY
	 * @param leftX
	 * @param leftY
	 * @param x
	 * @param dec
	 * @return
	 */
	public static double interpolation(double rightX, double rightY, double leftX,
			double leftY, double x, int dec) {
		// Left (0,10), right (10,20), x 5 gives 15. Equal X values divide by zero.
		return FormatUtil.roundFloatTo(leftY - (x - leftX)
				* ((leftY - rightY) / (rightX - leftX)), dec);
	}

}
