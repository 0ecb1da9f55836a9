/*
 * Mutable holder filled through its setters, which store each argument as given, so a field that
 * was never set reads back as null through its getter.
 */
package com.norsavex.livechatvideo.model;

/**
 * One card of the girls-call list: the name, image URL and video URL read from the list's JSON.
 */
public class EB_SliderModel {
    private String name;
    private String image;
    private String video;

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
