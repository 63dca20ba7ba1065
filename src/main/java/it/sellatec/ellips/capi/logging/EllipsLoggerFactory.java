/*
 * Creates and removes Log4j 2 logger configurations at run time and hands out slf4j loggers over
 * them. createLogger replaces any earlier configuration of the same name with one that is not
 * additive and holds a file appender (rolling when a size is set), a console appender, or both.
 * setMasterLogger copies a configured logger's appenders and level onto the root, saving the
 * root's own first, and removeLogger puts the saved root back when the master goes. The mutators
 * are synchronized on the class, share the static master state and act on the current
 * LoggerContext's configuration.
 */
package it.sellatec.ellips.capi.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Hands out the SDK's loggers. createLogger builds a logger with its own file and console outputs;
 * once a logger is made the master, every other logger writes to the master's outputs.
 */
public final class EllipsLoggerFactory {

	/**
	 * Name of the current master, or null. createLogger checks it so that a master built again is
	 * applied to the root again.
	 */
	private static String masterLogger = null;

	/**
	 * Root appenders and level saved by the first setMasterLogger. They stay saved when the master
	 * changes, so removeLogger restores the root as it was before any master, not a previous
	 * master.
	 */
	private static List<Appender> rootAppenders = null;

	private static Level rootLevel = null;

	private EllipsLoggerFactory() {
	}

	private static LoggerContext context() {
		return (LoggerContext) LogManager.getContext(false);
	}

	/**
	 * A name with no configuration of its own writes through the root, and so to the master's
	 * outputs when one is set.
	 */
	public static EllipsLogger getLogger(final String name) {
		return new EllipsLogger(context().getLogger(name));
	}

	public static synchronized EllipsLogger createLogger(final String name, final String pattern, final LoggerLevel level,
			final LoggerConfig loggerConfig) {
		LoggerContext ctx = context();
		Configuration cfg = ctx.getConfiguration();
		// The old appenders of this name are stopped first, so a file still held by an earlier
		// appender is released before the new one opens it.
		removeConfig(cfg, name);
		PatternLayout layout = PatternLayout.newBuilder().withPattern(pattern).withConfiguration(cfg).build();
		// Additivity is false, so events do not also climb to the root; otherwise a master's
		// events would be written twice.
		org.apache.logging.log4j.core.config.LoggerConfig lc = new org.apache.logging.log4j.core.config.LoggerConfig(name,
				level.getLevel(), false);
		File file = loggerConfig != null ? loggerConfig.getFileAppender() : null;
		if (file != null) {
			Appender appender;
			// Example: a spaceRolling of 10 gives the policy "10 MB", and the rolled files are
			// named after the log file with ".1", ".2" and so on added.
			if (loggerConfig.getSpaceRolling() > 0)
				appender = RollingFileAppender.newBuilder().setName(name + ".file").setLayout(layout).setConfiguration(cfg)
						.withFileName(file.getAbsolutePath()).withFilePattern(file.getAbsolutePath() + ".%i")
						.withPolicy(SizeBasedTriggeringPolicy.createPolicy(loggerConfig.getSpaceRolling() + " MB"))
						.withStrategy(DefaultRolloverStrategy.newBuilder().withConfig(cfg).build()).build();
			else
				appender = FileAppender.newBuilder().setName(name + ".file").setLayout(layout).setConfiguration(cfg)
						.withFileName(file.getAbsolutePath()).build();
			appender.start();
			lc.addAppender(appender, null, null);
		}
		if (loggerConfig != null && loggerConfig.isConsoleAppender()) {
			Appender appender = ConsoleAppender.newBuilder().setName(name + ".console").setLayout(layout).setConfiguration(cfg)
					.build();
			appender.start();
			lc.addAppender(appender, null, null);
		}
		cfg.addLogger(name, lc);
		// updateLoggers makes Logger instances already handed out pick up the new configuration.
		ctx.updateLoggers();
		// When the master is rebuilt, its new appenders must replace the stopped ones that are
		// still attached to the root.
		if (name.equals(masterLogger))
			setMasterLogger(name);
		return getLogger(name);
	}

	/**
	 * The master's outputs and level become those of the root logger, so every logger without a
	 * configuration of its own writes there.
	 */
	public static synchronized void setMasterLogger(final String name) {
		LoggerContext ctx = context();
		Configuration cfg = ctx.getConfiguration();
		org.apache.logging.log4j.core.config.LoggerConfig master = cfg.getLoggers().get(name);
		if (master == null)
			return;
		org.apache.logging.log4j.core.config.LoggerConfig root = cfg.getRootLogger();
		// Only the first call saves the root, since later calls would save the previous master's
		// appenders.
		if (rootAppenders == null) {
			rootAppenders = new ArrayList<>(root.getAppenders().values());
			rootLevel = root.getLevel();
		}
		// The keys are copied because appenders are removed while the loop runs.
		for (String appender : new ArrayList<>(root.getAppenders().keySet()))
			root.removeAppender(appender);
		for (Appender appender : master.getAppenders().values())
			root.addAppender(appender, null, null);
		root.setLevel(master.getLevel());
		masterLogger = name;
		ctx.updateLoggers();
	}

	public static synchronized void removeLogger(final EllipsLogger logger) {
		LoggerContext ctx = context();
		Configuration cfg = ctx.getConfiguration();
		// The root is restored only when the master is removed, and rootAppenders is cleared so a
		// later master saves the root afresh.
		if (logger.getName().equals(masterLogger)) {
			org.apache.logging.log4j.core.config.LoggerConfig root = cfg.getRootLogger();
			for (String appender : new ArrayList<>(root.getAppenders().keySet()))
				root.removeAppender(appender);
			for (Appender appender : rootAppenders)
				root.addAppender(appender, null, null);
			root.setLevel(rootLevel);
			masterLogger = null;
			rootAppenders = null;
		}
		removeConfig(cfg, logger.getName());
		ctx.updateLoggers();
	}

	private static void removeConfig(final Configuration cfg, final String name) {
		org.apache.logging.log4j.core.config.LoggerConfig old = cfg.getLoggers().get(name);
		if (old == null)
			return;
		for (Appender appender : old.getAppenders().values())
			appender.stop();
		cfg.removeLogger(name);
	}
}
