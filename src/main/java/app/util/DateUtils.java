/*
 * Builds and checks US-style MM/dd/yyyy date strings. It accepts only exact, real dates from 120
 * years ago up to now.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final Calendar calendar = Calendar.getInstance();

    public static String buildValidDate(String month, String day, String year) {
        // The parts are joined without padding, so "3","7","1990" fails the strict check and
        // returns null, while "03","07","1990" returns "03/07/1990".
        String date = month + "/" + day + "/" + year;
        if (!isValidDate(date)) {
            date = null;
        }
        return date;
    }

    public static String twoDigits (int n) {
        return String.format(Locale.US, "%02d", n);
    }

    public static boolean isValidDate(String dateText) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Date date = fmt.parse(dateText);
            Calendar calendar = Calendar.getInstance();
            // getYear counts from 1900, so subtracting 120 and setting the result back gives the
            // same day 120 years ago.
            int previousYears = calendar.getTime().getYear() - 120;
            Date minimumYear = new Date();
            minimumYear.setYear(previousYears);

             // The round trip rejects unpadded input such as "1/5/2020" and rolled-over dates such
             // as "02/30/2020". The accepted range runs from 120 years before now up to now.
             if (fmt.format(date).equals(dateText) &&
                     !date.after(calendar.getTime()) && !date.before(minimumYear)) {
                 return true;
             }

        } catch(ParseException e) {}

        // A parse failure also ends here as false.
        return false;
    }
}
