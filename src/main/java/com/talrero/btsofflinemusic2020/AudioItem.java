package com.talrero.btsofflinemusic2020;

/**
 * One track of a playlist. The location is a URI or URL that can be played; a track of type
 * "playlist" points at an .m3u or .pls file whose entries are the streams.
 */
public class AudioItem {
    public String location;
    public String title;
    public String description;
    public String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isPlaylist() {
        return "playlist".equals(type);
    }
}
