package org.daltatra.logs.internal.slf4j;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.daltatra.logs.internal.settings.DaltatraXml;
import org.daltatra.logs.internal.settings.LogLevel;
import org.daltatra.logs.internal.settings.Messages;
import org.daltatra.logs.internal.settings.Settings;
import org.daltatra.logs.internal.store.FieldType;
import org.daltatra.logs.internal.store.LogEngine;
import org.daltatra.logs.internal.store.RollPolicy;
import org.daltatra.logs.internal.store.Template;
import org.daltatra.logs.internal.store.TemplateCatalogue;
import org.daltatra.logs.internal.store.Tuning;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.spi.MDCAdapter;

/**
 * SLF4J back end for Daltatra. It records nothing until {@link #install(LogEngine)} or {@link #startFromSettings()}
 * gives it a recording.
 */
public final class DaltatraSlf4j implements ILoggerFactory {
	
	enum Log4j2 {
		USABLE(null),
		ABSENT("Log4j2 is not on the class path, so every level goes to the store alone"),
		NO_CORE("Log4j2's API is on the class path without log4j-core, so every level goes to the store alone and Daltatra keeps its own MDC"),
		BRIDGE("the log4j-to-slf4j bridge is on the class path, which would send Log4j2's text back into SLF4J, so every level goes to the store alone and Daltatra keeps its own MDC");

		private final String why;

		Log4j2(String why) {
			this.why = why;
		}

		static Log4j2 onClassPath() {
			// Both API classes must be present; the bridge check comes before the core check, so
			// the bridge wins even when log4j-core is also there.
			if (!present("org.apache.logging.log4j.spi.ExtendedLogger")
					|| !present("org.apache.logging.log4j.ThreadContext")) {
				return ABSENT;
			}
			if (present("org.apache.logging.slf4j.SLF4JLoggerContextFactory")) {
				return BRIDGE;
			}
			return present("org.apache.logging.log4j.core.LoggerContext") ? USABLE : NO_CORE;
		}

		private static boolean present(String className) {
			try {
				// Passing false loads without running static initializers; a class that fails to
				// link counts as absent.
				Class.forName(className, false, DaltatraSlf4j.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException | LinkageError absent) {
				return false;
			}
		}
	}

	static final DaltatraSlf4j FACTORY = new DaltatraSlf4j();

	/** Logger name under which level changes and the catch-all lines are recorded. */
	public static final String DALTATRA_LOGGER = "daltatra";
	
	/** How long a stop waits for the writer before it admits the recording did not close in time. */
	static final long CLOSE_MILLIS = 3000;

	private static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

	private final ConcurrentMap<String, DaltatraLogger> loggers = new ConcurrentHashMap<>();

	private LogEngine engine;
	private LevelTable levels = new LevelTable();
	/** OFF: no text goes to Log4j2. */
	private int log4j2Level = LogLevel.OFF;
	private Log4j2 log4j2 = Log4j2.ABSENT;
	private Messages messages = new Messages(System.out);
	private FormatBinding levelLines;
	private FormatBinding[] fallbacks;

	private String recording = "not started";
	private String processName;
	private ObjectName mbean;

	/** Set once the stop starts, so the engine is closed only once. */
	private boolean stopped;

	/** Whether the loggers have been told to end capture; set only after the engine closed or timed out. */
	private boolean captureEnded;

	volatile Runnable beforeStop = () -> {};

	private boolean installed;

	private DaltatraSlf4j() {}

	/** The single factory instance. */
	public static DaltatraSlf4j factory() {
		return FACTORY;
	}

	@Override
	public Logger getLogger(String name) {
		// Lock-free fast path for names already made; creation below is locked so a new logger
		// gets one consistent snapshot of engine, levels, Log4j2 level and catch-alls.
		DaltatraLogger known = loggers.get(name);

		if (known != null) {
			return known;
		}
		
		synchronized (this) {
			DaltatraLogger logger = loggers.get(name);

			if (logger == null) {
				// After a stop has ended capture, new loggers get no engine, so they never write
				// into a closed recording.
				logger = new DaltatraLogger(name, captureEnded ? null : engine, messages,
						levels.levelOf(name), textOut(name), log4j2Level, fallbacks);
				loggers.put(name, logger);
			}
			
			return logger;
		}
	}

