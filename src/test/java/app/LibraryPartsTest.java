/*
 * Checks small support pieces: a logger built from a message bundle that writes through
 * java.util.logging, a SQLite statement wrapper built by reflection and run on an in-memory
 * database, the serialized bytes of a payload message, and the resource names behind id constants.
 * Each test creates the objects it checks.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.logging.JulLogger;
import app.logging.LogFacade;
import app.logging.LoggerFactory;
import app.proto.Payload;
import app.proto.PayloadValue;
import dashboard2.DashboardIds;
import resources.AssetIds;
import resources.LayoutIds;
import resources.StringIds;
import sqlitedb.WritableStatement;

/** The library-style parts: the logger factory, the SQLite statement wrapper, the protobuf payload, the id holders. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /** The message bundle the factory loads by name. */
    public static class Messages extends ListResourceBundle {
        /**
         * Key "101" is the message id that the error call uses, and {0} is filled from that call's
         * argument array.
         */
        @Override protected Object[][] getContents() {
            return new Object[][]{{"0", "mqtt"}, {"101", "connect to {0} failed"}};
        }
    }

    @Test
    public void createdLoggerLogsThroughJavaUtilLogging() {
        // A handler on the named java.util.logging logger captures each record, so the test can
        // read the level and the formatted text.
        List<LogRecord> records = new ArrayList<>();
        Logger.getLogger("test.mqtt").addHandler(new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        });

        // The first argument is a bundle base name, here the nested Messages class.
        LogFacade log = LoggerFactory.create(Messages.class.getName(), "test.mqtt");
        log.setPrefix("client1");
        log.error("Client", "connect", "101", new Object[]{"broker"});

        assertTrue(log instanceof JulLogger);
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        // The prefix set above comes before the text, followed by ": ", and the placeholder is
        // replaced with "broker".
        assertEquals("client1: connect to broker failed", records.get(0).getMessage());
        // An unknown bundle name fails when the logger is created, with MissingResourceException.
        assertThrows(MissingResourceException.class, () -> LoggerFactory.create("no.such.Bundle", "test.mqtt"));
    }

    /** app.sqlite's package-private wrapper around a statement SQLite compiled. */
    private static WritableStatement statement(SQLiteDatabase db, String sql) throws Exception {
        // The wrapper class is package-private, so its constructor is looked up by name and opened
        // with setAccessible.
        Constructor<?> wrapper = Class.forName("app.sqlite.StatementWrapper").getDeclaredConstructor(SQLiteStatement.class);
        wrapper.setAccessible(true);
        return (WritableStatement) wrapper.newInstance(db.compileStatement(sql));
    }

    @Test
    public void statementBindsEachTypeAndWrites() throws Exception {
        // A null path gives an in-memory database, so the table exists only for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE fan (n INTEGER, name TEXT, speed REAL, icon BLOB, room TEXT)");
        WritableStatement insert = statement(db, "INSERT INTO fan VALUES (?, ?, ?, ?, ?)");
        insert.bindLong(1, 7);
        insert.bindString(2, "Hall");
        insert.bindDouble(3, 2.5);
        insert.bindBlob(4, new byte[]{1, 2});
        insert.bindNull(5);
        // executeInsert returns the new row id, which is 1 for the first row of a fresh table.
        assertEquals(1, insert.executeInsert());
        insert.close();
        WritableStatement rename = statement(db, "UPDATE fan SET name = ? WHERE n = ?");
        rename.bindString(1, "Bed");
        rename.bindLong(2, 7);
        // executeUpdateDelete returns the number of rows changed. That is one here, because only
        // the row with n = 7 exists.
        assertEquals(1, rename.executeUpdateDelete());

        try (Cursor row = db.rawQuery("SELECT n, name, speed, icon, room FROM fan", null)) {
            row.moveToFirst();
            // Joining the values into one string checks four columns in a single assertion.
            // isNull(4) confirms that the room column holds the bound null.
            assertEquals("7 Bed 2.5 true", row.getLong(0) + " " + row.getString(1) + " " + row.getDouble(2) + " " + row.isNull(4));
            assertArrayEquals(new byte[]{1, 2}, row.getBlob(3));
        }
    }

    @Test
    public void payloadEncodesItsValueAsField1() {
        assertArrayEquals(new byte[]{0x0A, 0x00}, Payload.newBuilder().setValue(new PayloadValue()).build().toByteArray());
        // A builder with no value set serializes to zero bytes, unlike the set but empty value
        // above.
        assertArrayEquals(new byte[0], Payload.newBuilder().build().toByteArray());
    }

    @Test
    public void idHoldersNameTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        StringBuilder names = new StringBuilder();
        // Each id is resolved back to its type and entry name, so the expected string fails if any
        // holder points at a different resource.
        for (int id : new int[]{AssetIds.iconFilter, AssetIds.iconFan, AssetIds.iconPowerOn, AssetIds.iconPowerOff,
                LayoutIds.layoutFragment, LayoutIds.layoutItem, StringIds.idFanSpeed, DashboardIds.id})
            names.append(res.getResourceTypeName(id)).append('/').append(res.getResourceEntryName(id)).append(' ');
        assertEquals("drawable/ic_filter drawable/ic_fan drawable/ic_power_on drawable/ic_power_off layout/fragment_fan "
                + "layout/item_fan string/fan_speed id/dashboard_content ", names.toString());
    }
}
