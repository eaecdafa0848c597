/*
 * Gives the bar width for current plus recovery, capped at maximum and scaled to capacity. For
 * example, 40, 30, 100 and 50 give 35.
 */
package com.fenlemex.client.mobile;

final class PcRecoveryGauge {
	static int width(int current, int recovery, int maximum, int capacity) {
		if (recovery <= 0 || maximum <= 0 || capacity <= 0) return 0;
		long next = Math.min((long) maximum, Math.max(0L, current) + recovery);
		return (int) (capacity * next / maximum);
	}
}
