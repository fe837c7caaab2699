/*
 * Sends log messages to Android's log under the fixed tag "MTHINK", with the component shown in
 * brackets. Each level method first checks its own static flag and returns 0 when that flag is
 * off; otherwise it returns what Log returns. An enabled message is also written to the
 * DebugFileLogger, but only when fileLogging is set and the shared logger exists and has been
 * started. To log to a file, call getFileLogger, then start with a Context, and set fileLogging.
 * When LogConfig.enabled is set, error and warn also copy the message to LogConfig's daily file,
 * whatever errorEnabled or warnEnabled say.
 */
package debug;

import android.content.Context;
import android.util.Log;

import com.lorsatix.mthink.common.FileLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

public class Logger
{
	public static boolean debugEnabled = false;
	public static boolean infoEnabled = false;
	public static boolean verboseEnabled = false;
	public static boolean warnEnabled = false;
	static Hashtable<String, Boolean> tagFilters = new Hashtable<String, Boolean>();
	/**
	 * Both this flag and a started fileLogger are needed before anything reaches the file.
	 */
	public static boolean fileLogging = false;
	/**
	 * This is created only through getFileLogger; until then writeToFile writes nothing.
	 */
	private static DebugFileLogger fileLogger = null;


	public static boolean errorEnabled = false;

	public static boolean printEnabled = false;

	public static boolean assertEnabled = false;

	public static boolean traceEnabled = false;

	public static boolean exceptionEnabled = false;

	public static boolean fatalEnabled = false;

	/**
	 * This flag gates log() alone, which writes at debug priority.
	 */
	public static boolean enabled = false;

	public static int debug(String component, String message)
	{
		if (debugEnabled)
		{
			writeToFile(component, message, null);
			return Log.d("MTHINK", "[" + component + "] " + message);
		}
		return 0;
	}

	/**
	 * When the throwable is null the call goes on to the two-argument form.
	 */
	public static int debug(String component, String message, Throwable e)
	{
		if (debugEnabled)
		{
			writeToFile(component, message, e);
			if (e == null) {
				return debug(component, message);
			}
			return Log.d("MTHINK", "[" + component + "] " + message, e);
		}
		return 0;
	}

	/**
	 * The LogConfig copy is made before errorEnabled is checked, so it happens even when Android
	 * logging is off.
	 */
	public static int error(String component, String message)
	{
		if (LogConfig.enabled)
		{
			LogConfig.log("tag = " + component + ", msg =" + message);
		}
		if (errorEnabled)
		{
			writeToFile(component, message, null);
			return Log.e("MTHINK", "[" + component + "] " + message);
		}
		return 0;
	}

	public static int error(String component, String message, Throwable e)
	{
		if (LogConfig.enabled)
		{
			LogConfig.log("tag = " + component + ", msg =" + message);
		}
		if (errorEnabled)
		{
			writeToFile(component, message, e);
			// A null throwable is logged at error priority without a stack trace.
			return Log.e("MTHINK", "[" + component + "] " + message, e);
		}
		return 0;
	}

	/**
	 * Creates the shared file logger on first use and returns the same instance afterwards.
	 */
	public static DebugFileLogger getFileLogger()
	{
		if (fileLogger == null) {
			fileLogger = new DebugFileLogger();
		}
		return fileLogger;
	}

	public static int info(String component, String message)
	{
		if (infoEnabled)
		{
			writeToFile(component, message, null);
			return Log.i("MTHINK", "[" + component + "] " + message);
		}
		return 0;
	}

	public static int info(String component, String message, Throwable e)
	{
		if (infoEnabled)
		{
			writeToFile(component, message, e);
			if (e == null) {
				return info(component, message);
			}
			return Log.i("MTHINK", "[" + component + "] " + message, e);
		}
		return 0;
	}

	public static int log(String component, String message)
	{
		if (enabled)
		{
			writeToFile(component, message, null);
			return Log.d("MTHINK", "[" + component + "] " + message);
		}
		return 0;
	}

	/**
	 * Every enabled level method calls this first, so the file receives the message before it goes
	 * to Android's log.
	 */
	private static void writeToFile(String component, String message, Throwable e)
	{
		if ((fileLogging) && (fileLogger != null) && (fileLogger.isStarted())) {
			fileLogger.writeEntry(component, message, e);
		}
	}

	public static int verbose(String component, String message)
	{
		if (verboseEnabled)
		{
			writeToFile(component, message, null);
			return Log.v("MTHINK", "[" + component + "] " + message);
		}
		return 0;
	}

