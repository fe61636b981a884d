package com.EvreTra.TimeSheet.b;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EpochFormatter {
        private static String cachedDate;
        /** Format the epoch time to the string. */
        public static String formatEpoch(long seconds) {
                try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
                        cachedDate = sdf.format(new Date(seconds * 1000));
                } catch (Exception e) {
                        // On failure the previously formatted value is returned
                }
                return cachedDate;
        }
}
