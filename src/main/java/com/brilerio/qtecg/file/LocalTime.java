/*
 * Captures one moment as whole seconds since the epoch, a display string and a time zone id, all
 * filled once at creation by one of two factories. getInstance takes the current time in the
 * default zone, and getInstanceByTime takes given seconds in a named zone.
 * JsonFileData.setLocalTime reads these three values plus getTimestampStringFromDate.
 */
package com.brilerio.qtecg.file;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocalTime {

    /**
     * The text ' UTC' is printed literally, followed by the zone offset.
     */
    public static final String DISPLAY_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss' UTC'ZZZZZ";

    /**
     * Only the getInstance path sets this; getInstanceByTime leaves it null.
     */
    private Calendar calendar;

    private long timestampInSecs;

    private String displayString;

    private String timezoneId;

    public static final int UNIT_MILLIS_TO_SEC = 1000;

    public static LocalTime getInstance(){
        return createLocalTime(java.util.Calendar.getInstance());
    }

    public static LocalTime getInstanceByTime(long secs, String timezoneId){
        return createLocalTime(secs, timezoneId);

    }

    private static LocalTime createLocalTime(Calendar calendar){
        LocalTime localTime = new LocalTime();
        localTime.setCalendar(calendar);
        return localTime;
    }

    private static LocalTime createLocalTime(long secs, String timezoneId){
        LocalTime localTime =new LocalTime();
        localTime.setAllFieldsByDateTime(secs, timezoneId);
        return localTime;
    }

    private void setCalendar(Calendar cal){
        this.calendar = cal;
        setAllFieldsByDateTime(calendar);
    }

    /**
     * Formats in the JVM default zone, which is also the zone of the Calendar from getInstance.
     */
    private String getDisplayStringFromDate(Date date){
        if (date == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat(DISPLAY_STRING_FORMAT, Locale.US);

        String dateString = df.format(date);
        return dateString;
    }

    public String getTimestampStringFromDate(){
        // Converts seconds back to milliseconds and formats in the default zone with no offset,
        // whatever timezoneId holds.
        return getTimestampStringFromDate(new Date(timestampInSecs * UNIT_MILLIS_TO_SEC));

    }

    private String getTimestampStringFromDate(Date date){
        if (date == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateString = df.format(date);
        return dateString;
    }

    private void setAllFieldsByDateTime(Calendar cal){

        // Integer division truncates, so 1999 ms gives 1 second.
        this.setTimestampInSecs(cal.getTime().getTime()/UNIT_MILLIS_TO_SEC);
        this.setDisplayString(getDisplayStringFromDate(cal.getTime()));
        this.setTimezoneId(cal.getTimeZone().getID());
    }

    private void setAllFieldsByDateTime(long secs, String timezoneId){
        this.setTimestampInSecs(secs);
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_STRING_FORMAT, Locale.US);
        // An unrecognised id makes TimeZone.getTimeZone fall back to GMT, yet the given id is
        // still stored as timezoneId.
        sdf.setTimeZone(java.util.TimeZone.getTimeZone(timezoneId));
        this.setDisplayString(sdf.format(new Date(secs*UNIT_MILLIS_TO_SEC)));
        this.setTimezoneId(timezoneId);

    }

    public String getDisplayString() {
        return displayString;
    }

    public long getTimestampInSecs() {
        return timestampInSecs;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimestampInSecs(long timestampInSecs) {
        this.timestampInSecs = timestampInSecs;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }
}
