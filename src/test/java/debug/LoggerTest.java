/*
 * Checks three things about Logger. Its static level flags decide what reaches logcat under the
 * MTHINK tag. Its file logger writes only between start and stop. LogConfig.enabled sends errors
 * to a separate file even while the error level is off. All of these switches are static fields
 * shared across tests, so the @After method turns each one off again.
 */
package debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lorsatix.mthink.TTTalkApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

  @After
  public void switchOff() {
    // Without this reset, a flag left on by one test, such as fileLogging or LogConfig.enabled,
    // would change what the next test logs.
    Logger.debugEnabled = false;
    Logger.errorEnabled = false;
    Logger.warnEnabled = false;
    Logger.enabled = false;
    Logger.fileLogging = false;
    LogConfig.enabled = false;
  }

  @Test
  public void levelFlagsGateLogcatAndFileLoggerKeepsEntriesOnlyWhileStarted() throws Exception {
    Logger.debug("Chat", "hidden");
    Logger.log("Chat", "hidden too");
    // Every flag is still off here, so neither debug nor log reaches logcat.
    assertTrue(ShadowLog.getLogsForTag("MTHINK").isEmpty());

    Logger.debugEnabled = true;
    Logger.errorEnabled = true;
    Logger.fileLogging = true;
    Logger.DebugFileLogger fileLogger = Logger.getFileLogger();
    fileLogger.start(RuntimeEnvironment.getApplication());
    Logger.debug("Chat", "shown");
    // warnings have their own level flag, off here.
    Logger.warn("Chat", "warning hidden");
    // error with a null throwable is logged at error priority, with warnings still off.
    Logger.error("Chat", "failed", null);
    fileLogger.stop();
    Logger.debug("Chat", "after stop");

    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MTHINK");
    // Logcat holds "shown" (debug), "failed" (error) and "after stop". Stopping the file logger
    // does not end logcat output while debugEnabled is on, so only the warning is left out.
    assertEquals(3, logs.size());
    assertEquals("[Chat] shown", logs.get(0).msg);
    assertEquals(Log.DEBUG, logs.get(0).type);
    assertEquals(Log.ERROR, logs.get(1).type);

    File file = new File(fileLogger.resolveLogFile(RuntimeEnvironment.getApplication()), "thingthingtalk_debug.log");
    String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // File lines carry ":[Chat]shown" with no space, unlike the "[Chat] shown" sent to logcat.
    assertTrue(written, written.contains(":[Chat]shown"));
    assertTrue(written, written.contains(":[Chat]failed"));
    assertTrue(written, !written.contains("after stop"));
    assertTrue(written, !written.contains("warning hidden"));
  }

  @Test
  public void logConfigSwitchSendsErrorsToItsFileEvenWithErrorLevelOff() throws Exception {
    TTTalkApplication.appContext = null;
    File logFile = LogConfig.DebugLogWriter.logFile;
    logFile.getParentFile().mkdirs();
    // Deleting the file first makes the first error create it.
    logFile.delete();
    LogConfig.enabled = true;

    // The first call creates the file and writes its message too; later calls append.
    Logger.error("Sync", "first");
    Logger.error("Sync", "second");

    String written = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    assertTrue(written, written.contains(" tag = Sync, msg =first\n"));
    assertTrue(written, written.endsWith(" tag = Sync, msg =second\n"));
    // Logcat stays empty because errorEnabled is off; the LogConfig switch sends these errors only
    // to its file.
    assertTrue(ShadowLog.getLogsForTag("MTHINK").isEmpty());
  }
}
