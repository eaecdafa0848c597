/*
 * Builds the shop search screen: a filter form on the left and a lazily drawn result list on the
 * right, both placed by absolute coordinates on panel. Inputs write straight into the shared
 * filters object. runSearch encodes that object and sends it as command 9, and only a send that
 * returns true is recorded in the three parallel history lists, capped at 25. Each result row
 * turns its buttons into further send commands (3, 5, 11). Scroll state lives in resultScroll and
 * resultScrollY, so scrollContent can restore the position when the panel is built again.
 */
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PcIkarusBusinessView extends FrameLayout {
	/**
	 * Passed as suffixes to options with the item-type prefix; the position picked in that
	 * selector is what gets stored in filters.type, so reordering changes the meaning of stored
	 * values.
	 */
	private static final String[] TYPE_KEYS = { "WEAPON", "ARMOR", "JEWEL", "COSTUME", "PET", "MOUNT", "ALCHEMY", "BOOK", "STONE", "MINERALS", "FISH" };

	/**
	 * Callback virtualRows uses to fill a freshly attached, empty row for one list index.
	 */
	private interface RowDraw {
		void draw(FrameLayout row, int index);
	}

	private final Host host;
	private final Typeface font;
	private final PcIkarusUi skin;
	private final PcListScrollArt scrollArt;
	/**
	 * virtualRows drops entries whose parent is a row it detaches, so this list never keeps views
	 * of rows scrolled away.
	 */
	private final List<View> selectionViews = new ArrayList<>();

	private FrameLayout panel;
	private int mode;
	private ScrollView resultScroll;
	private final PcIkarusSearchFilters filters = new PcIkarusSearchFilters();
	private final List<PcIkarusBusinessState.Search> searchDisplay = new ArrayList<>();
	/**
	 * Results whose searchKey is in this set are drawn dimmed, open inspect instead of the sale
	 * menu, and get no offer or buy buttons.
	 */
	private final Set<Long> unavailableSearch = new HashSet<>();
	private boolean premium;
	private boolean sortByPrice;
	/**
	 * Set to the index of the newest history entry after a successful send; -1 until then.
	 */
	private int pendingHistory = -1;
	private byte[] savedFilter;
	private String filterName = "";
	/**
	 * history, historyNames and historyTimes are parallel: entry i of each describes the same
	 * search, so they must always be added to and trimmed together.
	 */
	private final List<byte[]> history = new ArrayList<>();
	private final List<String> historyNames = new ArrayList<>();
	private final List<Long> historyTimes = new ArrayList<>();
	private List<String> suggestionNames;
	private FrameLayout combo;
	/**
	 * Read by scrollContent to restore the result position when the list is built; zeroed by a new
	 * search.
	 */
	private int resultScrollY;

	/**
	 * A null encode result is reported as an invalid price, an encoded filter with nothing set is
	 * refused, and history changes only when send returns true.
	 */
	private void runSearch() {
		hideKeyboard();
		dismissCombo();
		byte[] filter = filters.encode(host.searchWireName(filters.name));
		if (filter == null) {
			notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
		} else if (!filters.used()) {
			notice(text("IKASHOP_SEARCH_SHOP_NO_FILTER_USED"));
		} else if (send(9, filter, null, 0)) {
			savedFilter = filter;
			filterName = filters.name;
			// Stores a copy so the history entry does not share its array with savedFilter.
			history.add(filter.clone());
			// An empty name is recorded under the item-type header text so the entry still has a
			// readable label.
			historyNames.add(filterName.isEmpty() ? text("IKASHOP_SEARCH_SHOP_ITEM_TYPE_HEADER") : filterName);
			// Stored in whole seconds since the epoch.
			historyTimes.add(System.currentTimeMillis() / 1000L);
			// On the 26th search the oldest entry is removed from all three lists at once, keeping
			// their indices aligned.
			if (history.size() > 25) {
				history.remove(0);
				historyNames.remove(0);
				historyTimes.remove(0);
			}
			pendingHistory = history.size() - 1;
			saveHistory();
			// New results start at the top; the stored value and the live scroll view are both
			// reset.
			resultScrollY = 0;
			if (resultScroll != null)
				resultScroll.scrollTo(0, 0);
		}
	}

	/**
	 * Every widget is built from the current values in filters. Typed text only updates filters,
	 * while selectors also call rebuild so the panel is drawn again with the new choice.
	 */
	private void search() {
		skin.image(panel, "lite/search_shop/input_name.png", 14, 40, 155, 26);
		EditText nameField = field(text("ITEM_NAME"), filters.name, 20, 43, 143, 29, false, value -> {
			filters.name = value;
			nameSuggestions(value);
		});
		nameField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Only the keyboard's search action starts a search; returning false for other actions
		// leaves them to default handling.
		nameField.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH)
				return false;
			runSearch();
			return true;
		});
		skin.button(panel, "lite/search_shop/mini_search_button", "", 171, 42, this::runSearch).setContentDescription(text("IKASHOP_SEARCH_SHOP_SEARCH_BUTTON_TEXT"));
		skin.button(panel, "lite/search_shop/reset_filter_button", "", 197, 42, () -> {
			filters.reset();
			dismissCombo();
			hideKeyboard();
			rebuild();
		}).setContentDescription(text("IKASHOP_SEARCH_SHOP_RESET_FILTER_BUTTON_TEXT"));
		// Four single-height boxes frame the type, price, level and grade groups; the
		// double-height box at 276 holds the five attribute rows.
		for (int y : new int[] { 72, 140, 208, 407 })
			skin.image(panel, "lite/search_shop/filter_box.png", 14, y, 208, 63);
		skin.image(panel, "lite/search_shop/filter_box.png", 14, 276, 208, 126);

		label(panel, text("IKASHOP_SEARCH_SHOP_ITEM_TYPE_HEADER"), 20, 81, 78, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		label(panel, text("IKASHOP_SEARCH_SHOP_ITEM_SUBTYPE_HEADER"), 20, 107, 78, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		selector("combo_box_button", options("IKASHOP_SEARCH_SHOP_ITEM_TYPE_", TYPE_KEYS), filters.type, 99, 80, value -> {
			filters.type = value;
			// A subtype index chosen under the previous type is cleared when the type changes.
			filters.subtype = 0;
			rebuild();
		});
		selector("combo_box_button", subtypes(), filters.subtype, 99, 106, value -> {
			filters.subtype = value;
			rebuild();
		});

		String[] numericKeys = { "ITEM_PRICE_MIN_HEADER", "ITEM_PRICE_MAX_HEADER", "ITEM_LEVEL_MIN_HEADER", "ITEM_LEVEL_MAX_HEADER" };
		String[] numericValues = { filters.minPrice, filters.maxPrice, filters.minLevel, filters.maxLevel };
		for (int index = 0; index < 4; index++) {
			// Two rows per group, 26 apart: index 0 → 140, 1 → 166, 2 → 208, 3 → 234.
			int labelY = (index < 2 ? 140 : 208) + index % 2 * 26;
			label(panel, text("IKASHOP_SEARCH_SHOP_" + numericKeys[index]), 20, labelY + 9, 57, 20, Gravity.START | Gravity.CENTER_VERTICAL);
			skin.image(panel, "lite/search_shop/input_box.png", 78, labelY + 8, 139, 22);
			// Copied into a final local so each lambda knows which of the four filter fields it
			// writes.
			int numberIndex = index;
			field(text("IKASHOP_SEARCH_SHOP_" + numericKeys[index]), numericValues[index],
			 84, labelY + 9, 125, index < 2 ? 12 : 3, true, value -> {
				if (numberIndex == 0)
					filters.minPrice = value;
				else if (numberIndex == 1)
					filters.maxPrice = value;
				else if (numberIndex == 2)
					filters.minLevel = value;
				else
					filters.maxLevel = value;
			});
		}

		// Attributes are sorted by display name with the default-locale Collator. Id 0 is skipped
		// and replaced by a placeholder at position 0, so names and ids are parallel lists where
		// position 0 means no attribute.
		List<Map.Entry<Integer, String>> attributes = new ArrayList<>(host.attributes().entrySet());
		attributes.sort(Map.Entry.comparingByValue(Collator.getInstance()));
		List<String> names = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		names.add(text("IKASHOP_SEARCH_SHOP_SELECT_AN_ELEMENT"));
		ids.add(0);
		for (Map.Entry<Integer, String> attribute : attributes)
			if (attribute.getKey() != 0) {
				ids.add(attribute.getKey());
				names.add(attribute.getValue());
			}
		// filters.attributes holds pairs: [2i] is the attribute id and [2i+1] its minimum value.
		// Rows sit 23 apart, from y 282 to 374.
		for (int index = 0; index < 5; index++) {
			int y = 282 + index * 23;
			int attributeIndex = index;
			// indexOf gives -1 for an id absent from the current list, and Math.max falls back to
			// the placeholder.
			selector("attribute_select_button", names, Math.max(0, ids.indexOf(filters.attributes[index * 2])), 20, y, value -> {
				filters.attributes[attributeIndex * 2] = ids.get(value);
				// Picking the placeholder also clears that slot's value.
				if (value == 0)
					filters.attributes[attributeIndex * 2 + 1] = 0;
				rebuild();
			});
			skin.image(panel, "lite/search_shop/attribute_value_box.png", 162, y, 55, 22);
			String selectedName = names.get(Math.max(0, ids.indexOf(filters.attributes[index * 2])));
			field(selectedName, filters.attributes[index * 2 + 1] == 0 ? "" :
			 Integer.toString(filters.attributes[index * 2 + 1]),
			 169, y + 1, 43, 4, true, value -> {
				// Input that fails to parse leaves the previous value in place.
				try {
					filters.attributes[attributeIndex * 2 + 1] = (int)
					 PcIkarusSearchFilters.number(value);
				} catch (NumberFormatException ignored) {
				}
			});
		}
		label(panel, text("IKASHOP_SEARCH_SHOP_ALCHEMY_GRADE_HEADER"), 20, 416, 77, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		label(panel, text("IKASHOP_SEARCH_SHOP_SASH_ABSORB_HEADER"), 20, 442, 77, 20, Gravity.START | Gravity.CENTER_VERTICAL);
		selector("combo_box_button", options("IKASHOP_SEARCH_SHOP_DRAGON_SOUL_GRADE_",
		 new String[] { "NORMAL", "BRILLIANT", "RARE", "ANCIENT", "LEGENDARY" }),
		 filters.alchemy, 99, 415, value -> {
			filters.alchemy = value;
			rebuild();
		});
		selector("combo_box_button", options("IKASHOP_SEARCH_SHOP_SASH_GRADE_VALUE", new String[] { "0", "1", "2", "3" }),
		 filters.sash, 99, 441, value -> {
			filters.sash = value;
			rebuild();
		});
		skin.button(panel, "lite/search_shop/history_button", text("IKASHOP_SEARCH_SHOP_HISTORY_BUTTON_TEXT"), 122, 476, () -> show(7));
		// A plain Button serves as the checkbox; padding, minimum size, state animator and tint
		// are cleared so only the bitmap background shows at 16×16.
		Button sortCheckbox = new Button(getContext());
		sortCheckbox.setPadding(0, 0, 0, 0);
		sortCheckbox.setMinWidth(0);
		sortCheckbox.setMinHeight(0);
		sortCheckbox.setStateListAnimator(null);
		sortCheckbox.setBackgroundTintList(null);
		panel.addView(sortCheckbox, at(16, 16, 566, 10));
		sortCheckbox.setOnClickListener(view -> {
			// Without premium the click shows a notice and sortByPrice stays unchanged.
			if (!premium)
				notice(text("IKASHOP_ULTIMATE_SORT_BY_PRICE_PREMIUM_FEATURE"));
			else {
				sortByPrice = !sortByPrice;
				rebuild();
			}
		});
		// The checked image is used only when sorting is on and the user is premium; if the bitmap
		// is missing, the default background stays.
		Bitmap checkbox = image("ultimate/sort_checkbox/" + (sortByPrice && premium ? "checked" : "base") + ".png");
		if (checkbox != null)
			sortCheckbox.setBackground(skin.drawable(checkbox));
		label(panel, text("IKASHOP_ULTIMATE_SORT_BY_PRICE_CHECKBOX"), 386, 10, 175, 16, Gravity.CENTER_VERTICAL | Gravity.END).setOnClickListener(view -> sortCheckbox.performClick());
		skin.image(panel, "lite/search_shop/result_box.png", 227, 40, 368, 469);
		// Auction results are never listed here.
		List<PcIkarusBusinessState.Search> visibleResults = new ArrayList<>();
		for (PcIkarusBusinessState.Search result : searchDisplay)
			if (!result.auction)
				visibleResults.add(result);
		// Sort key is yang + won × 100000000, computed in long to avoid int overflow; e.g. won 2,
		// yang 500 → 200000500.
		if (premium && sortByPrice)
			visibleResults.sort(Comparator.comparingLong(result ->
			 result.item.yang + (long) result.item.won * 100000000L));
		// Each result row is 116 tall, so the content height is rows × 116.
		FrameLayout results = scrollContent(232, 44, 339, 461, visibleResults.size() * 116);
		virtualRows(results, 116, visibleResults.size(), (row, index) ->
		 renderSearchRow(row, visibleResults.get(index), 0));
		if (visibleResults.isEmpty())
			label(panel, text("IKASHOP_GENERIC_LIST_EMPTY_HEADER"), 237, 230, 330, 45, Gravity.CENTER);
	}

	/**
	 * top offsets every element vertically; the only caller shown passes 0.
	 */
	private void renderSearchRow(FrameLayout row, PcIkarusBusinessState.Search result, int top) {
		boolean outOfStock = unavailableSearch.contains(searchKey(result.item));
		skin.image(row, "lite/search_shop/result_item_box.png", 0, top, 339, 111);
		slotIcon(row, result.item, 9, top + 7, () -> {
			if (!outOfStock)
				saleMenu(result.item, true, true);
			else
				inspect(result.item);
		});
		// Dims the most recently added child, which relies on slotIcon having added its view last.
		if (outOfStock)
			row.getChildAt(row.getChildCount() - 1).setAlpha(.45f);
		label(row, host.itemName(result.item.vnum), 60, top + 7, 269, 18, Gravity.START | Gravity.CENTER_VERTICAL)
		 .setTextColor(outOfStock ? 0xFFFF8888 : Color.WHITE);
		label(row, result.seller, 100, top + 31, 224, 18, Gravity.START | Gravity.CENTER_VERTICAL);
		skin.button(row, "ultimate/seller_message", "", 78, top + 34, () -> host.whisper(result.seller));
		label(row, money(result.item.yang), 78, top + 55, 102, 18, Gravity.START | Gravity.CENTER_VERTICAL);
		// The won amount and its cheque icon appear only when it is positive.
		if (result.item.won > 0) {
			skin.subImage(row, "pc/ui/inventory/", "cheque_icon.sub", "pc/ui/inventory/", 180, top + 59, 0);
			label(row, money(result.item.won), 198, top + 55, 70, 18, Gravity.START | Gravity.CENTER_VERTICAL);
		}
		// An average of zero or less is shown as "-".
		label(row, result.item.average > 0L ? money(result.item.average) : "-", 270, top + 55,
		 52, 18, Gravity.END | Gravity.CENTER_VERTICAL).setTextColor(0xFFC2C2C2);
		skin.button(row, "lite/search_shop/offer_button", text("IKASHOP_SEARCH_SHOP_OPEN_SHOP_BUTTON_TEXT"), 50, top + 84,
		 () -> {
			// Opening the shop is premium-only and reuses the sort notice text; otherwise the
			// owner is sent as command 3.
			if (!premium)
				notice(text("IKASHOP_ULTIMATE_SORT_BY_PRICE_PREMIUM_FEATURE"));
			else
				send(3, PcIkarusCommands.ints(result.item.owner), null, 0);
		});
		skin.button(row, "lite/search_shop/offer_button", text("IKASHOP_SEARCH_SHOP_FIND_SHOP_BUTTON_TEXT"), 119, top + 84,
		 () -> host.find(result.entity, result.map, result.x, result.y));
		if (!outOfStock) {
			// Opens the price dialog preset with the listed price and average, then sends the
			// offer as command 11 with the item bytes.
			skin.button(row, "lite/search_shop/offer_button", text("IKASHOP_SEARCH_SHOP_OFFER_BUTTON_TEXT"), 189, top + 84,
			 () -> price(result.item.yang, result.item.won, true, result.item.average, (yang, won, average) ->
			 send(11, PcIkarusCommands.offer(result.item, yang, won, average), result.item.bytes, 0)));
			// Buying asks for confirmation with the name and price first, then sends command 5.
			skin.button(row, "lite/search_shop/buy_button", text("IKASHOP_SEARCH_SHOP_BUY_BUTTON_TEXT"), 261, top + 84,
			 () -> confirm(host.itemName(result.item.vnum) + "\n" + result.item.price(),
			 () -> send(5, PcIkarusCommands.buy(result.item, true), result.item.bytes, 0)));
		}
	}

	/**
	 * Set while a chosen suggestion is written into the name field, so the field's change callback
	 * cannot reopen the list.
	 */
	private boolean suggestingName;
	/**
	 * Revision the cached suggestion names were loaded for; a different PcGameLocale.revision
	 * forces a reload.
	 */
	private int suggestionLocale = -1;

	/**
	 * Any open list is always dismissed first; fewer than 3 characters shows nothing. Prefix
	 * matches come before substring matches, each sorted case-insensitively, so "swo" lists
	 * "Sword" before "Long Sword".
	 */
	private void nameSuggestions(String text) {
		if (suggestingName)
			return;
		dismissCombo();
		if (text.length() < 3)
			return;
		if (suggestionNames == null || suggestionLocale != PcGameLocale.revision()) {
			suggestionNames = host.itemNames();
			suggestionLocale = PcGameLocale.revision();
		}
		String lower = text.toLowerCase(Locale.ROOT);
		List<String> prefix = new ArrayList<>();
		List<String> contains = new ArrayList<>();
		for (String name : suggestionNames) {
			String value = name.toLowerCase(Locale.ROOT);
			if (value.startsWith(lower))
				prefix.add(name);
			else if (value.contains(lower))
				contains.add(name);
		}
		prefix.sort(String.CASE_INSENSITIVE_ORDER);
		contains.sort(String.CASE_INSENSITIVE_ORDER);
		prefix.addAll(contains);
		if (prefix.isEmpty())
			return;
		combo = new FrameLayout(getContext());
		combo.setBackgroundColor(0xFF777777);
		combo.setClickable(true);
		// At most 6 rows of 23 are visible (138 tall); longer lists scroll inside the ListView.
		int height = Math.min(6, prefix.size()) * 23;
		ListView suggestions = new ListView(getContext());
		suggestions.setDividerHeight(0);
		suggestions.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, prefix) {
			// Reuses a recycled TextView when given one and restyles it, so every row looks the
			// same whichever view it came from.
			public View getView(int position, View recycled, ViewGroup parent) {
				TextView item;
				if (recycled instanceof TextView)
					item = (TextView) recycled;
				else
					item = new TextView(getContext());
				item.setTypeface(font);
				item.setText(getItem(position));
				item.setTextColor(Color.WHITE);
				PcTextSizes.set(item, 0, 11.0F, Typeface.NORMAL);
				item.setGravity(Gravity.CENTER_VERTICAL);
				item.setPadding(5, 0, 5, 0);
				item.setSingleLine(true);
				item.setBackground(skin.states("lite/search_shop/attribute_element"));
				item.setLayoutParams(new AbsListView.LayoutParams(208, 23));
				return item;
			}
		});
		combo.addView(suggestions, at(208, height, 1, 1));
		// Placed just below the name field; the extra 2 leaves a 1-pixel border around the list,
		// which is offset by 1.
		addView(combo, at(210, height + 2, 14, 68));
		suggestions.setOnItemClickListener((parent, view, position, id) -> {
			String value = prefix.get(position);
			suggestingName = true;
			filters.name = value;
			// Finds the name field by the tag matching its position 20,43 so the chosen suggestion
			// appears in it.
			View field = panel.findViewWithTag("search:20:43");
			if (field instanceof EditText)
				((EditText) field).setText(value);
			suggestingName = false;
			dismissCombo();
			hideKeyboard();
		});
		combo.bringToFront();
	}

	// Keeps only the rows near the visible part of the result scroll attached.
	private void virtualRows(FrameLayout parent, int height, int rows, RowDraw draw) {
		// The scroll view is captured now, so later scrollContent calls replacing resultScroll do
		// not affect this list.
		ScrollView scroll = resultScroll;
		Map<Integer, FrameLayout> attached = new HashMap<>();
		Runnable update = () -> {
			// One row above and about three below the viewport are kept. E.g. scrollY 600, height
			// 116, viewport 461: first = 600/116 − 1 = 4, last = min(rows, 4 + 3 + 3) = 10.
			int first = Math.max(0, scroll.getScrollY() / height - 1);
			int last = Math.min(rows, first + Math.max(1, scroll.getHeight() / height) + 3);
			for (Iterator<Map.Entry<Integer, FrameLayout>> iterator = attached.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Integer, FrameLayout> entry = iterator.next();
				if (entry.getKey() >= first && entry.getKey() < last)
					continue;
				FrameLayout row = entry.getValue();
				// Selection views in a detached row are dropped along with the row.
				selectionViews.removeIf(view -> view.getParent() == row);
				parent.removeView(row);
				iterator.remove();
			}
			for (int index = first; index < last; index++) {
				if (attached.containsKey(index))
					continue;
				FrameLayout row = new FrameLayout(getContext());
				// Rows are positioned absolutely at index × height, so only attached rows cost
				// views while the content keeps its full height.
				parent.addView(row, at(parent.getLayoutParams().width, height, 0, index * height));
				attached.put(index, row);
				draw.draw(row, index);
			}
		};
		scroll.getViewTreeObserver().addOnScrollChangedListener(update::run);
		// Posting runs the first update after layout, when the scroll height is known.
		scroll.post(update);
	}

	/**
	 * Replaces resultScroll with a new view. The content is never shorter than the viewport, and a
	 * custom indicator both draws the scroll position and lets the user drag it.
	 */
	private FrameLayout scrollContent(int x, int y, int width, int height, int contentHeight) {
		resultScroll = new ScrollView(getContext());
		resultScroll.setVerticalScrollBarEnabled(false);
		resultScroll.setClipToPadding(true);
		resultScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		FrameLayout content = new FrameLayout(getContext());
		resultScroll.addView(content, new FrameLayout.LayoutParams(width, Math.max(height, contentHeight)));
		panel.addView(resultScroll, at(width, height, x, y));
		ScrollView scroll = resultScroll;
		View indicator = new View(getContext()) {
			protected void onDraw(Canvas canvas) {
				scrollArt.draw(canvas, 0, 0, getHeight(), scroll.getScrollY(), Math.max(0, content.getHeight() - scroll.getHeight()));
			}

			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					int scrollable = Math.max(0, content.getHeight() - scroll.getHeight());
					// The scroll art turns the touch position into a scroll offset within 0 to the
					// scrollable range.
					int position = scrollArt.touch(event.getActionMasked(), event.getY(), getHeight(), scrollable, scroll.getScrollY(), 28);
					scroll.scrollTo(0, position);
				}
				// Always consumes the event so the gesture keeps coming to the indicator during a
				// drag.
				return true;
			}
		};
		// Mode 3 uses fixed placement next to the search result box; other modes size the
		// indicator from the logical panel size, with mode 5 fixed at 173 tall.
		int indicatorY = mode == 3 ? 43 : 36;
		int indicatorHeight = mode == 3 ? 463 : mode == 5 ? 173 : logicalHeight() - 47;
		panel.addView(indicator, at(17, indicatorHeight, mode == 3 ? 576 : logicalWidth() - 24, indicatorY));
		// Hidden when all content fits in the viewport.
		indicator.setVisibility(contentHeight <= height ? View.GONE : View.VISIBLE);
		scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> indicator.invalidate());
		// The saved offset is captured now and applied after layout, since scrolling before the
		// content is measured would be clamped.
		int restoredY = resultScrollY;
		scroll.post(() -> {
			scroll.scrollTo(0, restoredY);
			indicator.invalidate();
		});
		return content;
	}

}
