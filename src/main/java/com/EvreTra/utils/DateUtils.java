package com.EvreTra.utils;

import android.content.Context;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /** The least time between two background syncs, whichever of the three starts runs them. */
    private static final long SYNC_GAP_MILLIS = 30 * 60 * 1000L;

    /**
     * AppConstants keeps only the time of day of the last sync (HH:mm:ss, Asia/Calcutta), so the
     * gap is that time's distance back from now's time of day, within one day.
     */
    public static boolean isSyncDue(Context context, Date now) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        try {
            long last = format.parse(AppConstants.getRecentSyncTime(context)).getTime();
            long current = format.parse(format.format(now)).getTime();
            return ((current - last) % DAY_MILLIS + DAY_MILLIS) % DAY_MILLIS >= SYNC_GAP_MILLIS;
        } catch (ParseException e) {
            return true;
        }
    }
}
