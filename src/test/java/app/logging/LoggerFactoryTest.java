package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerFactoryTest {

    /** The message bundle the factory loads by name. */
    public static class Messages extends ListResourceBundle {
        @Override protected Object[][] getContents() {
            return new Object[][]{{"0", "mqtt"}, {"101", "connect to {0} failed"}};
        }
    }

    @Test
    public void createdLoggerLogsThroughJavaUtilLogging() {
        List<LogRecord> records = new ArrayList<>();
        Logger jul = Logger.getLogger("test.mqtt");
        jul.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        });

        LogFacade log = LoggerFactory.create(Messages.class.getName(), "test.mqtt");
        log.setPrefix("client1");
        log.error("Client", "connect", "101", new Object[]{"broker"});

        assertTrue(log instanceof JulLogger);
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("client1: connect to broker failed", records.get(0).getMessage());
    }
}
