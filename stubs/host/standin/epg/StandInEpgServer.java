/*
 * Stand-in for the EPG server: the TV guide web service that the app reaches through
 * EPGUtils.epgServer (EPGUtils.setEPGServer points the app at it). It answers every URL that
 * EPGUtils, EPGServerDeviceDiscoveryService, EpgVoiceUsageLoggerService, TVGuideSettings,
 * NowNextDownloader and GCMIntentService build, in the shapes that their parsers read, from the
 * data that the run gives it: the TVs it has a guide for (by JointSpace id), their channels and
 * programmes, which phones (by the UDID the app sends) are linked to which TV, and reminders.
 * Reminder pushes are queued per GCM registration id; the run hands them to the app (GcmDelivery).
 */
package standin.epg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The EPG server on 127.0.0.1. The app is pointed at {@link #getBaseUrl()}
 * ({@code http://127.0.0.1:<port>/myremote}); the voice usage log lives beside it at
 * {@code /eventlog}, as EPGUtils finds it by removing "/myremote".
 * <p>
 * Pages ({@link EpgPages}): {@code /myremote/?...} (guide page of a linked TV, else the linking
 * page), {@code Link.aspx} (offered by the linking page: links the TV and answers with its guide,
 * which hands the app the action=linkok link), {@code Search.aspx}, {@code SetReminder.aspx}, {@code Programme.aspx}.
 * Interfaces (XML): {@code interfaces/GetTVList.ashx}, {@code Unlink.ashx}, {@code Detected.ashx},
 * {@code GetStatus.ashx}, {@code GetNowNext.ashx}, {@code RegisterUuId.ashx},
 * {@code SubscribeReminder.ashx}, {@code UnsubscribeReminder.ashx}; {@code /eventlog/GetEvent.ashx},
 * {@code /eventlog/LogEvent.ashx}. Paths and parameter names are matched in any case.
 * <p>
 * A phone is known by the UDID exactly as the app sends it (EPGUtils.getEpgUuid(), already
 * URL-encoded by the app), a TV by its JointSpace id.
 */
public class StandInEpgServer {

	public static final String APP_PATH = "/myremote";
	public static final String EVENTLOG_PATH = "/eventlog";

	/** The favourite-list ids the app maps to its source spinner, in the order they are listed. */
	static final String[] FAV_IDS = { "AC0", "AS0", "AC1", "AS1" };

	/** Date format of GetNowNext (UTC) and of the event log's DateTime. */
	static final DateTimeFormatter XML_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

	private final int m_requestedPort;
	private HttpServer m_server;
	private ExecutorService m_executor;
	private ScheduledExecutorService m_scheduler;

	private final Map<String, Tv> m_tvs = new LinkedHashMap<String, Tv>();
	private final Map<String, Phone> m_phones = new LinkedHashMap<String, Phone>();
	private final Map<String, Reminder> m_reminders = new LinkedHashMap<String, Reminder>();
	private final List<UsageEvent> m_events = new ArrayList<UsageEvent>();
	private final List<Push> m_pushes = new ArrayList<Push>();
	private PushListener m_pushListener;
	private int m_nextProgrammeId = 1;
	private int m_nextMsgId = 1;

	/**
	 * @param port the port on 127.0.0.1; 0 picks a free one
	 */
	public StandInEpgServer(int port) {
		m_requestedPort = port;
	}

	/** A TV the server has a guide for, known by its JointSpace id. */
	public final class Tv {
		private final String m_jointSpaceId;
		private final String m_epgId;
		private boolean m_canRecord;
		final List<Channel> m_channels = new ArrayList<Channel>();

		Tv(String jointSpaceId, String epgId) {
			m_jointSpaceId = jointSpaceId;
			m_epgId = epgId;
		}

		public String getJointSpaceId() {
			return m_jointSpaceId;
		}

		public String getEpgId() {
			return m_epgId;
		}

		public boolean canRecord() {
			synchronized (StandInEpgServer.this) {
				return m_canRecord;
			}
		}

		/** Reported as CanRecord in GetTVList; the guide then offers "record now". */
		public Tv setCanRecord(boolean canRecord) {
			synchronized (StandInEpgServer.this) {
				m_canRecord = canRecord;
			}
			return this;
		}

		/**
		 * @param ccid the channel id of GetNowNext (the id in the TV's channel list)
		 * @param linkId the id that the guide's links carry: type letter and preset number as the
		 *            TV numbers it, e.g. "C5" (tuner), "S101" (satellite), "L3.1"
		 * @param favIds the favourite lists that hold the channel (AC0 all tuner, AS0 all
		 *            satellite, AC1 tuner favourites, AS1 satellite favourites); none: the all
		 *            list of its type
		 */
		public Channel addChannel(String ccid, String linkId, String name, String... favIds) {
			synchronized (StandInEpgServer.this) {
				Set<String> lists = new LinkedHashSet<String>();
				Collections.addAll(lists, favIds);
				if (lists.isEmpty()) {
					lists.add(linkId.startsWith("S") ? "AS0" : "AC0");
				}
				Channel channel = new Channel(this, ccid, linkId, name, lists);
				m_channels.add(channel);
				return channel;
			}
		}

		public List<Channel> getChannels() {
			synchronized (StandInEpgServer.this) {
				return new ArrayList<Channel>(m_channels);
			}
		}

		/** The channels of one favourite list, in the order they were added. */
		List<Channel> channelsOf(String favId) {
			List<Channel> list = new ArrayList<Channel>();
			for (Channel channel : m_channels) {
				if (channel.m_favIds.contains(favId)) {
					list.add(channel);
				}
			}
			return list;
		}

		/** The TV's favourite lists: the known ids in spinner order, then any others. */
		public List<String> getFavoriteLists() {
			synchronized (StandInEpgServer.this) {
				Set<String> used = new LinkedHashSet<String>();
				for (Channel channel : m_channels) {
					used.addAll(channel.m_favIds);
				}
				List<String> lists = new ArrayList<String>();
				for (String id : FAV_IDS) {
					if (used.remove(id)) {
						lists.add(id);
					}
				}
				lists.addAll(used);
				return lists;
			}
		}

		Channel channel(String ccid) {
			for (Channel channel : m_channels) {
				if (channel.m_ccid.equals(ccid)) {
					return channel;
				}
			}
			return null;
		}
	}

	/** A channel of a TV's guide. */
	public final class Channel {
		final Tv m_tv;
		final String m_ccid;
		final String m_linkId;
		final String m_name;
		final Set<String> m_favIds;
		final List<Programme> m_programmes = new ArrayList<Programme>();

		Channel(Tv tv, String ccid, String linkId, String name, Set<String> favIds) {
			m_tv = tv;
			m_ccid = ccid;
			m_linkId = linkId;
			m_name = name;
			m_favIds = favIds;
		}

		public Programme addProgramme(String title, Instant start, Instant end, boolean isMovie) {
			synchronized (StandInEpgServer.this) {
				Programme programme = new Programme(this, "P" + (m_nextProgrammeId++), title, start, end, isMovie);
				int i = 0;
				while (i < m_programmes.size() && !m_programmes.get(i).m_start.isAfter(start)) {
					i++;
				}
				m_programmes.add(i, programme);
				return programme;
			}
		}

		public String getCcid() {
			return m_ccid;
		}

		public String getLinkId() {
			return m_linkId;
		}

		public String getName() {
			return m_name;
		}

		public Tv getTv() {
			return m_tv;
		}

		public List<Programme> getProgrammes() {
			synchronized (StandInEpgServer.this) {
				return new ArrayList<Programme>(m_programmes);
			}
		}

		/** Programmes that end after {@code from}, by start time, at most {@code max}. */
		List<Programme> from(Instant from, int max) {
			List<Programme> list = new ArrayList<Programme>();
			for (Programme programme : m_programmes) {
				if (list.size() < max && programme.m_end.isAfter(from)) {
					list.add(programme);
				}
			}
			return list;
		}
	}

	/** A programme of a channel; its id is the server's. */
	public static final class Programme {
		final Channel m_channel;
		final String m_id;
		final String m_title;
		final Instant m_start;
		final Instant m_end;
		final boolean m_isMovie;

		Programme(Channel channel, String id, String title, Instant start, Instant end, boolean isMovie) {
			m_channel = channel;
			m_id = id;
			m_title = title;
			m_start = start;
			m_end = end;
			m_isMovie = isMovie;
		}

		public String getId() {
			return m_id;
		}

		public String getTitle() {
			return m_title;
		}

		public Instant getStart() {
			return m_start;
		}

		public Instant getEnd() {
			return m_end;
		}

		public Channel getChannel() {
			return m_channel;
		}

		boolean isOnAt(Instant time) {
			return !m_start.isAfter(time) && m_end.isAfter(time);
		}
	}

	/** A reminder of one phone for one programme; msgId is what the push and the guide carry. */
	public static final class Reminder {
		final String m_msgId;
		final String m_udid;
		final Programme m_programme;
		boolean m_sent;

		Reminder(String msgId, String udid, Programme programme) {
			m_msgId = msgId;
			m_udid = udid;
			m_programme = programme;
		}

		public String getMsgId() {
			return m_msgId;
		}

		public String getUdid() {
			return m_udid;
		}

		public Programme getProgramme() {
			return m_programme;
		}

		public boolean isSent() {
			return m_sent;
		}
	}

	/** A push for one GCM registration id; its extras are the message's data. */
	public static final class Push {
		final String m_registrationId;
		final String m_udid;
		final Map<String, String> m_extras;

		Push(String registrationId, String udid, Map<String, String> extras) {
			m_registrationId = registrationId;
			m_udid = udid;
			m_extras = Collections.unmodifiableMap(extras);
		}

		public String getRegistrationId() {
			return m_registrationId;
		}

		public String getUdid() {
			return m_udid;
		}

		/** Message, epgId and msgId. */
		public Map<String, String> getExtras() {
			return m_extras;
		}

		@Override
		public String toString() {
			return "Push to " + m_registrationId + " " + m_extras;
		}
	}

	/** Told of each push as it is queued, on the server's thread. */
	public interface PushListener {
		void onPush(Push push);
	}

	/** One voice usage event of a phone on a TV, as LogEvent stored it. */
	public static final class UsageEvent {
		final String m_udid;
		final String m_jointSpaceId;
		final String m_name;
		final LocalDate m_date;

		UsageEvent(String udid, String jointSpaceId, String name, LocalDate date) {
			m_udid = udid;
			m_jointSpaceId = jointSpaceId;
			m_name = name;
			m_date = date;
		}

		public String getUdid() {
			return m_udid;
		}

		public String getJointSpaceId() {
			return m_jointSpaceId;
		}

		/** firstuse or billeduse. */
		public String getName() {
			return m_name;
		}

		public LocalDate getDate() {
			return m_date;
		}

		@Override
		public String toString() {
			return m_name + " " + m_date + " " + m_jointSpaceId;
		}
	}

	/** What the server keeps of a phone. */
	static final class Phone {
		final String m_udid;
		String m_registrationId;
		/** Minutes before the start that reminders are pushed; null: not subscribed. */
		Integer m_reminderTime;
		/** The phone's UTC offset in minutes, from the pages it asked for; null: unknown. */
		Integer m_offset;
		/** Linked TVs by JointSpace id, with the favourite list last shown for each. */
		final Map<String, String> m_lastFavIds = new LinkedHashMap<String, String>();

		Phone(String udid) {
			m_udid = udid;
		}
	}

	public synchronized void start() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), m_requestedPort), 0);
		m_executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StandInEpgServer");
			t.setDaemon(true);
			return t;
		});
		m_server.setExecutor(m_executor);
		m_server.createContext("/", this::handle);
		m_server.start();
		m_scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "StandInEpgServer-reminders");
			t.setDaemon(true);
			return t;
		});
		m_scheduler.scheduleWithFixedDelay(this::checkDueReminders, 1, 1, TimeUnit.SECONDS);
	}

	public synchronized void stop() {
		if (m_server != null) {
			m_server.stop(0);
			m_executor.shutdownNow();
			m_scheduler.shutdownNow();
			m_server = null;
		}
	}

	public synchronized int getPort() {
		return m_server.getAddress().getPort();
	}

	/** What the app is pointed at with EPGUtils.setEPGServer. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + APP_PATH;
	}

	// ---- the run's data ----

	/** A TV the server has a guide for. */
	public synchronized Tv addTv(String jointSpaceId, String epgId) {
		Tv tv = new Tv(jointSpaceId, epgId);
		m_tvs.put(jointSpaceId, tv);
		return tv;
	}

	public synchronized Tv getTv(String jointSpaceId) {
		return m_tvs.get(jointSpaceId);
	}

	/** Links the TV to the phone, as the linking page does. */
	public synchronized void link(String udid, String jointSpaceId) {
		Tv tv = m_tvs.get(jointSpaceId);
		if (tv == null) {
			throw new IllegalArgumentException("no TV " + jointSpaceId);
		}
		Phone phone = phone(udid);
		if (!phone.m_lastFavIds.containsKey(jointSpaceId)) {
			phone.m_lastFavIds.put(jointSpaceId, null);
		}
	}

	public synchronized void unlink(String udid, String jointSpaceId) {
		Phone phone = m_phones.get(udid);
		if (phone != null) {
			phone.m_lastFavIds.remove(jointSpaceId);
		}
	}

	public synchronized boolean isLinked(String udid, String jointSpaceId) {
		Phone phone = m_phones.get(udid);
		return phone != null && phone.m_lastFavIds.containsKey(jointSpaceId);
	}

	/** The GCM registration id that RegisterUuId stored for the phone, or null. */
	public synchronized String getRegistrationId(String udid) {
		Phone phone = m_phones.get(udid);
		return phone == null ? null : phone.m_registrationId;
	}

	/** Minutes before a programme that the phone gets its reminders, or null when not subscribed. */
	public synchronized Integer getReminderTime(String udid) {
		Phone phone = m_phones.get(udid);
		return phone == null ? null : phone.m_reminderTime;
	}

	/** A reminder, as the guide page's "remind me" sets it. */
	public synchronized Reminder addReminder(String udid, Programme programme) {
		for (Reminder reminder : m_reminders.values()) {
			if (reminder.m_udid.equals(udid) && reminder.m_programme == programme) {
				return reminder;
			}
		}
		phone(udid);
		Reminder reminder = new Reminder("M" + (m_nextMsgId++), udid, programme);
		m_reminders.put(reminder.m_msgId, reminder);
		return reminder;
	}

	public synchronized List<Reminder> getReminders(String udid) {
		List<Reminder> list = new ArrayList<Reminder>();
		for (Reminder reminder : m_reminders.values()) {
			if (reminder.m_udid.equals(udid)) {
				list.add(reminder);
			}
		}
		return list;
	}

	/**
	 * Pushes the reminder now, whatever its time.
	 *
	 * @return the push, or null when the phone has no registration id
	 */
	public synchronized Push sendReminder(String msgId) {
		Reminder reminder = m_reminders.get(msgId);
		if (reminder == null) {
			throw new IllegalArgumentException("no reminder " + msgId);
		}
		return push(reminder);
	}

	/**
	 * Pushes each reminder that is due: its phone is subscribed and the programme starts within
	 * the phone's reminder time (and has not ended). Runs every second by itself.
	 */
	public synchronized void checkDueReminders() {
		Instant now = Instant.now();
		for (Reminder reminder : m_reminders.values()) {
			Phone phone = m_phones.get(reminder.m_udid);
			if (reminder.m_sent || phone == null || phone.m_reminderTime == null || phone.m_registrationId == null) {
				continue;
			}
			Programme programme = reminder.m_programme;
			Instant due = programme.m_start.minusSeconds(60L * phone.m_reminderTime);
			if (!now.isBefore(due) && programme.m_end.isAfter(now)) {
				push(reminder);
			}
		}
	}

	private Push push(Reminder reminder) {
		Phone phone = m_phones.get(reminder.m_udid);
		if (phone == null || phone.m_registrationId == null) {
			return null;
		}
		Programme programme = reminder.m_programme;
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("Message", programme.m_title + " starts at "
				+ EpgPages.time(programme.m_start, offsetOf(phone)) + " on " + programme.m_channel.m_name);
		extras.put("epgId", programme.m_channel.m_tv.m_epgId);
		extras.put("msgId", reminder.m_msgId);
		Push push = new Push(phone.m_registrationId, phone.m_udid, extras);
		reminder.m_sent = true;
		m_pushes.add(push);
		if (m_pushListener != null) {
			m_pushListener.onPush(push);
		}
		return push;
	}

	public synchronized void setPushListener(PushListener listener) {
		m_pushListener = listener;
	}

	/** Takes the queued pushes for one registration id, oldest first. */
	public synchronized List<Push> takePushes(String registrationId) {
		List<Push> taken = new ArrayList<Push>();
		for (Iterator<Push> it = m_pushes.iterator(); it.hasNext();) {
			Push push = it.next();
			if (push.m_registrationId.equals(registrationId)) {
				taken.add(push);
				it.remove();
			}
		}
		return taken;
	}

	/** A voice usage event, as LogEvent stores it (e.g. a first use 31 days ago). */
	public synchronized void addUsageEvent(String udid, String jointSpaceId, String name, LocalDate date) {
		for (UsageEvent event : m_events) {
			if (event.m_udid.equals(udid) && event.m_jointSpaceId.equals(jointSpaceId) && event.m_name.equals(name)) {
				// The first date of an event stays.
				return;
			}
		}
		m_events.add(new UsageEvent(udid, jointSpaceId, name, date));
	}

	public synchronized List<UsageEvent> getUsageEvents(String udid) {
		List<UsageEvent> list = new ArrayList<UsageEvent>();
		for (UsageEvent event : m_events) {
			if (event.m_udid.equals(udid)) {
				list.add(event);
			}
		}
		return list;
	}

	// ---- helpers for runs, which fetch the page that the app's WebView loaded ----

	/**
	 * GETs a URL and returns the body (any status). Spaces are sent as %20, as a WebView does.
	 */
	public static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		try {
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	private static final Pattern HREF = Pattern.compile("href=\"([^\"]*)\"");

	/** The href of each link of a page, in page order (as a tap hands them to the WebViewClient). */
	public static List<String> links(String html) {
		List<String> links = new ArrayList<String>();
		Matcher m = HREF.matcher(html);
		while (m.find()) {
			links.add(m.group(1));
		}
		return links;
	}

	// ---- HTTP ----

	/** The query of a request; names in any case. */
	static final class Query {
		private final Map<String, String> m_raw = new HashMap<String, String>();
		final String m_rawQuery;

		Query(String rawQuery) {
			m_rawQuery = rawQuery == null ? "" : rawQuery;
			if (rawQuery != null) {
				for (String param : rawQuery.split("&")) {
					int eq = param.indexOf('=');
					String name = eq < 0 ? param : param.substring(0, eq);
					m_raw.put(name.toLowerCase(Locale.ENGLISH), eq < 0 ? "" : param.substring(eq + 1));
				}
			}
		}

		/** The value as sent, still URL-encoded; null when absent. */
		String raw(String name) {
			return m_raw.get(name.toLowerCase(Locale.ENGLISH));
		}

		/** The decoded value; null when absent. */
		String get(String name) {
			String raw = raw(name);
			if (raw == null) {
				return null;
			}
			try {
				return URLDecoder.decode(raw, "UTF-8");
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				return raw;
			}
		}

		int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}
	}

	/** An answer: status, content type and body. */
	static final class Answer {
		final int m_status;
		final String m_type;
		final String m_body;

		Answer(int status, String type, String body) {
			m_status = status;
			m_type = type;
			m_body = body;
		}

		static Answer xml(String body) {
			return new Answer(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body);
		}

		static Answer html(int status, String body) {
			return new Answer(status, "text/html; charset=utf-8", body);
		}

		static Answer text(int status, String body) {
			return new Answer(status, "text/plain; charset=utf-8", body);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			String path = exchange.getRequestURI().getRawPath();
			Query query = new Query(exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				answer = answer(path.toLowerCase(Locale.ENGLISH), query);
			}
		} catch (RuntimeException e) {
			answer = Answer.text(500, String.valueOf(e));
		}
		byte[] body = answer.m_body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.m_type);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(answer.m_status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Answer answer(String path, Query q) {
		String app = APP_PATH + "/";
		String interfaces = app + "interfaces/";
		String eventlog = EVENTLOG_PATH + "/";
		if (path.equals(APP_PATH) || path.equals(app) || path.equals(app + "default.aspx")) {
			return guidePage(q);
		} else if (path.equals(app + "link.aspx")) {
			return linkPage(q);
		} else if (path.equals(app + "search.aspx")) {
			return searchPage(q);
		} else if (path.equals(app + "setreminder.aspx")) {
			return setReminderPage(q);
		} else if (path.equals(app + "programme.aspx")) {
			return programmePage(q);
		} else if (path.equals(interfaces + "gettvlist.ashx")) {
			return getTvList(q);
		} else if (path.equals(interfaces + "unlink.ashx")) {
			return unlink(q);
		} else if (path.equals(interfaces + "detected.ashx")) {
			return detected(q);
		} else if (path.equals(interfaces + "getstatus.ashx")) {
			return Answer.xml("<GetStatus><Result>0</Result><Status>OK</Status></GetStatus>");
		} else if (path.equals(interfaces + "getnownext.ashx")) {
			return getNowNext(q);
		} else if (path.equals(interfaces + "registeruuid.ashx")) {
			return registerUuId(q);
		} else if (path.equals(interfaces + "subscribereminder.ashx")) {
			return subscribeReminder(q);
		} else if (path.equals(interfaces + "unsubscribereminder.ashx")) {
			return unsubscribeReminder(q);
		} else if (path.equals(eventlog + "getevent.ashx")) {
			return getEvent(q);
		} else if (path.equals(eventlog + "logevent.ashx")) {
			return logEvent(q);
		}
		return Answer.text(404, "Not found: " + path);
	}

	private Phone phone(String udid) {
		Phone phone = m_phones.get(udid);
		if (phone == null) {
			phone = new Phone(udid);
			m_phones.put(udid, phone);
		}
		return phone;
	}

	private Tv tvByEpgId(String epgId) {
		for (Tv tv : m_tvs.values()) {
			if (tv.m_epgId.equalsIgnoreCase(String.valueOf(epgId))) {
				return tv;
			}
		}
		return null;
	}

	/** The phone's UTC offset: the one its pages sent, else this machine's. */
	static ZoneOffset offsetOf(Phone phone) {
		if (phone != null && phone.m_offset != null) {
			return ZoneOffset.ofTotalSeconds(phone.m_offset * 60);
		}
		return ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
	}

	private void noteOffset(Phone phone, Query q) {
		String offset = q.get("offset");
		if (offset != null) {
			try {
				phone.m_offset = Integer.valueOf(offset.trim());
			} catch (NumberFormatException e) {
				// keep what was known
			}
		}
	}

	/** The favourite list to show: the one asked for, else the last one shown, else the TV's first. */
	private String favIdFor(Phone phone, Tv tv, String asked) {
		List<String> lists = tv.getFavoriteLists();
		if (asked != null && lists.contains(asked)) {
			phone.m_lastFavIds.put(tv.m_jointSpaceId, asked);
			return asked;
		}
		String last = phone.m_lastFavIds.get(tv.m_jointSpaceId);
		if (last != null && lists.contains(last)) {
			return last;
		}
		return lists.isEmpty() ? "AC0" : lists.get(0);
	}

	// ---- pages ----

	private Answer guidePage(Query q) {
		String udid = q.raw("UDID");
		String jsid = q.get("jointSpaceId");
		if (udid == null || udid.isEmpty() || jsid == null) {
			return Answer.html(400, EpgPages.message("TV guide", "The request names no phone or TV."));
		}
		Phone phone = phone(udid);
		noteOffset(phone, q);
		Tv tv = m_tvs.get(jsid);
		String epgId = q.get("epgId");
		if (tv == null || !phone.m_lastFavIds.containsKey(jsid)) {
			return Answer.html(200, EpgPages.linkingPage(getBaseUrl(), q, tv));
		}
		// Linked on the server while the app does not know it yet (no epgId): the app is told.
		boolean justLinked = epgId == null || !tv.m_epgId.equalsIgnoreCase(epgId);
		String favId = favIdFor(phone, tv, q.get("favId"));
		Reminder reminder = null;
		String reminderId = q.get("reminderId");
		if (reminderId != null) {
			reminder = m_reminders.get(reminderId);
			if (reminder != null && !reminder.m_udid.equals(udid)) {
				reminder = null;
			}
		}
		return Answer.html(200, EpgPages.guidePage(getBaseUrl(), q, tv, favId, offsetOf(phone), reminderId, reminder,
				justLinked));
	}

	private Answer linkPage(Query q) {
		String udid = q.raw("UDID");
		String jsid = q.get("jointSpaceId");
		Tv tv = jsid == null ? null : m_tvs.get(jsid);
		if (udid == null || udid.isEmpty() || tv == null) {
			return Answer.html(404, EpgPages.message("Link TV", "This TV has no TV guide."));
		}
		link(udid, jsid);
		Phone phone = phone(udid);
		noteOffset(phone, q);
		return Answer.html(200, EpgPages.guidePage(getBaseUrl(), q, tv, favIdFor(phone, tv, null), offsetOf(phone),
				null, null, true));
	}

	private Answer searchPage(Query q) {
		String udid = q.raw("udid");
		Phone phone = udid == null || udid.isEmpty() ? null : phone(udid);
		if (phone != null) {
			noteOffset(phone, q);
		}
		Tv tv = tvByEpgId(q.get("epgId"));
		if (tv != null && (phone == null || !phone.m_lastFavIds.containsKey(tv.m_jointSpaceId))) {
			tv = null;
		}
		return Answer.html(200, EpgPages.searchPage(getBaseUrl(), q, tv, offsetOf(phone)));
	}

	private Answer setReminderPage(Query q) {
		String udid = q.raw("UDID");
		Tv tv = tvByEpgId(q.get("epgId"));
		Programme programme = tv == null ? null : programme(tv, q.get("id"));
		if (udid == null || udid.isEmpty() || programme == null) {
			return Answer.html(404, EpgPages.message("Reminder", "No such programme."));
		}
		Reminder reminder = addReminder(udid, programme);
		return Answer.html(200, EpgPages.reminderSetPage(reminder, offsetOf(m_phones.get(udid))));
	}

	private Answer programmePage(Query q) {
		Tv tv = tvByEpgId(q.get("epgId"));
		Programme programme = tv == null ? null : programme(tv, q.get("id"));
		if (programme == null) {
			return Answer.html(404, EpgPages.message("Programme", "No such programme."));
		}
		Phone phone = q.raw("UDID") == null ? null : m_phones.get(q.raw("UDID"));
		return Answer.html(200, EpgPages.programmePage(programme, offsetOf(phone)));
	}

	private static Programme programme(Tv tv, String id) {
		for (Channel channel : tv.m_channels) {
			for (Programme programme : channel.m_programmes) {
				if (programme.m_id.equals(id)) {
					return programme;
				}
			}
		}
		return null;
	}

	// ---- interfaces ----

	/** The TVs linked to the phone (only the one with epgId when given), as parseLinkedDevicesXml reads them. */
	private Answer getTvList(Query q) {
		StringBuilder xml = new StringBuilder("<TvList>\n");
		String udid = q.raw("UDID");
		Phone phone = udid == null ? null : m_phones.get(udid);
		String epgId = q.get("epgId");
		if (phone != null) {
			for (String jsid : phone.m_lastFavIds.keySet()) {
				Tv tv = m_tvs.get(jsid);
				if (tv == null || (epgId != null && !tv.m_epgId.equalsIgnoreCase(epgId))) {
					continue;
				}
				xml.append("  <TvLink JointspaceId=\"").append(EpgPages.esc(tv.m_jointSpaceId))
						.append("\" EpgId=\"").append(EpgPages.esc(tv.m_epgId)).append("\">\n");
				xml.append("    <LastFavId>").append(favIdFor(phone, tv, null)).append("</LastFavId>\n");
				xml.append("    <CanRecord>").append(tv.m_canRecord).append("</CanRecord>\n");
				xml.append("    <FavoriteList>");
				for (String favId : tv.getFavoriteLists()) {
					xml.append("<FavId>").append(EpgPages.esc(favId)).append("</FavId>");
				}
				xml.append("</FavoriteList>\n");
				xml.append("  </TvLink>\n");
			}
		}
		xml.append("</TvList>\n");
		return Answer.xml(xml.toString());
	}

	private Answer unlink(Query q) {
		String udid = q.raw("udId");
		Tv tv = tvByEpgId(q.get("epgId"));
		int result = 1;
		if (udid != null && tv != null && isLinked(udid, tv.m_jointSpaceId)) {
			unlink(udid, tv.m_jointSpaceId);
			result = 0;
		}
		return Answer.xml("<Unlink><Result>" + result + "</Result></Unlink>\n");
	}

	private Answer detected(Query q) {
		Tv tv = tvByEpgId(q.get("epgId"));
		String udid = q.raw("UDID");
		int result = (udid != null && tv != null && isLinked(udid, tv.m_jointSpaceId)) ? 0 : 1;
		return Answer.xml("<Detected><Result>" + result + "</Result></Detected>\n");
	}

	/**
	 * For each asked channel the server knows, in the asked order: the programme on at the time
	 * (now by default) and the ones after it, nrOfPrograms in all, times in UTC.
	 */
	private Answer getNowNext(Query q) {
		Tv tv = tvByEpgId(q.get("epgid"));
		int count = q.getInt("nrOfPrograms", 2);
		Instant time = Instant.now();
		String asked = q.get("time");
		if (asked != null && !asked.isEmpty()) {
			try {
				time = LocalDateTime.parse(asked, XML_TIME).toInstant(ZoneOffset.UTC);
			} catch (DateTimeParseException e) {
				return Answer.text(400, "bad time " + asked);
			}
		}
		StringBuilder xml = new StringBuilder("<NowNext>\n");
		String ids = q.get("ChannelIds");
		if (tv != null && ids != null) {
			for (String ccid : ids.split(",")) {
				Channel channel = tv.channel(ccid.trim());
				if (channel == null) {
					continue;
				}
				xml.append("  <Channel ccid=\"").append(EpgPages.esc(channel.m_ccid)).append("\">\n");
				xml.append("    <Name>").append(EpgPages.esc(channel.m_name)).append("</Name>\n");
				for (Programme programme : channel.from(time, count)) {
					xml.append("    <Program><Title>").append(EpgPages.esc(programme.m_title)).append("</Title>");
					xml.append("<StartTime>").append(XML_TIME.format(programme.m_start.atOffset(ZoneOffset.UTC))).append("</StartTime>");
					xml.append("<EndTime>").append(XML_TIME.format(programme.m_end.atOffset(ZoneOffset.UTC))).append("</EndTime>");
					xml.append("<IsMovie>").append(programme.m_isMovie).append("</IsMovie></Program>\n");
				}
				xml.append("  </Channel>\n");
			}
		}
		xml.append("</NowNext>\n");
		return Answer.xml(xml.toString());
	}

	private Answer registerUuId(Query q) {
		String udid = q.raw("uuId");
		String registrationId = q.get("registrationId");
		if (udid == null || udid.isEmpty() || registrationId == null || registrationId.isEmpty()) {
			return Answer.text(400, "uuId and registrationId are needed");
		}
		phone(udid).m_registrationId = registrationId;
		return Answer.xml("<RegisterUuId><Result>0</Result></RegisterUuId>\n");
	}

	/** Only a phone that registered its GCM id can subscribe. */
	private Answer subscribeReminder(Query q) {
		Phone phone = q.raw("uuId") == null ? null : m_phones.get(q.raw("uuId"));
		if (phone == null || phone.m_registrationId == null) {
			return Answer.text(403, "unknown device");
		}
		int minutes = q.getInt("reminderTime", -1);
		if (minutes < 0) {
			return Answer.text(400, "bad reminderTime");
		}
		phone.m_reminderTime = minutes;
		return Answer.xml("<SubscribeReminder><Result>0</Result></SubscribeReminder>\n");
	}

	private Answer unsubscribeReminder(Query q) {
		Phone phone = q.raw("uuId") == null ? null : m_phones.get(q.raw("uuId"));
		if (phone == null || phone.m_registrationId == null) {
			return Answer.text(403, "unknown device");
		}
		phone.m_reminderTime = null;
		return Answer.xml("<UnsubscribeReminder><Result>0</Result></UnsubscribeReminder>\n");
	}

	/** The phone's usage events by TV, as EpgVoiceUsageLoggerService.getEventXml reads them. */
	private Answer getEvent(Query q) {
		String udid = q.raw("UDID");
		if (udid == null || udid.isEmpty()) {
			return Answer.xml("<GetEvent><Result>1</Result></GetEvent>\n");
		}
		Map<String, List<UsageEvent>> byTv = new LinkedHashMap<String, List<UsageEvent>>();
		for (UsageEvent event : getUsageEvents(udid)) {
			if (!byTv.containsKey(event.m_jointSpaceId)) {
				byTv.put(event.m_jointSpaceId, new ArrayList<UsageEvent>());
			}
			byTv.get(event.m_jointSpaceId).add(event);
		}
		StringBuilder xml = new StringBuilder("<GetEvent>\n  <Result>0</Result>\n");
		for (Map.Entry<String, List<UsageEvent>> entry : byTv.entrySet()) {
			xml.append("  <Device>\n    <JSID>").append(EpgPages.esc(entry.getKey())).append("</JSID>\n");
			for (UsageEvent event : entry.getValue()) {
				xml.append("    <Event><EventName>").append(event.m_name).append("</EventName><DateTime>")
						.append(XML_TIME.format(event.m_date.atStartOfDay())).append("</DateTime></Event>\n");
			}
			xml.append("  </Device>\n");
		}
		xml.append("</GetEvent>\n");
		return Answer.xml(xml.toString());
	}

	private Answer logEvent(Query q) {
		String udid = q.raw("UDID");
		String jsid = q.get("JSID");
		String event = q.get("event");
		LocalDate date = null;
		try {
			date = LocalDate.parse(String.valueOf(q.get("timestamp")));
		} catch (DateTimeParseException e) {
			// reported below
		}
		int result = 1;
		if (udid != null && !udid.isEmpty() && jsid != null && !jsid.isEmpty() && date != null
				&& ("firstuse".equals(event) || "billeduse".equals(event))) {
			addUsageEvent(udid, jsid, event, date);
			result = 0;
		}
		return Answer.xml("<LogEvent><Result>" + result + "</Result></LogEvent>\n");
	}
}
