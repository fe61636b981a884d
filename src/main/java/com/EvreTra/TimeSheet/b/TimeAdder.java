package com.EvreTra.TimeSheet.b;

public class TimeAdder {
    /** Adds two duration into one duration. */
    public String addDurations(String previousDuration, String additionalDuration) {
        // Hours and minutes split
        String[] hoursAndMinutes = previousDuration.split(":");
        int updatingDurationHours = Integer.parseInt(hoursAndMinutes[0]);
        String[] hoursAndMinutesAdditionalDuration = additionalDuration.split(":");

        // Sum minutes
        int sumOfMinutes = Integer.parseInt(hoursAndMinutes[1]) + Integer.parseInt(hoursAndMinutesAdditionalDuration[1]);
        // Add overflow minute into hours
        updatingDurationHours = updatingDurationHours + Integer.parseInt(hoursAndMinutesAdditionalDuration[0]) + (sumOfMinutes / 60);
        // Remaining minutes
        int remMinutes = sumOfMinutes % 60;
        return TimeConverter.padTwoDigits(updatingDurationHours) + ":" + TimeConverter.padTwoDigits(remMinutes);
    }
}
