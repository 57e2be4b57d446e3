/*
 * Configures logback from a file and changes the root logger level at runtime. init finds
 * config/logback.xml under the parent of the working directory, resets the logger context and
 * loads the file. The log methods set the root level and return a confirmation line.
 */
package com.evmeren.qmy.logCtrl;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

/**
 * 日志控制:启动时按工作目录上一级的config/logback.xml配置logback,运行中切换全局日志级别
 */
public class LogUtil {

	private static final Logger log = LoggerFactory.getLogger(LogUtil.class);

	public static void init() {
		// For example, a working directory of /app/bin gives /app/config/logback.xml.
		File file = new File(new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile(), "config" + File.separator + "logback.xml");
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			// The reset clears earlier settings before loading. If loading then fails, the context
			// is left reset.
			context.reset();
			configurator.doConfigure(file);
		} catch (Exception e) {
			log.error("【配置】加载日志配置文件[{}]失败", file.getPath(), e);
		}
		// Logback's status messages are printed only when errors or warnings were recorded.
		StatusPrinter.printInCaseOfErrorsOrWarnings(context);
	}

	public static String logOff() {
		return setLevel(Level.OFF);
	}

	public static String logError() {
		return setLevel(Level.ERROR);
	}

	public static String logInfo() {
		return setLevel(Level.INFO);
	}

	public static String logDebug() {
		return setLevel(Level.DEBUG);
	}

	private static String setLevel(Level level) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Only the root logger changes, so any logger with its own explicit level keeps that
		// level.
		context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(level);
		return "全局日志级别设置为" + level + "\r\n";
	}
}
