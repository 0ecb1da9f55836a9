/*
 * Plain holder pairing a title with a description; both fields are public.
 */
package com.norsavex.livechatvideo.model;

public class EB_Data {
    public String title;
    public String description;

    public EB_Data() {
    }

    public EB_Data(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