	/**
	 * Writes into {@code engine} without reading any environment. No Log4j2 text, no management bean, no catch-alls;
	 * a later {@link #startFromSettings()} does nothing.
	 */
	public static void install(LogEngine engine) {
		FACTORY.install(engine, false);
	}

	void install(LogEngine engine, boolean withCatchAlls) {
		synchronized (this) {
			// Loggers handed out earlier leave the map, so later level changes and stops no longer
			// reach them.
			loggers.clear();
			this.engine = engine;
			levels = new LevelTable();
			log4j2Level = LogLevel.OFF;
			log4j2 = Log4j2.ABSENT;
			messages = new Messages(System.out);
			levelLines = null;
			fallbacks = withCatchAlls ? catchAlls(engine) : null;
			recording = engine.root().toString();
			processName = null;
			stopped = false;
			captureEnded = false;
			// Makes every later startFromSettings return at once.
			installed = true;
		}
	}

	/** Sets {@code name} to {@code level}, or takes the settings' answer back when {@code level} is {@code null}. */
	public static void level(String name, Level level) {
		if (level == null) {
			FACTORY.clearLevel(name, null);
		} else {
			FACTORY.setLevel(name, level.name(), null);
		}
	}

	/** Sets the level at which text also goes to Log4j2, or turns that text off when {@code level} is {@code null}. */
	public static void log4j2Level(Level level) {
		synchronized (FACTORY) {
			FACTORY.log4j2Level = (level == null) ? LogLevel.OFF : LogLevel.parse(level.name());
			// A non-null level marks Log4j2 usable here without the class path check, and existing
			// loggers get new text outputs.
			FACTORY.log4j2 = (level == null) ? Log4j2.ABSENT : Log4j2.USABLE;
			
			for (DaltatraLogger logger : FACTORY.loggers.values()) {
				logger.text(FACTORY.textOut(logger.getName()), FACTORY.log4j2Level);
			}
		}
	}

	/** Reads the settings and the XML, opens the recording and registers the bean, unless already installed. */
	public void startFromSettings() {
		synchronized (this) {
			// The lock is held only for this check, not while the settings are read and the
			// recording opened.
			if (installed) {
				return;
			}
		}
		
		Messages out = new Messages(System.out);
		Log4j2 found = Log4j2.onClassPath();
		
		try {
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			start(Settings.read(), out, found, context != null ? context : DaltatraSlf4j.class.getClassLoader(), true);
		} catch (Throwable failure) {
			off("Daltatra could not start: " + failure, out, found);
		}
	}
	
