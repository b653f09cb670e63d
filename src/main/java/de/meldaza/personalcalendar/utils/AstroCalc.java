/*
 * Estimates the moon's phase for a date and hour from a simplified sun and moon orbit model. No
 * state is kept between calls.
 */
package de.meldaza.personalcalendar.utils;

public final class AstroCalc {

    private static double DEG_TO_RAD = Math.PI / 180.0;
    private static double EPSILON = 1.0E-12;

    /**
     * Returns (1 - cos(age)) / 2 for the angle between the moon's and the
     * sun's longitude and stores that angle in eighths (0-7) in dir[0].
     */
    public static double computeSunDirection(final int hours,
            final int day, int month, int year, final int[] dir) {
        // Adds the hour to the day as a fraction; for example, hour 18 on day 10 gives 10.75.
        double day_number = hours / 24.0 + day;
        int b = 0;
        // January and February count as months 13 and 14 of the previous year, which the
        // month-length term below needs.
        if (month < 3) {
            year--;
            month += 12;
        }
        // Dates after 15 October 1582 get the Gregorian correction b. Earlier dates keep b = 0.
        if (year > 1582 || year == 1582 && month > 10
                || year == 1582 && month == 10 && day_number > 15) {
            final int a = year / 100;
            b = a / 4 + (2 - a);
        }
        // Example: 1 March 2000 at hour 0 gives b = -13, then -13 + 730500 + 122 + 1 + 1720994.5 =
        // 2451604.5, and subtracting 2444238.5 leaves day_number = 7366.
        day_number = b + (int) (365.25 * year) + (int) (30.6001 * (month + 1))
                + day_number + 1720994.5 - 2444238.5;
        double meanAnomaly = 0.9856473320990837 * day_number;
        // Removes whole turns. The truncating cast leaves negative values negative, so the step
        // below adds 360.
        meanAnomaly = meanAnomaly - (int) (meanAnomaly / 360.0) * 360.0 - 3.762863;
        if (meanAnomaly < 0.0) {
            meanAnomaly += 360.0;
        }
        final double meanAnomalyRad = DEG_TO_RAD * meanAnomaly;
        double eccentricAnomaly = meanAnomalyRad;
        double delta;
        // Solve Kepler's equation by Newton iteration
        do {
            delta = eccentricAnomaly - 0.016718 * Math.sin(eccentricAnomaly) - meanAnomalyRad;
            eccentricAnomaly -= delta / (1.0 - 0.016718 * Math.cos(eccentricAnomaly));
        } while (Math.abs(delta) >= EPSILON);
        // The factor 114.59… equals 360/π. It doubles the half-angle and converts it to degrees
        // before the fixed offset is added.
        double sunLongitude = Math.atan(Math.tan(eccentricAnomaly / 2.0) * 1.01686011182)
                * 114.59155902616465 + 282.596403;
        sunLongitude = sunLongitude - (int) (sunLongitude / 360.0) * 360.0;
        double sunMeanAnomaly = 0.985647332099 * day_number - 3.762863;
        if (sunMeanAnomaly < 0.0) {
            sunMeanAnomaly += 360.0;
        }
        double moonLongitude = 13.176396 * day_number + 64.975464;
        moonLongitude = moonLongitude - (int) (moonLongitude / 360.0) * 360.0;
        if (moonLongitude < 0.0) {
            moonLongitude += 360.0;
        }
        double moonMeanAnomaly = moonLongitude - day_number * 0.1114041 - 349.383063;
        moonMeanAnomaly = moonMeanAnomaly - (int) (moonMeanAnomaly / 360.0) * 360.0;
        final double evection = 1.2739 * Math.sin(
                (2.0 * (moonLongitude - sunLongitude) - moonMeanAnomaly) * DEG_TO_RAD);
        final double sinSunAnomaly = Math.sin(sunMeanAnomaly * DEG_TO_RAD);
        final double annualEquation = 0.1858 * sinSunAnomaly;
        final double correctedAnomaly = evection - annualEquation - sinSunAnomaly * 0.37
                + moonMeanAnomaly;
        final double centreCorrection = 6.2886 * Math.sin(DEG_TO_RAD * correctedAnomaly)
                + evection - annualEquation;
        final double correctedLongitude = moonLongitude
                + (Math.sin(correctedAnomaly * 2.0 * DEG_TO_RAD) * 0.214 + centreCorrection);
        final double trueLongitude = 0.6583 * Math.sin(
                2.0 * (correctedLongitude - sunLongitude) * DEG_TO_RAD) + correctedLongitude;
        final double age = trueLongitude - sunLongitude;
        // Adding 22.5 before dividing by 45 rounds to the nearest eighth, and & 7 wraps 8 back to
        // 0. Example: age 350 gives 372.5/45 = 8.27, which becomes 8 and then 0.
        dir[0] = (int) (((age < 0.0 ? age + 360.0 : age) + 22.5) / 45.0) & 7;
        return (1.0 - Math.cos((trueLongitude - sunLongitude) * DEG_TO_RAD)) / 2.0;

    }
}
