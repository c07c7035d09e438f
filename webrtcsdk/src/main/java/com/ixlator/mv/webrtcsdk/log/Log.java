/*
 * Routes SDK log calls through one static gate. Each level method first drops the message and
 * returns 0 if the configured level is stricter than its own, then prefixes the tag, then hands
 * the message to the installed ILog or, when none is installed, to android.util.Log. Level, prefix
 * and logger are process-wide static state read on every call, so changing them affects all later
 * messages from every class.
 */
package com.ixlator.mv.webrtcsdk.log;

/**
 * Log class for internal usage. 
 * In order to enable/disable logging and 
 * to log to external resources (out of logcat)
 * 
 */
public class Log {
	/**
	 * Prepended to every non-null tag; replaceable through setTagPrefix, and a new value applies
	 * to all later messages.
	 */
	private static String TAG_PREFIX = "AC";
	
	/**
	 * Shared by all level methods and read on every call, so a change applies from the next
	 * message logged.
	 */
	private static LogLevel logLevel = LogLevel.VERBOSE;

	/**
	 * While null, messages that pass the filter go to android.util.Log; once set, Android logging
	 * is bypassed entirely.
	 */
	private static ILog logger=null;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private Log(){}
	
	/**
	 * Returns the sink installed with setLogger, or null while Android's log is in use.
	 */
	public static synchronized ILog getLogger() {
		return logger;
	}

	/**
	 * Set the implementation for logger interface for external logging 
	 */
	public static void setLogger(ILog log) {
		logger = log;
	}

	/**
	 * Set Log Level. The log level should be set before calling to any other SDK method.
	 * @see LogLevel
	 */
	public static void setLogLevel(LogLevel logLevel) {
		Log.logLevel = logLevel;
	}
	
	/**
	 * Get the log level
	 * @return the log level
	 */
	public static LogLevel getLogLevel() {
		return logLevel;
	}
		
	/**
	 * Send a verbose message.
	 * @param tag prefix
	 * @param msg message to set
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */	
	public static int v(String tag, String msg) {
		// A message is dropped when the configured level's value is greater than this method's
		// level value; with the default VERBOSE the two values are equal, so v() always proceeds.
		if (logLevel.getValue() > LogLevel.VERBOSE.getValue()) {return 0;}
		
		// The prefix is applied before either sink sees the tag, so an ILog receives the combined
		// tag, e.g. "ACCall" for a caller tag "Call".
		tag = editTag(tag);
		if (logger!=null) { return logger.v(tag, msg); }

		// android.util.Log returns the number of bytes written, which becomes this method's
		// result.
		return android.util.Log.v(tag, msg);
	}

	/**
	 * Send a verbose message.
	 * @param tag prefix
	 * @param msg message to set
	 * @param tr An exception to log
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int v(String tag, String msg, Throwable tr) {
		if (logLevel.getValue() > LogLevel.VERBOSE.getValue()) {return 0;}

		tag = editTag(tag);
		if (logger!=null) { return logger.v(tag, msg, tr); }

		return android.util.Log.v(tag, msg, tr);
	}

	/**
	 * Send a debug message.
	 * @param tag prefix
	 * @param msg message to set
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int d(String tag, String msg) {
		// Same gate as v(), but compared against DEBUG; only the level used in this check differs
		// between the level methods.
		if (logLevel.getValue() > LogLevel.DEBUG.getValue()) {return 0;}

		tag = editTag(tag);
		if (logger!=null) { return logger.d(tag, msg); }
		return android.util.Log.d(tag, msg);
	}

	/**
	 * Send a debug message.
	 * @param tag prefix
	 * @param msg message to set
	 * @param tr An exception to log
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int d(String tag, String msg, Throwable tr) {
		if (logLevel.getValue() > LogLevel.DEBUG.getValue()) {return 0;}

		tag = editTag(tag);
		if (logger!=null) { return logger.d(tag, msg, tr); }
		return android.util.Log.d(tag, msg, tr);
	}

	/**
	 * Send an information message.
	 * @param tag prefix
	 * @param msg message to set
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int i(String tag, String msg) {
		if (logLevel.getValue() > LogLevel.INFO.getValue()) {return 0;}
		tag = editTag(tag);
		if (logger!=null) { return logger.i(tag, msg); }
		return android.util.Log.i(tag, msg);
	}

	/**
	 * Send an information message.
	 * @param tag prefix
	 * @param msg message to set
	 * @param tr An exception to log
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int i(String tag, String msg, Throwable tr) {
		if (logLevel.getValue() > LogLevel.INFO.getValue()) {return 0;}
		tag = editTag(tag);
		if (logger!=null) { return logger.i(tag, msg, tr); }
		return android.util.Log.i(tag, msg, tr);
	}

	/**
	 * Send a warning message.
	 * @param tag prefix
	 * @param msg message to set
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int w(String tag, String msg) {
		if (logLevel.getValue() > LogLevel.WARN.getValue()) {return 0;}
		tag = editTag(tag);
		if (logger!=null) { return logger.w(tag, msg); }
		return android.util.Log.w(tag, msg);
	}

	/**
	 * Send a warning message.
	 * @param tag prefix
	 * @param msg message to set
	 * @param tr An exception to log
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int w(String tag, String msg, Throwable tr) {
		if (logLevel.getValue() > LogLevel.WARN.getValue()) {return 0;}
		tag = editTag(tag);
		if (logger!=null) { return logger.w(tag, msg, tr); }
		return android.util.Log.w(tag, msg, tr);
	}

	/**
	 * Send an error message.
	 * @param tag prefix
	 * @param msg message to set
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */		
	public static int e(String tag, String msg) {
		if (logLevel.getValue() > LogLevel.ERROR.getValue()) {return 0;}
		tag = editTag(tag);
		if (logger!=null) { return logger.e(tag, msg); }
		return android.util.Log.e(tag, msg);
	}

	/**
	 * Send an error message.
	 * @param tag prefix
	 * @param msg message to set
	 * @param tr An exception to log
	 * @return 0 if filtered by the log level, otherwise the result of the logger
	 */			
	public static int e(String tag, String msg, Throwable tr) {
		if (logLevel.getValue() > LogLevel.ERROR.getValue()) {return 0;}
		tag = editTag(tag);
		if (logger!=null) { return logger.e(tag, msg, tr); }
		return android.util.Log.e(tag, msg, tr);
	}


	/**
	 * Returns null unchanged and otherwise concatenates prefix and tag; with the default prefix a
	 * tag "Session" becomes "ACSession".
	 */
	private static String editTag(String tag) {
		if (tag!=null) {
			tag = TAG_PREFIX + tag;
		}

		return tag;
	}

	/**
	 * @return The tag prefix. (e.g. prefix AC for IxlaTorSDK) 
	 */
	public static String getTagPrefix() {
		return TAG_PREFIX;
	}

	/**
	 * @param tagPrefix The tag prefix to set. (e.g. prefix AC for IxlaTorSDK).
	 */
	public static void setTagPrefix(String tagPrefix) {
		// Applies to later messages only; a null prefix is concatenated as the text "null" by Java
		// string conversion.
		TAG_PREFIX = tagPrefix;
	}

}
