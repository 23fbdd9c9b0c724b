/*
 * Stand-in for the EPG server's web pages (part of StandInEpgServer): the guide, linking, search,
 * reminder and programme pages that the app shows in its WebViews. Each action the app handles is
 * a plain <a href="philips://epg/..."> link, built the way EPGUtils' patterns and the screens'
 * WebViewClients (EPGViewForPhone, EPGViewController) read it, and each page defines the
 * JavaScript functions that the app calls back (EPGSetAppState, EPGSetTVAccessibility,
 * EPGGotoDay, DatePickerResult, TimePickerResult and the popup callback EPGPopupResult).
 */
package standin.epg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.epg.StandInEpgServer.Channel;
import standin.epg.StandInEpgServer.Programme;
import standin.epg.StandInEpgServer.Query;
import standin.epg.StandInEpgServer.Reminder;
import standin.epg.StandInEpgServer.Tv;

/**
 * HTML of the stand-in EPG server. Values inside philips:// links are written so that the app's
 * parsing gives them back: getQueryMap splits on '&' and '=' without decoding, and the popup link
 * is URL-decoded as a whole before it is split, so texts lose '&', '=' and '%' there.
 */
final class EpgPages {

	static final String EPG = "philips://epg/action=";

	private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH);

	/** How many days ahead the date picker offers. */
	private static final int DAYS_AHEAD = 7;

	/** The most results a search page lists. */
	private static final int MAX_RESULTS = 50;

	private EpgPages() {
	}

	static String esc(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	static String enc(String text) {
		try {
			return URLEncoder.encode(String.valueOf(text), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A text for the popup link, which is decoded before it is split on '&' and '='. */
	static String plain(String text) {
		return String.valueOf(text).replace("&", "and").replace("=", "-").replace("%", " percent");
	}

	static String time(Instant instant, ZoneOffset offset) {
		return HHMM.format(instant.atOffset(offset));
	}

	static String favName(String favId) {
		if ("AC0".equals(favId)) {
			return "TV tuner";
		} else if ("AS0".equals(favId)) {
			return "Satellite";
		} else if ("AC1".equals(favId)) {
			return "Tuner Favourites";
		} else if ("AS1".equals(favId)) {
			return "Satellite Favourites";
		}
		return favId;
	}

	private static String head(String title, String accessible) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\">\n"
				+ "<title>" + esc(title) + "</title>\n"
				+ "<script>\n"
				+ "var appState = 'true';\n"
				+ "var tvAccessible = '" + ("1".equals(accessible) ? "1" : "0") + "';\n"
				+ "var pendingReminder = null;\n"
				+ "function go(url) { window.location.href = url; }\n"
				+ "function reload(name, value) {\n"
				+ "  var url = window.location.href.replace(new RegExp('&' + name + '=[^&]*', 'g'), '');\n"
				+ "  go('" + EPG + "ProgressIndicator&Display=1');\n"
				+ "  setTimeout(function() { go(url + '&' + name + '=' + value); }, 0);\n"
				+ "}\n"
				+ "function EPGSetAppState(state) { appState = state; }\n"
				+ "function EPGSetTVAccessibility(access) {\n"
				+ "  tvAccessible = access;\n"
				+ "  document.body.className = access == '1' ? 'tv' : 'notv';\n"
				+ "}\n"
				+ "function EPGGotoDay(dayIndex) {\n"
				+ "  var d = new Date();\n"
				+ "  d.setDate(d.getDate() + parseInt(dayIndex, 10));\n"
				+ "  reload('day', d.getFullYear() + '_' + (d.getMonth() + 1) + '_' + d.getDate());\n"
				+ "}\n"
				+ "function DatePickerResult(id, date) { reload('day', date); }\n"
				+ "function TimePickerResult(id, time) { reload('time', time); }\n"
				+ "function EPGPopupResult(result) {\n"
				+ "  if (result == '1' && pendingReminder != null) { go(pendingReminder); }\n"
				+ "  pendingReminder = null;\n"
				+ "}\n"
				+ "</script>\n</head>\n";
	}

	private static String body(String accessible, String onload) {
		return "<body class=\"" + ("1".equals(accessible) ? "tv" : "notv") + "\""
				+ (onload == null ? "" : " onload=\"go('" + onload + "')\"") + ">\n";
	}

	private static final String END = "</body></html>\n";

	static String message(String title, String text) {
		return head(title, "0") + body("0", null) + "<h1>" + esc(title) + "</h1>\n<p>" + esc(text) + "</p>\n" + END;
	}

	/**
	 * The page of a TV this phone has not linked: a TV the server has a guide for is offered a
	 * link to Link.aspx, which carries this page's query on.
	 */
	static String linkingPage(String base, Query q, Tv tv) {
		String accessible = q.get("accessible");
		String model = q.get("TVModel");
		StringBuilder html = new StringBuilder();
		html.append(head("Link your TV", accessible));
		html.append(body(accessible, null));
		html.append("<h1>Link your TV</h1>\n");
		if (tv == null) {
			html.append("<p>There is no TV guide for this TV")
					.append(model == null || "null".equals(model) ? "" : " (" + esc(model) + ")")
					.append(".</p>\n");
		} else {
			if (!"1".equals(accessible)) {
				html.append("<p>Switch on your TV and connect it to the home network.</p>\n");
			}
			html.append("<p>Link this TV to your phone to see what is on.</p>\n");
			html.append("<p><a class=\"link\" href=\"").append(base).append("/Link.aspx?").append(q.m_rawQuery)
					.append("\">Link TV</a></p>\n");
		}
		html.append(END);
		return html.toString();
	}

	private static String linkOk(Tv tv) {
		return EPG + "linkok&jointspaceid=" + tv.getJointSpaceId() + "&epgid=" + tv.getEpgId();
	}

	/**
	 * The guide of a linked TV: the channels of one favourite list with their programmes from the
	 * chosen day and time (parameters day=y_m_d and time=h_m, which the date and time pickers'
	 * answers add) until a day later; times at the phone's offset. Just linked (Link.aspx's
	 * answer, or a page asked without the epgId), it hands the app the action=linkok link.
	 */
	static String guidePage(String base, Query q, Tv tv, String favId, ZoneOffset offset, String reminderId,
			Reminder reminder, boolean justLinked) {
		String accessible = q.get("accessible");
		ZonedDateTime now = ZonedDateTime.now(offset);
		LocalDate day = now.toLocalDate();
		LocalTime from = now.toLocalTime();
		String askedDay = q.get("day");
		String askedTime = q.get("time");
		if (askedDay != null) {
			String[] parts = askedDay.split("_");
			day = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			from = LocalTime.MIDNIGHT;
		}
		if (askedTime != null) {
			String[] parts = askedTime.split("_");
			from = LocalTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		}
		Instant start = day.atTime(from).toInstant(offset);
		Instant end = start.plusSeconds(24 * 3600);
		LocalDate today = now.toLocalDate();

		String title = "TV guide: " + favName(favId);
		String context = EPG + "SetContext&Context=Guide&Title=" + enc(title);
		StringBuilder html = new StringBuilder();
		html.append(head(title, accessible));
		html.append(body(accessible, justLinked ? linkOk(tv) : context));
		if (justLinked) {
			html.append("<p class=\"linked\">This TV is now linked to your phone. <a class=\"linkok\" href=\"")
					.append(linkOk(tv)).append("\">OK</a></p>\n");
		}
		html.append("<h1><a class=\"context\" href=\"").append(context).append("\">").append(esc(title)).append("</a></h1>\n");
		html.append("<nav class=\"when\">").append(esc(DAY.format(day))).append(", from ").append(HHMM.format(from));
		html.append(" <a class=\"date\" href=\"").append(EPG).append("NativeWidget&WidgetType=DatePicker&ID=day")
				.append("&MinDate=").append(ymd(today)).append("&MaxDate=").append(ymd(today.plusDays(DAYS_AHEAD - 1)))
				.append("&InitDate=").append(ymd(day)).append("\">Day</a>");
		html.append(" <a class=\"time\" href=\"").append(EPG).append("NativeWidget&WidgetType=TimePicker&ID=time")
				.append("&InitTime=").append(from.getHour()).append("_").append(from.getMinute()).append("\">Time</a>");
		html.append("</nav>\n");
		html.append("<nav class=\"progress\"><a class=\"busy\" href=\"").append(EPG)
				.append("ProgressIndicator&Display=1\">Loading</a> <a class=\"ready\" href=\"").append(EPG)
				.append("ProgressIndicator&Display=0\">Ready</a></nav>\n");

		if (reminderId != null) {
			html.append("<section class=\"reminder\"><h2>Reminder</h2>\n");
			if (reminder == null) {
				html.append("<p>This reminder is no longer available.</p>\n");
			} else {
				html.append("<ul>\n");
				row(html, base, q, q.raw("UDID"), reminder.getProgramme(), offset, true);
				html.append("</ul>\n");
			}
			html.append("</section>\n");
		}

		for (Channel channel : tv.channelsOf(favId)) {
			html.append("<section class=\"channel\" id=\"").append(esc(channel.m_ccid)).append("\">\n");
			html.append("<h2>").append(esc(channel.m_name)).append("</h2>\n");
			html.append("<ul>\n");
			for (Programme programme : channel.m_programmes) {
				if (programme.m_end.isAfter(start) && programme.m_start.isBefore(end)) {
					row(html, base, q, q.raw("UDID"), programme, offset, false);
				}
			}
			html.append("</ul>\n</section>\n");
		}
		html.append(END);
		return html.toString();
	}

	private static String ymd(LocalDate date) {
		return date.getYear() + "_" + date.getMonthValue() + "_" + date.getDayOfMonth();
	}

	/**
	 * One programme with its actions: the channel on the TV, on the phone's TV player (tad=1),
	 * record now (on now, TV can record), show on the TV's browser (pushurl=1), details popup,
	 * more info in the browser, other times (search) and, before it starts, a reminder.
	 */
	private static void row(StringBuilder html, String base, Query q, String udid, Programme programme,
			ZoneOffset offset, boolean withChannel) {
		Channel channel = programme.m_channel;
		Tv tv = channel.m_tv;
		Instant now = Instant.now();
		boolean onNow = programme.isOnAt(now);
		boolean future = programme.m_start.isAfter(now);
		String when = time(programme.m_start, offset) + "-" + time(programme.m_end, offset);
		String info = base + "/Programme.aspx?epgId=" + enc(tv.getEpgId()) + "&id=" + programme.m_id;
		String remind = base + "/SetReminder.aspx?UDID=" + udid + "&epgId=" + enc(tv.getEpgId()) + "&id=" + programme.m_id;

		html.append("<li class=\"").append(onNow ? "now" : future ? "later" : "past").append("\" id=\"")
				.append(programme.m_id).append("\">");
		html.append("<span class=\"when\">").append(when).append("</span> ");
		if (withChannel) {
			html.append("<span class=\"channel\">").append(esc(channel.m_name)).append("</span> ");
		}
		String popup = EPG + "Popup&Title=" + enc(plain(programme.m_title))
				+ "&Message=" + enc(plain(when + ", " + channel.m_name + (programme.m_isMovie ? ", film" : "")));
		if (future) {
			popup += "&Buttons=" + enc("Close,Remind me") + "&Callback=EPGPopupResult";
			html.append("<a class=\"details\" href=\"").append(popup).append("\" onclick=\"pendingReminder = '")
					.append(remind).append("'\">").append(esc(programme.m_title)).append("</a>");
		} else {
			popup += "&Timeout=3";
			html.append("<a class=\"details\" href=\"").append(popup).append("\">").append(esc(programme.m_title)).append("</a>");
		}
		html.append(" <a class=\"change\" href=\"").append(EPG).append("change&channelid=").append(channel.m_linkId)
				.append("\">Watch on TV</a>");
		if ("1".equals(q.get("tad"))) {
			html.append(" <a class=\"tad\" href=\"").append(EPG).append("ViewOnTAD&id=").append(channel.m_linkId)
					.append("\">Watch on phone</a>");
		}
		if (onNow && tv.canRecord()) {
			html.append(" <a class=\"record\" href=\"").append(EPG).append("RecordNoW&Channelid=").append(channel.m_linkId)
					.append("\">Record</a>");
		}
		if ("1".equals(q.get("pushurl"))) {
			html.append(" <a class=\"viewontv\" href=\"").append(EPG).append("ViewOnTV&URL=").append(info)
					.append("\">Show on TV</a>");
		}
		html.append(" <a class=\"browser\" href=\"").append(EPG).append("ViewOnBrowser&Url=").append(enc(info))
				.append("\">More info</a>");
		html.append(" <a class=\"search\" href=\"").append(EPG).append("ReloadSearch&Text=").append(enc(programme.m_title))
				.append("\">Other times</a>");
		if (future) {
			html.append(" <a class=\"remind\" href=\"").append(remind).append("\">Remind me</a>");
		}
		html.append("</li>\n");
	}

	/**
	 * Search results from the TV's programmes that have not ended, by start time. A voice search
	 * sends up to six comma-joined alternatives: the first one with results is used and the
	 * others are offered as ReloadSearch links; a text search looks for the whole text.
	 */
	static String searchPage(String base, Query q, Tv tv, ZoneOffset offset) {
		String accessible = q.get("accessible");
		String items = q.get("items") == null ? "" : q.get("items").trim();
		boolean voice = "Voice".equalsIgnoreCase(q.get("searchType"));
		List<String> terms = new ArrayList<String>();
		if (voice) {
			for (String term : items.split(",")) {
				if (!term.trim().isEmpty()) {
					terms.add(term.trim());
				}
			}
		} else if (!items.isEmpty()) {
			terms.add(items);
		}

		String used = terms.isEmpty() ? "" : terms.get(0);
		List<Programme> results = new ArrayList<Programme>();
		if (tv != null) {
			for (String term : terms) {
				results = find(tv, term);
				if (!results.isEmpty()) {
					used = term;
					break;
				}
			}
		}

		String title = "Search: " + used;
		String context = EPG + "SetContext&Context=Search&Title=" + enc(title);
		StringBuilder html = new StringBuilder();
		html.append(head(title, accessible));
		html.append(body(accessible, context));
		html.append("<h1><a class=\"context\" href=\"").append(context).append("\">").append(esc(title)).append("</a></h1>\n");
		html.append("<p class=\"query\" data-type=\"").append(voice ? "Voice" : "Text").append("\" data-referrer=\"")
				.append(esc(q.get("referrer"))).append("\">").append(voice ? "You said" : "You searched for")
				.append(" \"").append(esc(used)).append("\"</p>\n");
		if (terms.size() > 1) {
			html.append("<nav class=\"alternatives\">Did you mean:");
			for (String term : terms) {
				if (!term.equals(used)) {
					html.append(" <a class=\"reload\" href=\"").append(EPG).append("ReloadSearch&Text=").append(enc(term))
							.append("\">").append(esc(term)).append("</a>");
				}
			}
			html.append("</nav>\n");
		}
		if (tv == null) {
			html.append("<p>There is no TV guide for this TV. Link it first.</p>\n");
		} else if (results.isEmpty()) {
			html.append("<p>Nothing found.</p>\n");
		} else {
			html.append("<ul class=\"results\">\n");
			for (Programme programme : results) {
				row(html, base, q, q.raw("udid"), programme, offset, true);
			}
			html.append("</ul>\n");
		}
		html.append(END);
		return html.toString();
	}

	private static List<Programme> find(Tv tv, String term) {
		String lower = term.toLowerCase(Locale.ENGLISH);
		Instant now = Instant.now();
		List<Programme> found = new ArrayList<Programme>();
		for (Channel channel : tv.m_channels) {
			for (Programme programme : channel.m_programmes) {
				if (programme.m_end.isAfter(now) && programme.m_title.toLowerCase(Locale.ENGLISH).contains(lower)) {
					found.add(programme);
				}
			}
		}
		found.sort(Comparator.comparing((Programme p) -> p.m_start));
		return found.size() > MAX_RESULTS ? found.subList(0, MAX_RESULTS) : found;
	}

	/** SetReminder.aspx's answer: a popup that confirms the reminder. */
	static String reminderSetPage(Reminder reminder, ZoneOffset offset) {
		Programme programme = reminder.getProgramme();
		String text = "You will be reminded of " + programme.m_title + " (" + time(programme.m_start, offset) + ", "
				+ programme.m_channel.m_name + ")";
		String popup = EPG + "Popup&Title=Reminder&Message=" + enc(plain(text)) + "&Timeout=3";
		return head("Reminder", "1") + body("1", popup)
				+ "<h1>Reminder set</h1>\n"
				+ "<p id=\"" + reminder.getMsgId() + "\"><a class=\"popup\" href=\"" + popup + "\">" + esc(text) + "</a></p>\n"
				+ END;
	}

	/** The programme's own page (what "Show on TV" and "More info" open). */
	static String programmePage(Programme programme, ZoneOffset offset) {
		return head(programme.m_title, "1") + body("1", null)
				+ "<h1>" + esc(programme.m_title) + "</h1>\n"
				+ "<p>" + esc(programme.m_channel.m_name) + ", " + time(programme.m_start, offset) + "-"
				+ time(programme.m_end, offset) + (programme.m_isMovie ? ", film" : "") + "</p>\n"
				+ END;
	}
}
