/*
 * Estimates the distance to a beacon from a received signal strength and the beacon's calibrated
 * power, rounded to two decimals.
 */
package com.renlato.sdk.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MeasuringDistance {

    /**
     * 计算公式
     *
     * @param mPower
     * @param rssi
     * @return
     */
    public static double calculateAccuracy(int mPower, double rssi) {
        double distance = -1;
        try {
            // Both values are normally negative dBm, so ratio is positive. mPower -59 with rssi
            // -59 gives ratio 1.0 and takes the second branch: 0.89976 + 0.111 = 1.01076, returned
            // as 1.01.
            double ratio = rssi * 1.0 / mPower;
            if (ratio < 1.0) {
                distance = Math.pow(ratio, 10);
            } else {
                distance = (0.89976) * Math.pow(ratio, 7.7095)
                        + 0.111;
            }
            // Locale.US fixes the decimal point so that Double.valueOf can parse the formatted
            // text; an mPower of 0 gives an infinite ratio whose text does not parse, so -1 is
            // returned.
            DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
            return Double.valueOf(df.format(distance));
        } catch (Exception ex) {

            return -1;
        }


    }
}
