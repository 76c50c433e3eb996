/*
 * Scores a price against tenderPrice by deducting its percentage deviation, weighted by getCalcQ,
 * from baseScore.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costlib.script.FuncMath;

public class BidScoreUtil {

	public static double calcScore(double at, double tenderPrice, double baseScore) {
		// A zero tenderPrice would divide by zero, so the score is 0.
		if (tenderPrice == 0)
			return 0d;
		double q = getCalcQ(tenderPrice, at);
		double score = baseScore - (Math.abs(at - tenderPrice) / tenderPrice * 100 * q);
		score = FuncMath.roundFloatTo(score, -2);
		return score;
	}

	/**
	 * Example: tenderPrice 100 and at 98 give deviation 2 with q raised to 3, so the score is
	 * baseScore minus 6; at 102 gives q 4 and baseScore minus 8.
	 */
	private static double getCalcQ(double tenderPrice, double at) {
		double q = 0d;
		if (at <= tenderPrice) {
			q = (Math.abs(at - tenderPrice) / tenderPrice) * 100;
			if (q < 3)
				q = 3;
			return q;
		} else {
			q = ((Math.abs(at - tenderPrice) / tenderPrice) * 100) * 2;
			return q;
		}
	}
}
