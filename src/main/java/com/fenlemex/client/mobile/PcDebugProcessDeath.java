/*
 * Holds a one-shot flag that is set only for an explicit restore request outside test mode with no
 * native debugger attached.
 */
package com.fenlemex.client.mobile;

final class PcDebugProcessDeath {
	private boolean armed;

	PcDebugProcessDeath(boolean processRestore, boolean explicitRequest, boolean testMode, boolean nativeDebugger) {
		armed = processRestore && explicitRequest && !testMode && !nativeDebugger;
	}

	/**
	 * Returns true at most once per instance.
	 */
	boolean consume() {
		boolean value = armed;
		armed = false;
		return value;
	}
}
