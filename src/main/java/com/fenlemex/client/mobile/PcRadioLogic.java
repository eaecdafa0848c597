/*
 * Holds the radio's playback state, which station is selected in each of two lists, and the timing
 * of reconnect attempts. The global flag picks which list and index the shared methods use, and
 * each list keeps its own index, so switching lists returns to that list's last choice. Callers
 * drive it with connect, playing, error and stop, and poll retry with the current time to know
 * when to reconnect.
 */
package com.fenlemex.client.mobile;

final class PcRadioLogic {
	static final int STOPPED = 0, CONNECTING = 1, PLAYING = 2, PAUSED = 3, ERROR = 4;
	boolean wanted, share = true, global;
	volatile boolean musicMuted;
	int state = STOPPED, retries;
	volatile float volume = .5f;
	long retryAt;
	private final int[] trIds, globalIds;
	private int trIndex, globalIndex;

	PcRadioLogic(int[] trIds, int[] globalIds) { this.trIds = trIds; this.globalIds = globalIds; }
	int index() { return global ? globalIndex : trIndex; }
	/**
	 * Clamps the index into the current list, so −3 becomes 0 and a value past the end becomes the
	 * last index.
	 */
	void select(int i) { i = Math.max(0, Math.min(ids(global).length - 1, i)); if (global) globalIndex = i; else trIndex = i; }
	void restore(boolean global, int id) {
		int[] ids = ids(global);
		int index = 0;
		for (int i = 0; i < ids.length; i++) {
			// If the id is not found the index falls back to 0, the first station.
			if (ids[i] == id) { index = i; break; }
		}
		if (global) globalIndex = index;
		else trIndex = index;
	}
	private int[] ids(boolean g) { return g ? globalIds : trIds; }
	void next(int delta) { select(Math.floorMod(index() + delta, ids(global).length)); }
	int stationId(boolean g) { return g ? globalIds[globalIndex] : trIds[trIndex]; }
	int stationId() { return stationId(global); }
	/**
	 * Returns 0 when playback is not wanted or sharing is off.
	 */
	int sharedId() { return wanted && share ? stationId() : 0; }
	void connect(boolean retry) { wanted = true; musicMuted = true; state = CONNECTING; retryAt = 0; if (!retry) retries = 0; }
	void playing() { state = PLAYING; musicMuted = true; retries = 0; retryAt = 0; }
	/**
	 * Backoff grows per consecutive error: 5000 ms after the first, 15000 after the second, then
	 * 30000 from the third on. When playback is not wanted, retryAt becomes 0, so retry never
	 * fires.
	 */
	void error(long now) { state = ERROR; musicMuted = false; retryAt = wanted ? now + (new long[] { 5000, 15000, 30000 })[Math.min(retries++, 2)] : 0; }
	boolean retry(long now) { return wanted && retryAt > 0 && now >= retryAt; }
	void stop() { wanted = musicMuted = false; state = STOPPED; retryAt = retries = 0; }
}
