package com.talsatix.log;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.talsatix.config.FeatureConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/** Job 67: with logs switched on, the app's log lines land in its log file. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    @Test
    public void enabledLogsAreWrittenToTheLogFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FeatureConfig.setLogsEnabled(true);
        LogManager2.reset();
        FileLogger logger = (FileLogger) LogManager2.getLogger();
        LogManager2.error("diagnostics-marker");
        FutureTask<Void> written = new FutureTask<>(() -> null);
        logger.executor.execute(written);
        written.get();
        logger.stop2();
        String log = new String(Files.readAllBytes(logger.getFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("diagnostics-marker"));
    }
}
