/*
 * Turns a byte count into a short size string, picking B, K, M or G with one decimal.
 */
package com.galvitia.c2c.api;

import java.text.DecimalFormat;

public class Downloader {

    public static String FormetFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.0");

        String fileSizeString = "";
        // Each unit is 1024 times the last; e.g. 1536 → 1536/1024 = 1.5 → "1.5K", and negative
        // counts fall into the byte branch.
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

}
