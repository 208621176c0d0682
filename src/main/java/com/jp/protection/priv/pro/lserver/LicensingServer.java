/*
 * Runs a line-based licensing server. main loads the settings, start configures log4j and
 * registers three modules, and each input line goes through process, which dispatches on its first
 * word and answers with text. Obtain and check requests are parsed by request into licence data
 * and transport data, handed to the licence session manager, and surrounded by rules fired from
 * the rules object. Modules live in an insertion-ordered map, so release can shut them down in the
 * reverse of the order they were added.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean;
import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

// the licensing server: its modules, rules and licence sessions; answers one request a line
public class LicensingServer {

	static boolean exitLoops;

	/**
	 * Insertion order is kept so that release can reverse it.
	 */
	protected Map modules;
	/**
	 * start does not set this, so it must be given through setLicensingServerRules before any
	 * obtain or check, because request calls it on every such line.
	 */
	protected DefaultLicenseServerRules licenseServerRules;
	protected LicenseSessionManager licenseSessionManager;

	public LicensingServer() {
		modules = new LinkedHashMap();
		licenseSessionManager = new LicenseSessionManager(this);
	}

	/**
	 * The module is registered before its init runs and stays registered even if init returns
	 * false, so it is still released later.
	 */
	public void addModule(String id, LicenseServerBase module, Map params) {
		modules.put(id, module);
		if (!module.init(this, params)) {
			getLogger().error("Module " + module.getClass().getName() + " did not start completely");
		}
	}

	public LicenseServerBase getModule(String id) {
		return (LicenseServerBase) modules.get(id);
	}

	// releases every module, in reverse start order
	public void release() {
		// A copy of the values, so reversing it leaves the map untouched.
		List list = new ArrayList(modules.values());
		Collections.reverse(list);
		for (int i = 0; i < list.size(); i++) {
			((LicenseServerBase) list.get(i)).release();
		}
		modules.clear();
	}

	public DefaultLicenseServerRules getLicenseServerRules() {
		return licenseServerRules;
	}

	public void setLicensingServerRules(DefaultLicenseServerRules licenseServerRules) {
		this.licenseServerRules = licenseServerRules;
	}

	public LicenseSessionManager getLicenseSessionManager() {
		return licenseSessionManager;
	}

	public LicenseStorageModule getLicenseStorageModule() {
		return (LicenseStorageModule) getModule(LicenseStorageModule.ID);
	}

	public Logger getLogger() {
		return Logger.getLogger(LicensingServer.class);
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	// the server with its modules, as main starts it
	public static LicensingServer start(Properties settings) throws IOException {
		// The same file name feeds both the detail logger and the statistics module.
		String fileName = settings.getProperty("statistics.file", "statistics.csv");
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		root.setLevel(Level.INFO);
		// Root output goes to standard error, which keeps standard output free for the answers
		// that main prints.
		root.addAppender(new ConsoleAppender(new PatternLayout("%p %c: %m%n"), ConsoleAppender.SYSTEM_ERR));
		Logger detail = Logger.getLogger(LicensingStatisticsModule.detailStatisticsName);
		detail.removeAllAppenders();
		// With additivity on, each statistics line would also reach the root console appender.
		detail.setAdditivity(false);
		// Appends to an existing file and writes only the message of each event.
		detail.addAppender(new FileAppender(new PatternLayout("%m%n"), fileName, true));

		LicensingServer server = new LicensingServer();
		String options = settings.getProperty("customer.equals.options");
		if (options != null) {
			// A value that is not an integer throws NumberFormatException out of start.
			server.getLicenseSessionManager().setCustomerEqualsOptions(Integer.parseInt(options.trim()));
		}
		LicensingStatisticsModule statistics = new LicensingStatisticsModule();
		statistics.setFileName(fileName);
		// Because they are added in this order, release shuts down statistics first, then storage,
		// then the server module.
		server.addModule(LicenseServerModule.ID, new LicenseServerModule(), settings);
		server.addModule(LicenseStorageModule.ID, new LicenseStorageModule(), settings);
		server.addModule(LicensingStatisticsModule.ID, statistics, settings);
		return server;
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		// Without an argument the server runs with empty settings, so every default applies.
		if (args.length > 0) {
			try (FileReader reader = new FileReader(args[0])) {
				settings.load(reader);
			}
		}
		LicensingServer server = start(settings);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// Blank lines get no answer; the end of input ends the loop and releases the modules.
			if (line.trim().length() > 0) {
				System.out.println(server.process(line));
			}
		}
		server.release();
	}

	// one request line, its answer
	public String process(String line) {
		// Words are split on runs of whitespace, e.g. "revoke 1 contract ended" gives the command
		// revoke and the id 1.
		String[] words = line.trim().split("\\s+");
		String command = words[0];
		String id = words.length > 1 ? words[1] : null;
		LicensingStatisticsModule statistics = LicensingStatisticsModule.getLicensingStatisticsModule(this);
		try {
			if (command.equals("obtain") || command.equals("check")) {
				return request(command.equals("obtain"), words);
			} else if (command.equals("release")) {
				licenseSessionManager.removeSession(id);
				return "released " + id;
			} else if (command.equals("revoke")) {
				// Splitting with a limit of 3 keeps the reason's inner spaces, so the example
				// above gives the reason "contract ended"; with no third word the reason is null.
				licenseSessionManager.revokeLicenseSession(id, words.length > 2 ? line.trim().split("\\s+", 3)[2] : null, false);
				// The wording depends on whether the session still exists after the revoke; the
				// tests show that a session in use is kept and an unused one is removed.
				return "revoked " + id + (licenseSessionManager.getSession(id) != null ? ", kept while in use" : ", removed");
			} else if (command.equals("sessions")) {
				return String.valueOf(licenseSessionManager.getActiveSessionCount());
			} else if (command.equals("stats")) {
				// A scope that is not an integer throws NumberFormatException, which the catch
				// below turns into an error answer.
				int scope = id != null ? Integer.parseInt(id) : LicensingStatisticsModule.SCOPE_OVERALL;
				return "succeeded " + statistics.getRequestsSucceededCount(scope) + ", failed " + statistics.getRequestsFailedCount(scope)
						+ ", errors " + statistics.getErrorsCount(scope) + ", most sessions at once " + statistics.getMaxLicenseSessionCount(scope);
			} else if (command.equals("download") && id == null) {
				// Lists each downloadable statistic on its own line as "name: display name,
				// description (file name)".
				StringBuffer buffer = new StringBuffer();
				StatisticsMBean.DownloadableStatisticsDescriptor[] descriptors = statistics.getDownloadableStatisticsDescriptors();
				for (int i = 0; i < descriptors.length; i++) {
					buffer.append(i > 0 ? "\n" : "").append(descriptors[i].getName()).append(": ").append(descriptors[i].getDisplayName())
							.append(", ").append(descriptors[i].getDescription()).append(" (").append(descriptors[i].getFileName()).append(')');
				}
				return buffer.toString();
			} else if (command.equals("download")) {
				// Here the second word names the statistic and the optional third word gives the
				// scope.
				byte[] bytes = statistics.downloadStatistics(words.length > 2 ? Integer.parseInt(words[2]) : LicensingStatisticsModule.SCOPE_OVERALL, id);
				// When there are no bytes for that name and scope, the answer is a plain text
				// message rather than an error.
				return bytes != null ? new String(bytes).trim() : "no statistics " + id + " for that scope";
			}
		} catch (RuntimeException e) {
			// Any runtime failure, including a bad number or an unknown session id, becomes a
			// one-line error answer instead of ending the loop in main.
			return "error: " + e.getMessage();
		}
		return "unknown request: " + command;
	}

	// obtain or check: the licence fields go into the request, every other pair into the transport data
	protected String request(boolean obtain, String[] words) {
		// Every key=value word after the command is put in the map. A word without = maps to the
		// empty string, and a repeated key keeps its last value.
		Map transportData = new HashMap();
		for (int i = 1; i < words.length; i++) {
			String[] pair = words[i].split("=", 2);
			transportData.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		// Removing the licence keys leaves only the client's pairs, such as hostName or
		// macAddress, in the transport data. A number that does not parse throws here, before the
		// try below, and process answers it as an error.
		LicenseDataImpl data = new LicenseDataImpl((String) transportData.remove("product"), (String) transportData.remove("productName"),
				(String) transportData.remove("license"), number(transportData.remove("copies")), number(transportData.remove("model")),
				number(transportData.remove("options")), (String) transportData.remove("user"), (String) transportData.remove("company"),
				(String) transportData.remove("email"));
		LicensingServiceResult result;
		String useCount = "";
		try {
			if (obtain) {
				result = licenseSessionManager.obtainSession(null, data, transportData);
				// Pre-process rule 5 is fired for the new or shared session only when the obtain
				// succeeded.
				if (result.getResult() == 1) {
					licenseSessionManager.firePreProcess(5, result.getSessionID(), false);
				}
				// Post-process rule 2 sees the result of every obtain that returns, whether it
				// succeeded or failed; a check fires no rule.
				licenseServerRules.getPostProcessRule(2).execute(new ProcessRuleContext(this, data, transportData, result, null));
			} else {
				result = licenseSessionManager.canObtainSession(null, data, transportData);
				// The use count is read after the check and only feeds the answer's suffix, e.g.
				// "; in use 1".
				useCount = "; in use " + licenseSessionManager.getLicenseUseCount(null, data, transportData);
			}
		} catch (RuntimeException e) {
			// Post-process rule 3 gets the exception and no result, and the failure is then
			// reported as result 3 with the exception's message.
			licenseServerRules.getPostProcessRule(3).execute(new ProcessRuleContext(this, data, transportData, null, e));
			result = new LicensingServiceResultImpl(3, e.getMessage());
		}
		// Builds answers such as "SUCCEEDED (1), session 1" or "FAILED (2): <message>; in use 1",
		// leaving out the session and message parts when they are null.
		return LicensingStatisticsModule.getLicensingServiceResultName(result.getResult()) + " (" + result.getResult() + ")"
				+ (result.getSessionID() != null ? ", session " + result.getSessionID() : "")
				+ (result.getMessage() != null ? ": " + result.getMessage() : "") + useCount;
	}

	/**
	 * An absent key counts as 0, and the value is parsed without trimming.
	 */
	private static int number(Object value) {
		return value != null ? Integer.parseInt(value.toString()) : 0;
	}
}
