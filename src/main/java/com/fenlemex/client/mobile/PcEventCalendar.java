/*
 * Keeps one month of event-calendar data for the mobile client, fetched with a text command and
 * then polled for the reply. Callers pick a month with open or move, then call update repeatedly
 * with the current time, a sender and a reply lookup keyed by request id. update limits how often
 * it sends, waits up to ten seconds for each reply, resends on a retry reply and schedules a
 * background refresh fifteen seconds after each finished attempt. read turns a reply into per-day
 * event lists, and day and page then pick the event shown, one event per page.
 */
package com.fenlemex.client.mobile;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.function.Predicate;

final class PcEventCalendar {
	static final int PAGE_SIZE = 1;
	/**
	 * Shared by all instances so each calendar gets a distinct request id; update wraps it to 1
	 * rather than 0, because request 0 means nothing is pending.
	 */
	private static final AtomicInteger REQUESTS = new AtomicInteger();
	private static final ZoneOffset ZONE = ZoneOffset.ofHours(3);
	private static final DateTimeFormatter HOURS = DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT);
	private final Map<Integer, List<Event>> events = new HashMap<>();
	private final boolean activeOnly;
	YearMonth month;
	LocalDate today;
	private int request;
	int day;
	int page;
	boolean truncated;
	private boolean queued;
	private boolean unavailable;
	private boolean refreshing;
	/**
	 * Month sent in the command as year times 100 plus month, or 0 when no month is chosen.
	 */
	private int requestedMonth;
	private long nextSend;
	private long deadline;
	private long nextRefresh;
	PcEventCalendar() { this(false); }
	PcEventCalendar(boolean activeOnly) { this.activeOnly = activeOnly; }
	void open() { load(null); }
	/**
	 * Starts on today's day only when the loaded month is today's month, else on day 1; clearing
	 * request drops any reply still pending for an earlier month.
	 */
	private void load(YearMonth month) { this.month = month; requestedMonth = month == null ? 0 : this.month.getYear() * 100 + this.month.getMonthValue(); day = this.month == null || today == null || !YearMonth.from(today).equals(this.month) ? 1 : today.getDayOfMonth(); request = 0; page = 0; unavailable = false; truncated = false; refreshing = false; events.clear(); queued = true; }
	List<Event> activeEvents() { return today == null ? Collections.emptyList() : events(today.getDayOfMonth()); }
	void close() { queued = false; request = 0; }
	/**
	 * With no month loaded this only retries a failed open; targets outside the years 2017 to 2099
	 * are ignored.
	 */
	void move(int step) { if (month == null) { if (unavailable) open(); return; } YearMonth target = month.plusMonths(step); if (target.getYear() >= 2017 && target.getYear() <= 2099) load(target); }
	void select(int value) { day = value; page = 0; }
	List<Event> events(int day) { List<Event> list = events.get(day); return list == null ? Collections.emptyList() : list; }
	int pages() { return events(day).size(); }
	void movePage(int step) { if (page + step >= 0 && page + step < pages()) page += step; }
	/**
	 * A background refresh does not count as loading, so the view keeps its old events meanwhile.
	 */
	boolean loading() { return !refreshing && (queued || request != 0); }
	boolean unavailable() { return unavailable; }
	void update(long now, Predicate<String> send, IntFunction<String> result) {
		// Schedules a refresh only when idle and past nextRefresh; if no month ever loaded,
		// refreshing stays false so a failure still marks the calendar unavailable.
		if ((month != null || unavailable) && !queued && request == 0 && now >= nextRefresh) {
			requestedMonth = month == null ? 0 : month.getYear() * 100 + month.getMonthValue();
			refreshing = month != null;
			queued = true;
		}
		if (queued && now >= nextSend) {
			queued = false;
			request = REQUESTS.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
			nextSend = now + 1100L;
			deadline = now + 10000L;
			// In activeOnly mode the month argument is always 1. A failed send waits 15 s before
			// the next attempt.
			if (!send.test("/event_calendar " + request + " " + (activeOnly ? 1 : requestedMonth))) {
				request = 0;
				nextRefresh = now + 15000L;
				unavailable = !refreshing;
			}
		}
		if (request == 0) return;
		String line = result.apply(request);
		// A reply that has not arrived by the deadline falls through as a failure with line null.
		if (line == null && now < deadline) return;
		request = 0;
		// The retry is sent once nextSend, 1.1 s after the last send, has passed.
		if (line != null && line.startsWith("retry ")) { queued = true; return; }
		nextRefresh = now + 15000L;
		boolean ok = line != null && read(line);
		// A failed background refresh keeps the previously shown state.
		if (ok || !refreshing) unavailable = !ok;
	}
	private boolean read(String text) {
		// Needs at least two lines, a begin line first and an end line last, each with exactly
		// four space-separated fields.
		try { String[] rows = text.split("\n"); String[] open = rows[0].split(" "); String[] close = rows[rows.length - 1].split(" "); if (rows.length < 2 || open.length != 4 || close.length != 4 || !open[0].equals("begin") || !close[0].equals("end")) return false;
			int yearMonth = Integer.parseInt(open[1]), startsOn = Integer.parseInt(open[2]);
			YearMonth month = YearMonth.of(yearMonth / 100, yearMonth % 100);
			// The header holds the month as yyyymm and today as yyyymmdd; an out-of-range month or
			// day throws DateTimeException, which the catch below turns into a failed parse.
			LocalDate today = LocalDate.of(startsOn / 10000, startsOn / 100 % 100, startsOn % 100);
			Map<Integer, List<Event>> parsed = new HashMap<>(); Event lastEvent = null;
			// item and rewards lines attach to the row just before them, and repeated rewards
			// lines append their groups; any other unrecognized line stops further attachment.
			for (int i = 1; i < rows.length - 1; i++) { String[] part = rows[i].split(" "); if (part.length == 4 && part[0].equals("item") && lastEvent != null) { lastEvent.itemVnum = Integer.parseInt(part[1]); continue; } if (part.length == 4 && part[0].equals("rewards") && lastEvent != null) { List<String> groups = new ArrayList<>(lastEvent.rewardGroups); groups.addAll(Arrays.asList(part[1].split(","))); lastEvent.rewardGroups = groups; continue; } if (part.length != 4 || !part[0].equals("row")) { lastEvent = null; continue; }
				long start = Long.parseLong(part[1]), end = Long.parseLong(part[2]); if (end <= start) { lastEvent = null; continue; }
				LocalDateTime begins = local(start), ends = local(end); Event event = new Event(decode(part[3]), begins, ends); lastEvent = event;
				// The last day uses end minus one second, so an event ending exactly at midnight
				// is not listed on the following day.
				LocalDate firstDay = begins.toLocalDate(), lastDay = local(end - 1L).toLocalDate();
				// Only days of the reply's month receive the event, so an event running past
				// either end of the month is clipped to it.
				for (int day = 1; day <= month.lengthOfMonth(); day++) {
					LocalDate date = month.atDay(day);
					if (!date.isBefore(firstDay) && !date.isAfter(lastDay)) parsed.computeIfAbsent(day, ignored -> new ArrayList<>()).add(event);
				}
			}
			// A background refresh of the same month keeps the day the user selected.
			if (!refreshing || !month.equals(this.month)) day = YearMonth.from(today).equals(month) ? today.getDayOfMonth() : 1;
			// Fields change only after the whole reply parsed, so a bad reply leaves the old
			// events. page is clamped to the selected day's last event, or to 0 when that day has
			// none.
			this.month = month; this.today = today; events.clear(); events.putAll(parsed); page = Math.min(page, Math.max(0, pages() - 1)); truncated = close[1].equals("1"); return true;
		} catch (IllegalArgumentException | DateTimeException ignored) { return false; }
	}
	/**
	 * Converts epoch seconds to local time at the fixed UTC+3 offset used throughout.
	 */
	private static LocalDateTime local(long time) { return LocalDateTime.ofInstant(Instant.ofEpochSecond(time), ZONE); }
	// Titles arrive hex-encoded as UTF-8 bytes.
	private static String decode(String value) { if (value.length() > 360 || value.length() % 2 != 0) throw new IllegalArgumentException("title length"); byte[] data = new byte[value.length() / 2]; for (int i = 0; i < data.length; i++) { int high = Character.digit(value.charAt(i * 2), 16), low = Character.digit(value.charAt(i * 2 + 1), 16); if (high < 0 || low < 0) throw new IllegalArgumentException("title encoding"); data[i] = (byte) (high * 16 + low); } return new String(data, StandardCharsets.UTF_8); }
	static final class Event {
		final String title;
		final long startsAt;
		final long endsAt;
		final String interval;
		int itemVnum;
		List<String> rewardGroups = Collections.emptyList();
		/**
		 * interval shows only times when start and end share a date, otherwise day and month as
		 * well, joined by an en dash.
		 */
		Event(String title, LocalDateTime start, LocalDateTime end) { this.title = title; startsAt = start.toEpochSecond(ZONE); endsAt = end.toEpochSecond(ZONE); DateTimeFormatter format = start.toLocalDate().equals(end.toLocalDate()) ? DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT) : HOURS; interval = format.format(start) + "\u2013" + format.format(end); }
	}
}
