/*
 * Static, non-instantiable set of media, socket, TURN and call settings held in public mutable
 * fields. The values here are only defaults, and any code can overwrite them at runtime.
 */
package com.norsavex.livechatvideo.util;

public class EB_ConfigVar {

    public static Integer version = 1000;
    public static String mediaUrl = "";
    public static String media_number = "1";
    public static String wsUrl = "";
    public static String turn = "";
    public static String user_ID = "";
    public static String password = "";

    public static int limit = 120;
    public static int percent = 4;
    public static int connect_check = 10;

    public static boolean initiatorCheck = false;
    public static boolean video_call = false;

    public static String live_server_id = "";

    private EB_ConfigVar() {
        // Private constructor to prevent instantiation
    }
}
