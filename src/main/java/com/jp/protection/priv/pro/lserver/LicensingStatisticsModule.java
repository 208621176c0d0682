/*
 * Gathers licensing server statistics: at init it hooks four server rule chains so that each
 * answered obtain request, each closing licence session and each request error becomes a
 * StatisticsRecord, logged as CSV. The records go into a shared list and also bump per-day
 * counters. Counters live in two maps keyed by dayKey: DayCounter for succeeded, failed and error
 * counts, and SessionCounter for each day's peak concurrent sessions. init reloads earlier records
 * from the CSV file named by setFileName, so that must be called first. Getters sum or max
 * counters over a day scope, and downloadStatistics turns the records into one of four CSV
 * exports.
 */
package com.jp.protection.priv.pro.lserver;

import au.com.bytecode.opencsv.CSVReader;

import com.jp.protection.priv.pro.lserver.mx.Statistics;
import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean;
import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.util.CalendarUtil;
import dev.util.StringUtils;
import dev.util.rule.CompositeRule;
import dev.util.rule.Rule;
import dev.util.rule.RuleResult;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LicensingStatisticsModule extends LicenseServerBase {

	/**
	 * Name under which the server registers this module; getLicensingStatisticsModule looks it up
	 * by this key.
	 */
	public static final String ID;
	protected String fileName;

    /**
     * Every record seen since start, both reloaded and live; synchronized because rule callbacks
     * append to it while exports copy it.
     */
    protected List<StatisticsRecord> records;
    /**
     * Starts at construction time and is moved back to the oldest record's date while records are
     * reloaded.
     */
    protected Date startTime;
    /**
     * Filled by installRules, so it stays null until init has succeeded.
     */
    protected StatisticsMBean.DownloadableStatisticsDescriptor descriptors[];
    static final String dailySummaryName;
    static final String succeededStatisticsName;
    static final String failedStatisticsName;
    static final String detailStatisticsName;
    /**
     * Maps result codes 1 to 5 and -1 to display names for getLicensingServiceResultName.
     */
    static final HashMap<Integer, String> resultNames;
    /**
     * Day key to DayCounter; entries are created lazily, including by getters that only read a
     * day.
     */
    protected HashMap dayCounters;
    protected HashMap sessionCounters;
	/**
	 * Scope values count days relative to today: 0 is today only, -n is the last n days plus
	 * today, and SCOPE_OVERALL is every stored day.
	 */
	public static final int SCOPE_TODAY = 0;
	public static final int SCOPE_OVERALL = 0x7fffffff;
	private static final String strings[];


	public LicensingStatisticsModule() {
		records = Collections.synchronizedList(new ArrayList());

		startTime = new Date();
		dayCounters = new HashMap();
		sessionCounters = new HashMap();
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Rules are installed and records reloaded only when the base class accepts the configuration;
	 * the result is the base result and then the load result.
	 */
	public boolean init(LicensingServer server, Map map) {
		boolean ret = super.init(server, map);
		if (ret) {
			installRules(server);

			ret = loadRecords();
		}
		return ret;
	}

	private void installRules(LicensingServer server) {

		// Each statistics rule is wrapped together with whatever rule already sat at that index,
		// listed after it, so the existing processing is kept rather than replaced.
		server.getLicenseServerRules().setPostProcessRule(2, new CompositeRule(Arrays.asList(new Rule[] { server.getLicenseServerRules().getPostProcessRule(2), new DayStatisticsRule() })));

		server.getLicenseServerRules().setPreProcessRule(5, new CompositeRule(Arrays.asList(new Rule[] { server.getLicenseServerRules().getPreProcessRule(5), new SessionStatisticsRule() })));

		server.getLicenseServerRules().setPreProcessRule(1, new CompositeRule(Arrays.asList(new Rule[] { server.getLicenseServerRules().getPreProcessRule(1), new RequestStatisticsRule() })));

		server.getLicenseServerRules().setPostProcessRule(3, new CompositeRule(Arrays.asList(new Rule[] { server.getLicenseServerRules().getPostProcessRule(3), new ErrorStatisticsRule() })));

		// The four descriptors pair each download name accepted by downloadStatistics with its
		// label texts.
		descriptors = (new StatisticsMBean.DownloadableStatisticsDescriptor[] {
		         new Statistics.DownloadableStatisticsDescriptorImpl(
				 dailySummaryName, strings[18], strings[16],
				 strings[9]),
		         new Statistics.DownloadableStatisticsDescriptorImpl(
				 succeededStatisticsName, strings[12],
				 strings[17], strings[13]),
		         new Statistics.DownloadableStatisticsDescriptorImpl(
				 failedStatisticsName, strings[15], strings[14],
				 strings[11]),
		         new Statistics.DownloadableStatisticsDescriptorImpl(
				 detailStatisticsName, strings[8], strings[7],
				 strings[10])
		});
	}

	public void release() {
		super.release();
	}

	public void log(String s) {
		// Every new record goes as a detail CSV line to the logger named after the detail
		// download.
		server.getLogger(detailStatisticsName).info(s);
	}

	public static LicensingStatisticsModule getLicensingStatisticsModule(LicensingServer licensingserver) {
		// The cast throws ClassCastException if a different module type was registered under ID,
		// and returns null if none was.
		return (LicensingStatisticsModule) licensingserver.getModule(ID);
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Returns true when the file is missing or unreadable, because there is simply nothing to
	 * restore. It returns false only when reading throws, and even then the records read so far
	 * are kept. A null fileName makes the File constructor throw, which the outer catch turns into
	 * false.
	 */
	protected boolean loadRecords() {
		boolean loaded;
		// The flag is read once at entry so the whole method sees a single value.
		boolean exitLoops = LicensingServer.exitLoops;
		loaded = true;
		try {
			File file = new File(fileName);
			if (file.canRead()) {
				try (CSVReader csvreader = new CSVReader(new FileReader(fileName))) {
					do {
						String values[];
						if ((values = csvreader.readNext()) != null) {
							StatisticsRecord record = new StatisticsRecord();
							// Lines that fromValues rejects are skipped silently instead of
							// aborting the load.
							if (record.fromValues(values)) {
								records.add(record);
								if (startTime.after(record.date)) {
									startTime = record.date;
								}
								// Rebuilds the day counters from the stored history, since the
								// counters themselves are not persisted.
								countRecord(record);
							}
						} else {
							break;
						}
					} while (!exitLoops);
				} catch (Exception exception) {
					loaded = false;
					server.getLogger().error(exception);
				}
				// Runs even after a read error so that the daily session peaks match whatever
				// records did load.
				updateDailyMaxSessions();
			}
		} catch (Exception exception) {
			loaded = false;
			server.getLogger().error(exception);
		}
		return loaded;
	}

	protected void countRecord(StatisticsRecord record) {
		boolean exitLoops = LicensingServer.exitLoops;
		// Only obtain records (the type written by DayStatisticsRule) and error records (the type
		// written by ErrorStatisticsRule) feed the day counters; session records are skipped here.
		if (record.requestType.equals(strings[0]) || record.requestType.equals(strings[19])) {
			// Result 1 counts as succeeded, 2 as failed and 3 as error, the same codes the live
			// rules use; any other result is ignored.
			switch (record.result) {
			case 1:
				incRequestsSucceededCount(record.date);
				if (!exitLoops) {
					break;
				}
				// fall through
			case 2:
				incRequestsFailedCount(record.date);
				if (!exitLoops) {
					break;
				}
				// fall through
			case 3:
				incErrorsCount(record.date);
				break;
			}
		}
	}

	// Returns the maximum, average and median number of concurrent sessions
	protected int[] computeSessionStats(List<StatisticsRecord> list, boolean numbered) {
		// Only session records with result 1 or 5 count, the codes RequestStatisticsRule writes.
		// Every session start and end time becomes a sample point, and at each point the sessions
		// whose span contains it are counted by distinct user key. With numbered set, each hit
		// gets a unique suffix, so one user's parallel sessions are counted separately. Example:
		// sorted counts [1,2,2,3] give max 3, average 8/4 = 2 and median (2+2)/2 = 2. No sessions
		// gives {0,0,0}.
		boolean exitLoops = LicensingServer.exitLoops;
		List sessions = new ArrayList();
		Set times = new HashSet();
		for (Iterator iterator = list.iterator(); iterator
				.hasNext();) {
			StatisticsRecord record = (StatisticsRecord) iterator.next();
			if ((record.result == 1 || record.result == 5)
					&& record.requestType.equals(strings[21])) {
				sessions.add(record);
				times.add(record.date);
				// Both ends of every session are sampled, since concurrency can only change at a
				// start or an end.
				times.add(record.startDate());
			}
			if (exitLoops) {
				break;
			}
		}

		List sortedTimes = new ArrayList(times);
		Collections.sort(sortedTimes);
		List counts = new ArrayList();
		int i = 0;
		for (Iterator timeIterator = sortedTimes.iterator(); timeIterator
				.hasNext();) {
			Date date = (Date) timeIterator.next();
			Set activeUsers = new HashSet();
			for (Iterator sessionIterator = sessions.iterator(); sessionIterator.hasNext();) {
				StatisticsRecord session = (StatisticsRecord) sessionIterator.next();
				// Both bounds are inclusive, so a session ending at the moment another starts
				// counts as overlapping at that point.
				if (session.startDate().getTime() <= date.getTime()
						&& date.getTime() <= session.date.getTime()) {
					String s = null;
					if (StringUtils.noValue(s)) {
						s = (new StringBuilder()).append(session.userName)
								.append(session.userCompany).append(session.userEmail).toString();
						if (numbered) {
							s = (new StringBuilder()).append(s)
									.append(++i).toString();
						}
					}
					activeUsers.add(s);
				}
				if (exitLoops) {
					break;
				}
			}

			counts.add(Integer.valueOf(activeUsers.size()));
			if (exitLoops) {
				break;
			}
		}

		// Sorting is needed for the median; the average uses integer division, so 7 over 2 points
		// gives 3.
		Collections.sort(counts);
		int max = 0;
		int sum = 0;
		for (Iterator countIterator = counts.iterator(); countIterator.hasNext();) {
			int value = ((Integer) countIterator.next()).intValue();
			max = Math.max(max, value);
			sum += value;
			if (exitLoops) {
				break;
			}
		}

		int average = 0;
		int median = 0;
		if (!counts.isEmpty()) {
			average = sum / counts.size();
			int middle = counts.size() / 2;
			if (counts.size() % 2 == 0) {
				median = (((Integer) counts.get(middle - 1)).intValue() + ((Integer) counts
						.get(middle)).intValue()) / 2;
				if (exitLoops) {
					median = ((Integer) counts.get(middle)).intValue();
				}
			} else {
				median = ((Integer) counts.get(middle)).intValue();
			}
		}
		return (new int[] { max, average, median });
	}

	/**
	 * Groups records by their local calendar day and stores each day's peak concurrency through
	 * updateMaxLicenseSessionCount. That method only ever raises a day's value, so running this
	 * again never lowers a peak that was recorded live.
	 */
	protected void updateDailyMaxSessions() {
		boolean exitLoops = LicensingServer.exitLoops;
		Set days = new HashSet();
		for (int i = 0; i < records.size(); i++) {
			StatisticsRecord record = records.get(i);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(record.date);
			// GregorianCalendar built from year, month and day is midnight of that day, so equal
			// days collapse to one set entry.
			days.add(new GregorianCalendar(calendar.get(Calendar.YEAR), calendar
					.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
			if (exitLoops) {
				break;
			}
		}

		for (Iterator iterator = days.iterator(); iterator.hasNext();) {
			Calendar day = (Calendar) iterator.next();
			List list = new ArrayList();
			for (Iterator recordIterator = records.iterator(); recordIterator
					.hasNext();) {
				StatisticsRecord record = (StatisticsRecord) recordIterator.next();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(record.date);
				if (day.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && day.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
						&& day.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
					list.add(record);
				}
				if (exitLoops) {
					break;
				}
			}
			// Only element 0, the maximum, is kept; the list may hold non-session records, which
			// computeSessionStats filters out.
			updateMaxLicenseSessionCount(computeSessionStats(list, false)[0], day);
			if (exitLoops) {
				return;
			}
		}

	}

	protected boolean differsInPrimaryKey(StatisticsRecord record, StatisticsRecord other) {
		return !StringUtils.equals(record.productId, other.productId);
	}

	protected boolean differsInUserKey(StatisticsRecord record, StatisticsRecord other) {
		return !StringUtils.equals(record.userName, other.userName)
				|| !StringUtils.equals(record.userCompany, other.userCompany)
				|| !StringUtils.equals(record.userEmail, other.userEmail);
	}

	/**
	 * A record spans from date minus duration up to date. Two spans overlap when any endpoint of
	 * one lies inside the other, inclusive. Example: [0,10] and [10,20] overlap at 10, and [0,100]
	 * and [20,30] overlap because 20 lies inside the first.
	 */
	protected boolean overlapsInTime(StatisticsRecord record, StatisticsRecord other) {
		long start = record.date.getTime() - record.duration;
		long end = record.date.getTime();
		long otherStart = other.date.getTime() - other.duration;
		long otherEnd = other.date.getTime();
		return isBetween(start, end, otherStart) || isBetween(start, end, otherEnd)
				|| isBetween(otherStart, otherEnd, start) || isBetween(otherStart, otherEnd, end);
	}

	private boolean isBetween(long from, long to, long value) {
		return from <= value && value <= to;
	}

	/**
	 * Only stores and logs the record; the caller is responsible for updating any day counter.
	 */
	protected void addRecord(String requestType, LicenseData data, Map attributes,
			int result, String message) {
		StatisticsRecord record = new StatisticsRecord(requestType, data, attributes, result, message);
		records.add(record);

		log(record.toCSVString(true));
	}

	public static String getLicensingServiceResultName(int i) {
		String s = resultNames.get(i);
		// Codes missing from resultNames fall back to a single generic name.
		return s != null ? s : strings[20];
	}

	public StatisticsMBean.DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors() {
		return descriptors;
	}

	/**
	 * The name must match one of the four descriptor names; an unknown name returns null, and so
	 * does an export with no data. A null name throws NullPointerException from equals.
	 */
	public byte[] downloadStatistics(int i, String s) {
		byte bytes[] = null;
		if (s.equals(dailySummaryName)) {
			bytes = buildRecordsCsv(i);
		} else if (s.equals(succeededStatisticsName)) {
			bytes = buildSummaryCsv(i, 1);
		} else if (s.equals(failedStatisticsName)) {
			bytes = buildSummaryCsv(i, 2);
		} else if (s.equals(detailStatisticsName)) {
			bytes = buildDetailCsv(i);
		}
		return bytes;
	}

	/**
	 * For a scope of -1 the result is yesterday at 00:00:01 local time, and recordsSince then
	 * keeps records strictly after it. SCOPE_OVERALL uses the epoch, so every record qualifies.
	 */
	protected Date startDateFor(int i) {
		Date date = null;
		if (i == SCOPE_OVERALL) {
			date = new Date(0L);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, i);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 1);
			date = calendar.getTime();
		}
		return date;
	}

	/**
	 * Returns null only when the scope holds no records at all. If records exist but none is a
	 * session record, the result is just the header line. getBytes uses the platform default
	 * charset.
	 */
	private byte[] buildRecordsCsv(int i) {
		boolean exitLoops = LicensingServer.exitLoops;
		List list = recordsSince(i);
		byte bytes[] = null;
		if (list.size() > 0) {
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(StatisticsRecord.getCSVHeader(false));
			stringbuffer.append("\n");
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				StatisticsRecord record = (StatisticsRecord) iterator.next();
				// Only finished or revoked session records are exported, the same filter used by
				// computeSessionStats.
				if ((record.result == 1 || record.result == 5)
						&& record.requestType.equals(strings[21])) {
					stringbuffer.append(record.toCSVString(false));
					stringbuffer.append("\n");
				}
				if (exitLoops) {
					break;
				}
			}

			bytes = stringbuffer.toString().getBytes();
		}
		return bytes;
	}

	/**
	 * Exports every record in scope with detail columns, or null when the scope is empty.
	 */
	private byte[] buildDetailCsv(int i) {
		boolean exitLoops = LicensingServer.exitLoops;
		List list = recordsSince(i);
		byte bytes[] = null;
		if (list.size() > 0) {
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(StatisticsRecord.getCSVHeader(true));
			stringbuffer.append("\n");
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				StatisticsRecord record = (StatisticsRecord) iterator.next();
				stringbuffer.append(record.toCSVString(true));
				stringbuffer.append("\n");
				bytes = stringbuffer.toString().getBytes();
				if (exitLoops) {
					break;
				}
			}

		}
		return bytes;
	}

	private List<StatisticsRecord> recordsSince(int i) {
		boolean exitLoops = LicensingServer.exitLoops;
		Date date = startDateFor(i);
		// Works on a copy so that records appended by rule callbacks meanwhile don't disturb the
		// loop.
		List list = new ArrayList(records);

		List result = new ArrayList();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			StatisticsRecord record = (StatisticsRecord) iterator.next();
			if (record.date.after(date)) {
				result.add(record);
			}
			if (exitLoops) {
				break;
			}
		}

		return result;
	}

	/**
	 * Records without a product id are left out; ids come back sorted so rows appear in a stable
	 * order.
	 */
	private List<String> distinctProductIds(List<StatisticsRecord> list) {
		boolean exitLoops = LicensingServer.exitLoops;
		Set ids = new HashSet();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			StatisticsRecord record = (StatisticsRecord) iterator.next();
			if (record.productId != null) {
				ids.add(record.productId);
			}
			if (exitLoops) {
				break;
			}
		}

		List result = new ArrayList(ids);
		Collections.sort(result);

		return result;
	}

	private Set<Long> distinctUserHashes(List<StatisticsRecord> list) {
		boolean exitLoops = LicensingServer.exitLoops;
		Set hashes = new HashSet();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			StatisticsRecord record = (StatisticsRecord) iterator.next();
			hashes.add(Long.valueOf(record.getUserHashCode()));
			if (exitLoops) {
				break;
			}
		}

		return hashes;
	}

	/**
	 * Each cleared Calendar holds only year, month and day, so records from the same local day
	 * give equal Calendars and collapse in the set; the result is sorted oldest first.
	 */
	private List<Calendar> distinctDays(List<StatisticsRecord> list) {
		boolean exitLoops = LicensingServer.exitLoops;
		Set days = new HashSet();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			StatisticsRecord record = (StatisticsRecord) iterator.next();
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			Calendar recordCalendar = Calendar.getInstance();
			recordCalendar.setTime(record.date);
			calendar.set(Calendar.DAY_OF_MONTH, recordCalendar.get(Calendar.DAY_OF_MONTH));
			calendar.set(Calendar.MONTH, recordCalendar.get(Calendar.MONTH));
			calendar.set(Calendar.YEAR, recordCalendar.get(Calendar.YEAR));

			days.add(calendar);
			if (exitLoops) {
				break;
			}
		}

		List result = new ArrayList(days);
		Collections.sort(result);

		return result;
	}

	// One row per day and product, counting the distinct users with a matching request
	private byte[] buildSummaryCsv(int i, int j) {
		// j selects the result code (1 or 2) among obtain records. For each day, product and
		// distinct user hash, the inner scan stops at that user's first match, so count is the
		// number of distinct users and not the number of requests. Example: users A and B each
		// with three successes for product P on one day give one row with count 2. The row's other
		// fields come from the last user's matching record. With no rows, null is returned rather
		// than a lone header.
		boolean exitLoops = LicensingServer.exitLoops;
		boolean hasRows = false;
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(summaryHeader());
		stringbuffer.append("\n");
		List list = recordsSince(i);
		for (Iterator dayIterator = distinctDays(list).iterator(); dayIterator.hasNext();) {
			Calendar calendar = (Calendar) dayIterator.next();
			for (Iterator productIterator = distinctProductIds(list).iterator(); productIterator.hasNext();) {
				String s = (String) productIterator.next();
				int count = 0;
				StatisticsRecord lastRecord = null;
				for (Iterator hashIterator = distinctUserHashes(list).iterator(); hashIterator.hasNext();) {
					long userHash = ((Long) hashIterator.next()).longValue();
					Iterator recordIterator = list.iterator();
					while (recordIterator.hasNext()) {
						StatisticsRecord record = (StatisticsRecord) recordIterator.next();
						if (record.requestType.equals(strings[0])
								&& record.result == j && s.equals(record.productId)
								&& CalendarUtil.getDaysDifferenceInt(
										record.date, calendar.getTime()) == 0
								&& record.getUserHashCode() == userHash) {
							count++;
							lastRecord = record;
							if (!exitLoops) {
								break;
							}
						}
						if (exitLoops) {
							break;
						}
					}
					if (exitLoops) {
						break;
					}
				}
				if (count > 0) {
					hasRows = true;
					stringbuffer.append(summaryRow(lastRecord, count));
					stringbuffer.append("\n");
				}
				if (exitLoops) {
					break;
				}
			}
			if (exitLoops) {
				break;
			}
		}

		byte bytes[] = hasRows ? stringbuffer.toString().getBytes() : null;
		return bytes;
	}

	/**
	 * Six quoted column names, in the same order as the six fields written by summaryRow.
	 */
	private String summaryHeader() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(StringUtils.quote(strings[4]));
		stringbuffer.append(",");
		stringbuffer.append(StringUtils.quote(strings[6]));
		stringbuffer.append(",");
		stringbuffer.append(StringUtils.quote(strings[5]));
		stringbuffer.append(",");
		stringbuffer.append(StringUtils.quote(strings[2]));
		stringbuffer.append(",");
		stringbuffer.append(StringUtils.quote(strings[1]));
		stringbuffer.append(",");
		stringbuffer.append(StringUtils.quote(strings[3]));
		stringbuffer.append("");

		return stringbuffer.toString();
	}

	/**
	 * The date is formatted and left unquoted, a null licence number becomes an empty quoted
	 * field, host and address are joined with no separator, and the count goes last, unquoted.
	 */
	private String summaryRow(StatisticsRecord record, int i) {
		StringBuffer stringbuffer = new StringBuffer();

		stringbuffer.append(CalendarUtil.formatDate(record.date));
		stringbuffer.append(",");

		stringbuffer.append(StringUtils.quote(record.productId));
		stringbuffer.append(",");

		stringbuffer.append(StringUtils.quote(record.productName));
		stringbuffer.append(",");

		stringbuffer.append(StringUtils
				.quote(record.licenseNumber != null ? record.licenseNumber
						: ""));
		stringbuffer.append(",");

		stringbuffer.append(StringUtils.quote((new StringBuilder())
				.append(record.clientHost).append(
						record.clientAddress)
				.toString()));
		stringbuffer.append(",");
		stringbuffer.append(i);

		return stringbuffer.toString();
	}

	/**
	 * Creates and stores an empty counter the first time a day is asked for, so callers never get
	 * null.
	 */
	protected SessionCounter sessionCounter(Calendar calendar) {
		String key = dayKey(calendar);
		SessionCounter counter = (SessionCounter) sessionCounters.get(key);
		if (counter == null) {
			counter = new SessionCounter();
			sessionCounters.put(key, counter);
		}
		return counter;
	}

	/**
	 * Month is Calendar's zero-based value: day 5 of the third month gives a key starting "5.2.".
	 * The time of day is ignored, so all moments of one day share a key.
	 */
	protected static String dayKey(Calendar calendar) {
		return (new StringBuilder()).append(calendar.get(Calendar.DAY_OF_MONTH)).append('.')
				.append(calendar.get(Calendar.MONTH)).append('.').append(calendar.get(Calendar.YEAR))
				.toString();
	}

	protected DayCounter dayCounter(Calendar calendar) {
		String key = dayKey(calendar);
		DayCounter counter = (DayCounter) dayCounters.get(key);
		if (counter == null) {
			counter = new DayCounter();
			dayCounters.put(key, counter);
		}
		return counter;
	}

	/**
	 * SCOPE_OVERALL sums every stored day. Otherwise the loop walks from scope days back up to
	 * today: scope -2 adds the day before yesterday, yesterday and today. Any other positive scope
	 * adds nothing and returns 0.
	 */
	public int getRequestsSucceededCount(int scope) {
		boolean exitLoops;
		int i;
		exitLoops = LicensingServer.exitLoops;
		i = 0;
		if (scope == SCOPE_OVERALL) {
			for (Iterator iterator = dayCounters.values().iterator(); iterator
					.hasNext();) {
				DayCounter counter = (DayCounter) iterator.next();
				i += counter.succeededCount;
				if (exitLoops)
					break;
			}

			if (!exitLoops)
				return i;
		}
		for (int j = scope; j <= 0;) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, j);
			i += dayCounter(calendar).succeededCount;
			j++;
			if (!exitLoops)
				continue;
			break;
		}
		return i;
	}

	public void incRequestsSucceededCount(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The counter is picked by the local day of the date, which lets reloaded records land on
		// their original day.
		dayCounter(calendar).succeededCount++;
	}

	public void incRequestsSucceededCount() {
		incRequestsSucceededCount(new Date());
	}

	/**
	 * Same scope rules as getRequestsSucceededCount, applied to failed counts.
	 */
	public int getRequestsFailedCount(int scope) {
		boolean exitLoops;
		int i;
		exitLoops = LicensingServer.exitLoops;
		i = 0;
		if (scope == SCOPE_OVERALL) {
			for (Iterator iterator = dayCounters.values().iterator(); iterator
					.hasNext();) {
				DayCounter counter = (DayCounter) iterator.next();
				i += counter.failedCount;
				if (exitLoops)
					break;
			}

			if (!exitLoops)
				return i;
		}
		for (int j = scope; j <= 0;) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, j);
			i += dayCounter(calendar).failedCount;
			j++;
			if (!exitLoops)
				continue;
			break;
		}
		return i;
	}

	public void incRequestsFailedCount(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		dayCounter(calendar).failedCount++;
	}

	public void incRequestsFailedCount() {
		incRequestsFailedCount(new Date());
	}

	/**
	 * Same scope rules as getRequestsSucceededCount, applied to error counts.
	 */
	public int getErrorsCount(int scope) {
		boolean exitLoops;
		int i;
		exitLoops = LicensingServer.exitLoops;
		i = 0;
		if (scope == SCOPE_OVERALL) {
			for (Iterator iterator = dayCounters.values().iterator(); iterator
					.hasNext();) {
				DayCounter counter = (DayCounter) iterator.next();
				i += counter.errorCount;
				if (exitLoops)
					break;
			}

			if (!exitLoops)
				return i;
		}
		for (int j = scope; j <= 0;) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, j);
			i += dayCounter(calendar).errorCount;
			j++;
			if (!exitLoops)
				continue;
			break;
		}
		return i;
	}

	public void incErrorsCount(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		dayCounter(calendar).errorCount++;
	}

	public void incErrorsCount() {
		incErrorsCount(new Date());
	}

	/**
	 * Takes the maximum, not the sum, of the daily peaks over the scope. For today the live active
	 * session count is included too, so the result never drops below the sessions open right now.
	 * Example: scope -1 with yesterday at 4 and today at 2 gives 4.
	 */
	public int getMaxLicenseSessionCount(int i) {
		boolean exitLoops = LicensingServer.exitLoops;
		int j;
		j = 0;
		if (i == SCOPE_OVERALL) {
			for (Iterator iterator = sessionCounters.values().iterator(); iterator
					.hasNext();) {
				SessionCounter counter = (SessionCounter) iterator.next();
				j = Math.max(j, counter.max);
				if (exitLoops)
					break;
			}
		}
		if (i != SCOPE_OVERALL || exitLoops) {
			for (int k = i; k <= 0;) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, k);
				j = Math.max(j, sessionCounter(calendar).max);
				k++;
				if (!exitLoops)
					continue;
				break;
			}

		}
		if (i == SCOPE_TODAY)
			j = Math.max(j, getActiveLicenseSessionCount());
		return j;
	}

	public void updateMaxLicenseSessionCount(int i) {
		updateMaxLicenseSessionCount(i, Calendar.getInstance());
	}

	/**
	 * Only raises the stored peak, so an older and smaller value can never overwrite a higher one.
	 */
	public void updateMaxLicenseSessionCount(int i, Calendar calendar) {
		SessionCounter counter = sessionCounter(calendar);
		counter.max = Math.max(counter.max, i);
	}

	/**
	 * Reads the live count from the server's session manager; it needs init to have set server.
	 */
	public int getActiveLicenseSessionCount() {
		return server.getLicenseSessionManager().getActiveSessionCount();
	}

	// post-process 2: an obtain request was answered
	class DayStatisticsRule implements Rule {
		/**
		 * Result 1 counts as succeeded and 2 as failed; every result is still recorded under the
		 * obtain type, which countRecord maps back to the same counters on reload.
		 */
		public RuleResult execute(Object context) {
			ProcessRuleContext c = (ProcessRuleContext) context;
			if (c.result.getResult() == 1) {
				incRequestsSucceededCount();
			} else if (c.result.getResult() == 2) {
				incRequestsFailedCount();
			}
			addRecord(strings[0], c.data, c.transportData, c.result.getResult(), c.result.getMessage());
			return RuleResult.TRUE;
		}
	}

	// pre-process 5: licence sessions changed
	class SessionStatisticsRule implements Rule {
		/**
		 * Raises today's peak to the current number of active sessions each time this rule runs.
		 */
		public RuleResult execute(Object context) {
			updateMaxLicenseSessionCount(getActiveLicenseSessionCount());
			return RuleResult.TRUE;
		}
	}

	// pre-process 1: a licence session is about to be removed
	class RequestStatisticsRule implements Rule {
		public RuleResult execute(Object context) {
			ProcessRuleContext c = (ProcessRuleContext) context;
			// The session is looked up before it is removed, while its data and attributes are
			// still available.
			ManagedSession session = c.noSession ? null : (ManagedSession) server.getLicenseSessionManager().getSession(c.sessionID);
			if (session != null) {
				// The attributes are copied so that adding the start date does not change the
				// session's own map.
				Map attributes = new HashMap(session.getAttributes());
				attributes.put(LicenseSessionManager.ATTR_DATE, session.getStartDate());
				// Revoked sessions are stored with result 5 and others with 1; both codes count as
				// sessions in computeSessionStats and buildRecordsCsv.
				addRecord(strings[21], session.getLicenseData(), attributes, session.isLicenseRevoke() ? 5 : 1, session.getLicenseRevokeReason());
			}
			return RuleResult.TRUE;
		}
	}

	// post-process 3: a request failed with an error
	class ErrorStatisticsRule implements Rule {
		public RuleResult execute(Object context) {
			ProcessRuleContext c = (ProcessRuleContext) context;
			// c.error must be set for this rule, since its message is read; result 3 is what
			// countRecord later counts as an error.
			incErrorsCount();
			addRecord(strings[19], c.data, c.transportData, 3, c.error.getMessage());
			return RuleResult.TRUE;
		}
	}

	static {
	    // Runs at class load and fills the names and the label table. Indices 0, 19 and 21 are the
	    // obtain, error and session record types, 20 is the fallback result name, 1 to 6 are the
	    // summary header and 7 to 18 are descriptor labels. strings is assigned only after every
	    // entry is set.
	    String values[] = new String[22];
	    ID = decodeString(decodeChars("*$\010\026\034*$\000\001\006"));
	    dailySummaryName = decodeString(decodeChars("=1\000\016\014"));
	    succeededStatisticsName = decodeString(decodeChars("*%\n\001\020<4\014\006"));
	    failedStatisticsName = decodeString(decodeChars("?1\000\016\020="));
	    detailStatisticsName = decodeString(decodeChars("=5\035\003\0345"));
	    values[0] = decodeString(decodeChars("62\035\003\0347"));
	    values[1] = decodeString(decodeChars("\032<\000\007\033-"));
	    values[2] = decodeString(decodeChars("\0259\n\007\033*5I,\00042\014\020"));
	    values[3] = decodeString(decodeChars("\014#\014\020\006"));
	    values[4] = decodeString(decodeChars("\0351\035\007"));
	    values[5] = decodeString(decodeChars("\011\"\006\006\000:$I,\02445"));
	    values[6] = decodeString(decodeChars("\011\"\006\006\000:$I+1"));
	    values[7] = decodeString(decodeChars("\034&\014\020\014y\"\014\023\000<#\035B\02474I\007\033=5\015B\006<#\032\013\0327|I\003\006y$\001\007U*$\010\026\034*$\000\001\006y6\000\016\020y;\014\007\005*p\035\n\0204"));
	    values[8] = decodeString(decodeChars("\0355\035\003\0345p\032\026\024-9\032\026\034:#"));
	    values[9] = decodeString(decodeChars("=1\000\016\014w3\032\024"));
	    values[10] = decodeString(decodeChars("=5\035\003\0345~\n\021\003"));
	    values[11] = decodeString(decodeChars("?1\000\016\020=~\n\021\003"));
	    values[12] = decodeString(decodeChars("\n%\n\001\020<4\014\006U+5\030\027\020*$\032"));
	    values[13] = decodeString(decodeChars("*%\n\001\020<4\014\006[:#\037"));
	    values[14] = decodeString(decodeChars("\0135\017\027\006<4I\020\020(%\014\021\001*jI\027\006<\"\032B\005<\"I\006\024 p\010\014\021y \033\015\021,3\035"));
	    values[15] = decodeString(decodeChars("\0371\000\016\020=p\033\007\004,5\032\026\006"));
	    values[16] = decodeString(decodeChars("\0259\n\007\033:5I\021\020*#\000\015\033*p\035\n\024-p\014\014\021<4EB\0020$\001B\00115\000\020U=%\033\003\0010?\007"));
	    values[17] = decodeString(decodeChars("\036\"\010\014\001<4I\020\020(%\014\021\001*jI\027\006<\"\032B\005<\"I\006\024 p\010\014\021y \033\015\021,3\035"));
	    values[18] = decodeString(decodeChars("\0351\000\016\014y#\034\017\0308\"\020"));
	    values[19] = decodeString(decodeChars("<\"\033\015\007"));
	    values[20] = decodeString(decodeChars("\014\036\",:\016\036"));
	    values[21] = decodeString(decodeChars("*5\032\021\0346>"));
	    strings = values;
	    resultNames = new HashMap<>();
	    resultNames.put(1, decodeString(decodeChars("\n\005*!0\034\024,&")));
	    resultNames.put(2, decodeString(decodeChars("\037\021 .0\035")));
	    resultNames.put(3, decodeString(decodeChars("\034\002;-'")));
	    resultNames.put(4, decodeString(decodeChars("\035\025'+0\035")));
	    resultNames.put(5, decodeString(decodeChars("\013\025?->\034\024")));
	    resultNames.put(-1, decodeString(decodeChars("\027\037''")));
	}

	/**
	 * A string of two or more characters comes back unchanged as a char array; a one-character
	 * string has its single char XORed with 0x75.
	 */
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x75;
		return chars;
	}

	// XORs each character with a key that repeats every five positions
	private static String decodeString(char chars[]) {
		// The key depends only on index modulo 5, so positions 0, 5, 10 and so on share one key;
		// the result is interned, so equal texts share one instance.
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 89;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 98;
				break;
			default:
				key = 117;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return (new String(chars)).intern();
	}

}
