package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * The status of a SHOUTcast stream as its server reports it on /7.html.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 0 when the stream is offline, anything else when it is online.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * One shared instance meaning "no stream info"; callers compare against it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html answer: the text inside its body element, or the whole text when it has
     * none, holds "current listeners,status,peak listeners,max listeners,unique listeners,
     * bitrate,song title". The song title may contain commas. For example
     * "<html><body>12,1,40,500,9,128,Artist - Song, Part 2</body></html>" gives 12 current and 9
     * unique listeners and the title "Artist - Song, Part 2". Returns null for null, for fewer
     * than seven fields or for a number that does not parse.
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            int bodyStart = lower.indexOf('>', bodyTag);
            if (bodyStart < 0) {
                return null;
            }
            int bodyEnd = lower.indexOf("</body", bodyStart);
            text = page.substring(bodyStart + 1, bodyEnd >= 0 ? bodyEnd : page.length());
        }
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
