/*
 * Reads an item's element refinement from fixed word slots: type at 50, grade at 51, value gains
 * at 52–54 and attack gains at 55–57. Grade 0 yields an inactive element, malformed data yields
 * null, and otherwise the summed gains are kept with a colour and title chosen by type.
 */
package com.fenlemex.client.mobile;

final class PcRefineElement {
	static final int MAX_GRADE = 3;
	private static final int FIRST_TYPE = 99;
	private static final String[] TITLE_KEYS = { "REFINE_ELEMENT_TEXT_ELECT", "REFINE_ELEMENT_TEXT_FIRE", "REFINE_ELEMENT_TEXT_ICE", "REFINE_ELEMENT_TEXT_WIND", "REFINE_ELEMENT_TEXT_EARTH", "REFINE_ELEMENT_TEXT_DARK" };
	// One color per element type, in TITLE_KEYS order
	private static final int[] COLORS = { 0xFF23B7E8, 0xFFDD483B, 0xFF3D6CDF, 0xFF37CF21, 0xFFF4CA14, 0xFFB72EEC };
	final int type, grade, value, attackBonus, color;
	private PcRefineElement(int type, int grade, int value, int attackBonus, int color) { this.type = type; this.grade = grade; this.value = value; this.attackBonus = attackBonus; this.color = color; }

	static PcRefineElement from(PcItemDetail item) {
		if (item == null) return null;
		// Sum only the first `grade` levels; the remaining levels are validated but not counted.
		int type = item.words[PcItemDetail.REFINE_START], grade = item.words[PcItemDetail.REFINE_START + 1];
		// Grade 0 skips checking the other slots, and the resulting element makes title and affect
		// return null.
		if (grade == 0) return new PcRefineElement(0, 0, 0, 0, 0);
		// The type must be 99 to 104 so that subtracting FIRST_TYPE indexes TITLE_KEYS and COLORS.
		if (grade < 0 || grade > MAX_GRADE || type < FIRST_TYPE || type >= FIRST_TYPE + TITLE_KEYS.length) return null;
		int value = 0, attack = 0;
		for (int i = 0; i < MAX_GRADE; i++) {
			int gainedValue = item.words[PcItemDetail.REFINE_START + 2 + i], gainedAttack = item.words[PcItemDetail.REFINE_START + 5 + i];
			// Each gain must fit in 0–255, or the whole element is rejected.
			if (gainedValue < 0 || gainedValue > 255 || gainedAttack < 0 || gainedAttack > 255) return null;
			if (i < grade) { value += gainedValue; attack += gainedAttack; }
		}
		// For grade 2 with value gains 10, 5 and 7, the value is 15.
		return new PcRefineElement(type, grade, value, attack, COLORS[type - FIRST_TYPE]);
	}
	boolean active() { return grade > 0; }
	String title(PcTooltipLocale locale) { return active() ? locale.format(TITLE_KEYS[type - FIRST_TYPE], grade) : null; }
	String affect(PcAffectText texts, PcTooltipLocale locale) { return active() && value != 0 ? texts.formatId(type, value, locale) : null; }
}
