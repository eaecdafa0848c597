/*
 * Refining needs both items known and a target class of 1. A scroll whose level is 7 works only on
 * targets whose limit is above 80.
 */
package com.fenlemex.client.mobile;

final class PcRefineEligibility {
	private PcRefineEligibility() {}

	static boolean canRefine(boolean scrollKnown, int scrollMaxLevel, boolean targetKnown, int targetMaxLevel, int targetClass) {
		return scrollKnown && targetKnown && targetClass == 1 && (scrollMaxLevel != 7 || targetMaxLevel > 80);
	}
}
