/*
 * A static front end that appends timestamped debug lines to one text file in the external storage
 * download folder, and writes whole named text files to that same folder. Both calls go to a
 * single DebugLogWriter that is created when the class loads. Before each line is appended, the
 * file's recorded creation time is read from Preferences, and the file is deleted once the day of
 * month no longer matches. The enabled flag is not checked here, so callers test it before calling
 * log.
 */
package debug;

import android.content.SharedPreferences;
import android.os.Environment;

import app.settings2.Preferences;

import com.lorsatix.mthink.TTTalkApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogConfig
{
	public static boolean enabled = false;
	/**
	 * Calling getInstance in the initializer makes instance non-null once the class loads, and log
	 * and writeFile read the field directly.
	 */
	private static DebugLogWriter instance = getInstance();

	public static DebugLogWriter getInstance()
	{
		if (instance == null) {
			instance = new DebugLogWriter();
		}
		return instance;
	}

	public static void log(String message)
	{
		instance.writeLine(message);
	}

	public static void writeFile(String fileName, String content)
	{
		instance.writeTextFile(fileName, content);
	}

	public static class DebugLogWriter
	{
		/**
		 * The path is built once, from the external storage directory as it is when the class
		 * loads.
		 */
		public static final String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/mthink-debug.txt";
		public static File logFile = new File(DebugLogWriter.logPath);

		public void writeLine(String message)
		{
			// The log file is started anew once its recorded creation day differs from today
			if (LogConfig.DebugLogWriter.logFile.exists())
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				int today = calendar.get(Calendar.DAY_OF_MONTH);
				// Without an application context the stored time can't be read, so an existing
				// file is kept and keeps growing.
				if (TTTalkApplication.appContext != null)
				{
					// For example, a file recorded as created on the 3rd is deleted by the first
					// call on the 4th, and the code below then creates it again.
					calendar.setTimeInMillis(Preferences.getInstance(TTTalkApplication.appContext).getCreateDebugFile());
					if (today != calendar.get(Calendar.DAY_OF_MONTH)) {
						LogConfig.DebugLogWriter.logFile.delete();
					}
				}
			}
			// A call that has to create the file creates it and records the time; every call then
			// appends its message.
			if (!LogConfig.DebugLogWriter.logFile.exists())
			{
				try
				{
					LogConfig.DebugLogWriter.logFile.createNewFile();
					// A file created without a context gets no recorded time, so a later call with
					// a context compares today with whatever the preference already holds.
					if (TTTalkApplication.appContext != null)
					{
						Preferences preferences = Preferences.getInstance(TTTalkApplication.appContext);
						SharedPreferences.Editor editor = Preferences.getInstance(TTTalkApplication.appContext).edit();
						preferences.setCreateDebugFile(editor, System.currentTimeMillis());
						preferences.commit(editor);
					}
				}
				catch (IOException createEx)
				{
				}
			}
			{
				try
				{
					// Each line reads "[yyyy/MM/dd HH:mm:ss] message", followed by a newline.
					String timestamp = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]").format(new Date());
					// The file is opened in append mode and closed again on every call, so no
					// handle stays open between calls.
					BufferedWriter writer = new BufferedWriter(new FileWriter(logPath, true));
					writer.write(timestamp + " " + message);
					writer.write("\n");
					writer.flush();
					writer.close();
				}
				catch (FileNotFoundException notFoundEx)
				{
				}
				catch (IOException writeEx)
				{
					writeEx.printStackTrace();
				}
			}
		}

		public void writeTextFile(String fileName, String content)
		{
			// The named file sits in the same download folder as the debug log.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/" + fileName;
			File file = new File(path);
			try
			{
				if (!file.exists()) {
					file.createNewFile();
				}
				// Without the append flag the writer replaces the file's earlier content with this
				// one string.
				BufferedWriter writer = new BufferedWriter(new FileWriter(path));
				writer.write(content);
				writer.flush();
				writer.close();
			}
			catch (IOException writeTextFileEx)
			{
			}
		}
	}
}
