/*
 * Turns a local "HHmm" time into the matching UTC "HHmm".
 */
package timeutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Converts "HHmm" times between the device's zone and UTC. */
public class TimeCodec {

    public static String localToUtc(String hhmm) throws ParseException {
        SimpleDateFormat local = new SimpleDateFormat("HHmm", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("HHmm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar parsed = Calendar.getInstance();
        // The text is parsed in the default zone, and a string it can't read throws
        // ParseException; only its hour and minute are kept.
        parsed.setTime(local.parse(hhmm));
        // The hour and minute are placed on today's date, so today's offset, daylight saving
        // included, applies: in UTC+5:30, "0900" gives "0330".
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return utc.format(today.getTime());
    }
}
