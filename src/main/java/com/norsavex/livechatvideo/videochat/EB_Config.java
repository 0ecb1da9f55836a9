/*
 * Static, non-instantiable defaults for video chat media and connection settings. Its fields
 * overlap EB_ConfigVar, but limit is 475 here against 120 there, and percent is 100 against 4.
 */
package com.norsavex.livechatvideo.videochat;

public class EB_Config {
    public static Integer version = 1000;

    public static String mediaUrl = "";

    public static String media_number = "1";

    public static String wsUrl = "";

    public static String turn = "";

    public static String user = "";
    public static String pass = "";

    public static int limit = 475;

    public static boolean initiatorcheck = false;

    public static int percent = 100;

    public static boolean video_call = false;

    private EB_Config() {
        // Private constructor to prevent instantiation
    }
}
