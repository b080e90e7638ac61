package com.mivorio.dev546104.app954432;

/** A Shoutcast stream's figures as its status page gives them. */
public class LookupResult {
    /** 1 while the stream is on the air, 0 when it is off. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    private static final LookupResult EMPTY = new LookupResult();

    /** The one result that stands for no figures. */
    public static LookupResult empty() {
        return EMPTY;
    }

    /** Parses the comma-separated body of a status page; null when the text isn't one. */
    static LookupResult parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LookupResult result = new LookupResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6];
        return result;
    }

    /** The song on the air, or the stream's name. */
    public String getSongTitle() {
        return songTitle;
    }
}