	/** Opens the recording for {@code settings}, or logs why it could not and turns off. */
	LogEngine start(Settings settings, Messages out, Log4j2 found, ClassLoader loader, boolean jvmWide) {
		for (String problem : settings.problems()) {
			out.line(problem);
		}
		if (settings.unknownLine() != null) {
			out.line(settings.unknownLine());
		}
		if (found != Log4j2.USABLE) {
			out.line(found.why);
		}

		DaltatraXml xml = DaltatraXml.read(settings.config(), loader, out);
		LevelTable table = LevelTable.of(settings, xml);

		if (settings.processName() == null || settings.recordingRoot() == null) {
			String missing = settings.processName() == null && settings.recordingRoot() == null
					? "PROCESS_NAME and the recording folder (daltatra.root.recording.dir or DALTATRA_ROOT_RECORDING_DIR)"
					: settings.processName() == null ? "PROCESS_NAME"
							: "the recording folder (daltatra.root.recording.dir or DALTATRA_ROOT_RECORDING_DIR)";
			off("Daltatra is off: " + missing + " is not set", out, found);
			return null;
		}

		RollPolicy roll = RollPolicy.NONE;
		Settings.Source rollSource = Settings.Source.DEFAULT;
		if (settings.roll() != null) {
			roll = settings.roll();
			rollSource = settings.rollSource();
		} else if (xml.roll() != null) {
			roll = xml.roll();
			rollSource = Settings.Source.FILE;
		}

		// Megabytes to bytes: 64 << 20 is 67,108,864.
		LogEngine.Config config = new LogEngine.Config().ringBytes(settings.ringMb() << 20).roll(roll)
				.groups(xml.groups()).diskReserveMb(settings.diskReserveMb())
				.retentionHours(settings.retentionHours()).messages(out).afterFlush(out::printRaised);
		
		config.compress(Tuning.flag("compress", true));
		
		Path recordings = settings.recordingRoot().resolve(settings.processName());
		LogEngine opened;
		
		try {
			opened = LogEngine.openRun(recordings, new TemplateCatalogue(Collections.emptyList()), config);
		} catch (Throwable failure) {
			off("Daltatra is off: the recording could not be opened in " + recordings + ": " + failure, out, found);
			return null;
		}
		
		try {
			synchronized (this) {
				loggers.clear();
				this.engine = opened;
				levels = table;
				log4j2 = found;
				// Without usable Log4j2 the level is held at OFF, so textOut gives every logger no
				// Log4j2 output.
				log4j2Level = (found == Log4j2.USABLE) ? settings.log4j2Level() : LogLevel.OFF;
				messages = out;
				processName = settings.processName();
				recording = opened.root().toString();
				stopped = false;
				captureEnded = false;
				levelLines = levelTemplate(opened);
				// A null template makes catchAlls throw, which lands in the catch below and turns
				// Daltatra off.
				fallbacks = catchAlls(opened);

				// Recorded under the lock, after levelLines is set, with -1 as the earlier level
				// since nothing was in force before start.
				for (LevelTable.Decision decision : table.inForce()) {
					writeLevelLine(LevelTable.shown(decision.key), -1, decision.level, decision.source, null);
				}
			}

			// Only the JVM-wide start registers the bean and the shutdown hook.
			if (jvmWide) {
				registerMBean(settings.processName(), out);
				Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "daltatra-shutdown"));
			}
			
