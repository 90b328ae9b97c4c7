package timeutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Converts "HHmm" times between the device's zone and UTC. */
public class TimeCodec {

    public static String localToUtc(String hhmm) throws ParseException {
        SimpleDateFormat local = new SimpleDateFormat("HHmm", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("HHmm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(local.parse(hhmm));
    }
}