	/**
	 * Like error, warn copies to LogConfig whenever LogConfig.enabled is set, whether or not
	 * warnEnabled is.
	 */
	public static int warn(String component, String message)
	{
		if (LogConfig.enabled)
		{
			LogConfig.log("tag = " + component + ", msg =" + message);
		}
		if (warnEnabled)
		{
			writeToFile(component, message, null);
			return Log.w("MTHINK", "[" + component + "] " + message);
		}
		return 0;
	}

	public static int warn(String component, String message, Throwable e)
	{
		if (LogConfig.enabled)
		{
			LogConfig.log("tag = " + component + ", msg =" + message);
		}
		if (warnEnabled)
		{
			writeToFile(component, message, e);
			if (e == null) {
				return warn(component, message);
			}
			return Log.w("MTHINK", "[" + component + "] " + message, e);
		}
		return 0;
	}

	/**
	 * Guards callers test before logging, like enabled ("if (Logger.DEBUG) Logger.debug(..)"). The
	 * level methods still check their own flags.
	 */
	public static boolean DEBUG = false;
	public static boolean VERBOSE = false;

	/** Output channels and state that the debug settings screen switches. */
	public static boolean consoleEnabled = false;
	public static boolean networkEnabled = false;
	public static boolean started = false;

	/**
	 * The short names d, i, v, w and e each pass straight through to the full level method with
	 * the same arguments.
	 */
	public static int d(String component, String message)
	{
		return debug(component, message);
	}

	public static int d(String component, String message, Throwable e)
	{
		return debug(component, message, e);
	}

	public static int i(String component, String message)
	{
		return info(component, message);
	}

	public static int v(String component, String message)
	{
		return verbose(component, message);
	}

	public static int w(String component, String message)
	{
		return warn(component, message);
	}

	public static int w(String component, String message, Throwable e)
	{
		return warn(component, message, e);
	}

	public static int e(String component, String message)
	{
		return error(component, message);
	}

	public static int e(String component, String message, Throwable e)
	{
		return error(component, message, e);
	}

	/**
	 * logError, exception and logException all go through error, so they need errorEnabled or
	 * LogConfig.enabled to have any effect.
	 */
	public static int logError(String component, String message)
	{
		return error(component, message);
	}

	public static int exception(String component, String message, Throwable e)
	{
		return error(component, message, e);
	}

	public static int logException(String component, String message, Throwable e)
	{
		return error(component, message, e);
	}

	/**
	 * Writes entries through one PrintWriter that start opens; each entry is flushed at once.
	 */
	public static class DebugFileLogger
	{
		private File logFile = null;
		/**
		 * This field is both the flag and the object that isStarted, stop and writeEntry
		 * synchronize on.
		 */
		private volatile Boolean started = Boolean.valueOf(false);
		private PrintWriter writer = null;

		public boolean isStarted()
		{
			synchronized (started)
			{
				return started.booleanValue();
			}
		}

		public File resolveLogFile(Context context)
		{
			return FileLoader.getDownloadsDir(context);
		}

		public void start(Context context)
		{
			try
			{
				// The directory comes from FileLoader.getDownloadsDir, and the file name inside it
				// is fixed.
				File f = resolveLogFile(context);

				logFile = new File(f, "thingthingtalk_debug.log");

				// The append flag is true only when the file doesn't exist yet, so an existing log
				// is overwritten from the start.
				writer = new PrintWriter(new FileWriter(logFile, !logFile.exists()));
				started = Boolean.valueOf(true);
			}
			catch (IOException e)
			{
				// A failed start leaves started false, so writeEntry keeps returning without
				// writing; the error is only seen if debugEnabled is on.
				Logger.debug("DebugFileLogger", "startDebugFileLogger - IOExceptoin=[" + e.getMessage() + "]", e);
			}
		}

		/**
		 * After stop, writeEntry returns without writing until start is called again.
		 */
		public void stop()
		{
			synchronized (started)
			{
				started = Boolean.valueOf(false);
				writer.flush();
				writer.close();
			}
		}

		/**
		 * An entry is one line "date:[component]message", followed by the throwable's stack trace
		 * when there is one.
		 */
		public void writeEntry(String component, String message, Throwable e)
		{
			synchronized (started)
			{
				if (!started.booleanValue()) {
					return;
				}
				if (e != null)
				{
					writer.println(new Date(System.currentTimeMillis()) + ":[" + component + "]" + message);
					e.printStackTrace(writer);
				}
				else
				{
					writer.println(new Date(System.currentTimeMillis()) + ":[" + component + "]" + message);
				}
				writer.flush();
			}
		}
	}
}