			out.line(settings.startLine(opened.root(), roll, rollSource, table.describe()));
			return opened;
		} catch (Throwable failure) {
			// Undoes whatever part of the start succeeded, so a failed start leaves no bean and no
			// open recording.
			unregisterMBean();
			opened.closeWithin(CLOSE_MILLIS);
			off("Daltatra is off: it could not start recording in " + opened.root() + ": " + failure, out, found);
			return null;
		}
	}

	private void off(String why, Messages out, Log4j2 found) {
		out.line(why + "; " + ((found == Log4j2.USABLE)
				? "every call goes to Log4j2 alone, as before" : "Log4j2 does not write text here, so calls go nowhere"));
		
		synchronized (this) {
			loggers.clear();
			engine = null;
			levels = new LevelTable();
			log4j2 = found;
			// With usable Log4j2, TRACE sends every level to it, so calls go on as if Daltatra were
			// absent.
			log4j2Level = (found == Log4j2.USABLE) ? LogLevel.TRACE : LogLevel.OFF;
			messages = out;
			levelLines = null;
			fallbacks = null;
			recording = "not recording: " + why;
		}
	}

	/**
	 * Closes the recording once, waiting up to {@link #CLOSE_MILLIS}, then ends capture in every logger.
	 * Registered as the shutdown hook when started JVM-wide.
	 */
	void stop() {
		LogEngine closing;
		
		synchronized (this) {
			// Marked under the lock so concurrent stops and the shutdown hook close the engine
			// once.
			if (stopped || engine == null) {
				return;
			}
			stopped = true;
			closing = engine;
		}

		beforeStop.run();

		String ended;
		
		// Closed outside the lock, so the wait of up to CLOSE_MILLIS does not block getLogger or
		// level changes.
		try {
			// A close that finished with a stop reason adds nothing here, because recording()
			// already puts that reason in front.
			ended = closing.closeWithin(CLOSE_MILLIS)
					? (closing.stoppedBecause() == null) ? "closed: " : "" : "not closed within "
							+ CLOSE_MILLIS + " ms of the stop, so it reads as one that did not close: ";
		} catch (Throwable failure) {
			ended = "not closed, its store failing to close (" + failure + "): ";
		}

		// Capture ends only after the close returned or timed out, so loggers keep writing while
		// the writer drains.
		synchronized (this) {
			recording = ended + recording;
			captureEnded = true;
			
			for (DaltatraLogger logger : loggers.values()) {
				logger.endCapture();
			}
		}
	}

	private static FormatBinding levelTemplate(LogEngine engine) {
		String format = "Level of {} set to {} (was {}) by {} user {}";
		
		// The literal pieces number one more than the fields: the text before, between and after
		// them.
		Template template = engine.register(engine.templatePrefix(DALTATRA_LOGGER, "INFO") + ".1", DALTATRA_LOGGER, "INFO",
				format, new String[] {"Level of ", " set to ", " (was ", ") by ", " user ", ""},
				new String[] {"name", "to", "from", "source", "user"}, true,
				new FieldType[] {FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT});
		
		// One kind per field, and the field count passed with them.
		byte[] kinds = {FormatBinding.TEXT, FormatBinding.TEXT, FormatBinding.TEXT, FormatBinding.TEXT, FormatBinding.TEXT};
		
		return new FormatBinding(engine, null, "", template, kinds, kinds.length, false, false, false);
	}

	private static FormatBinding[] catchAlls(LogEngine engine) {
		FormatBinding[] made = new FormatBinding[LEVEL_NAMES.length];
		
		// The index follows LEVEL_NAMES, so made[0] is TRACE and made[4] is ERROR.
		for (int level = 0; level < made.length; ++level) {
			Template template = engine.register(engine.templatePrefix(DALTATRA_LOGGER, LEVEL_NAMES[level]) + ".text",
					DALTATRA_LOGGER, LEVEL_NAMES[level], "", new String[] {"", ": ", " ", ""},
					new String[] {"name", "message", "exception"}, true,
					new FieldType[] {FieldType.TEXT, FieldType.TEXT, FieldType.TEXT});

			if (template == null) {
				throw new IllegalStateException("no template id for the recording's catch-alls");
			}

			made[level] = new FormatBinding(engine, null, "", template,
					new byte[] {3, 3, 3}, 2, true, false, true);
		}
		
		return made;
	}

	/** Records a level line; a {@code from} of {@code -1} means no earlier level, as for the settings at start. */
	private void writeLevelLine(String name, int from, int to, Settings.Source source, String user) {
		// Nothing is recorded before a start or once a stop has begun.
		if (levelLines == null || stopped) {
			return;
		}
		
		Object[] values = {name, LogLevel.name(to), (from == -1) ? null : LogLevel.name(from), source.toString(), user};
		
		try {
			// A nonzero result or any failure is only raised through messages; a level change
			// never fails for want of its line.
			if (levelLines.write(null, null, values, values.length, null, null) != FormatBinding.STORED) {
				messages.raise(Messages.Kind.LEVEL_LINE);
			}
		} catch (Throwable failure) {
			messages.raise(Messages.Kind.LEVEL_LINE);
		}
	}

	void setLevel(String name, String level, String user) {
		int parsed = LogLevel.parse(level);
		if (parsed == -1) {
			throw new IllegalArgumentException("unknown level '" + level + "': TRACE, DEBUG, INFO, WARN, ERROR or OFF");
		}
		change(name, parsed, user);
	}

	void clearLevel(String name, String user) {
		change(name, -1, user);
	}

	private synchronized void change(String name, int level, String user) {
		// The name is trimmed and normalised, and the levels before and after are read for the
		// shown form, so a clear records the level the settings give back.
		String key = LevelTable.key(name.trim());
		String shown = LevelTable.shown(key);
		int before = levels.levelOf(shown);
		
		levels.set(key, Settings.Source.JMX, level);
		
		int after = levels.levelOf(shown);
		relevel();
		writeLevelLine(shown, before, after, Settings.Source.JMX, user);
	}

	synchronized String level(String name) {
		return levels.decide(name.trim()).toString();
	}

	synchronized List<String> levels() {
		return levels.describe();
	}

	synchronized String log4j2LevelName() {
		return (log4j2 == Log4j2.USABLE) ? LogLevel.name(log4j2Level) : "OFF: " + log4j2.why;
	}
	
	synchronized String recording() {
		String stopped = (engine != null) ? engine.stoppedBecause() : null;
		return (stopped == null) ? recording : "stopped: " + stopped + "; " + recording;
	}

	synchronized LogEngine engine() {
		return engine;
	}

	/** Lines written through the catch-alls, by the loggers and by the recording's own catch-all templates. */
	long catchAllLines() {
		// Engine and catch-alls are read together under the lock; the counting runs without it.
		LogEngine current;
		FormatBinding[] recordingCatchAlls;
		
		synchronized (this) {
			current = engine;
			recordingCatchAlls = fallbacks;
		}
		
		// Nothing is counted while no recording is open.
		if (current == null) {
			return 0;
		}
		
		long total = 0;
		
		for (DaltatraLogger logger : loggers.values()) {
			total += logger.catchAllLines();
		}
		
		if (recordingCatchAlls != null) {
			for (FormatBinding catchAll : recordingCatchAlls) {
				total += current.storedLines(catchAll.template.id());
			}
		}
		
		return total;
	}

	/** Loggers that lost calls, sorted by name, each with the reasons. */
	List<String> droppingLoggers() {
		// Sorted by logger name, so the list keeps the same order between calls.
		TreeMap<String, String> flagged = new TreeMap<>();
		
		for (DaltatraLogger logger : loggers.values()) {
			int flags = logger.flags();
			
			if (flags == 0) {
				continue;
			}
			
			List<String> why = new ArrayList<>();
			
			// One bit per reason, and a logger can carry several.
			if ((flags & 1) != 0) {
				why.add("dropped: ring full");
			}
			if ((flags & 2) != 0) {
				why.add("cut: line over the ring's largest record");
			}
			if ((flags & 4) != 0) {
				why.add("discarded: more than 512 fields");
			}
			if ((flags & 8) != 0) {
				why.add("dropped: no template id left");
			}
			if ((flags & 0x10) != 0) {
				why.add("dropped: Daltatra's own failure");
			}
			
			flagged.put(logger.getName(), String.join(", ", why));
		}
		
		List<String> lines = new ArrayList<>();
		
		for (Map.Entry<String, String> entry : flagged.entrySet()) {
			lines.add(entry.getKey() + ": " + entry.getValue());
		}
		
		return lines;
	}

	private void relevel() {
		for (DaltatraLogger logger : loggers.values()) {
			logger.threshold(levels.levelOf(logger.getName()));
		}
	}

	private TextOut textOut(String name) {
		// No Log4j2 output at all when the Log4j2 level is OFF.
		return (log4j2Level == LogLevel.OFF) ? null : new Log4j2Out(name);
	}

	private void registerMBean(String process, Messages out) {
		try {
			ObjectName name = new ObjectName(Settings.mbeanName(process));
			ManagementFactory.getPlatformMBeanServer().registerMBean(new DaltatraControl(this), name);
			
			synchronized (this) {
				processName = process;
				mbean = name;
			}
		} catch (Throwable failure) {
			// A failed registration still leaves the recording running, only with fixed levels.
			out.line("the MBean could not be registered, so levels cannot change while the application runs: " + failure);
		}
	}

	private void unregisterMBean() {
		ObjectName name;
		
		synchronized (this) {
			// Cleared under the lock first, so a second call finds null and returns.
			name = mbean;
			mbean = null;
		}
		
		if (name == null) {
			return;
		}
		
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
		} catch (Throwable ignored) {}
	}

	/** Whether Log4j2 with log4j-core is on the class path and no bridge sends its text back into SLF4J. */
	static boolean log4j2Usable() {
		return Log4j2.onClassPath() == Log4j2.USABLE;
	}

	/** Log4j2's ThreadContext when Log4j2 is usable, otherwise SLF4J's basic MDC. */
	public static MDCAdapter mdcAdapter() {
		// Each call returns a new adapter.
		return log4j2Usable() ? new ThreadContextMdc() : new BasicMDCAdapter();
	}
}
