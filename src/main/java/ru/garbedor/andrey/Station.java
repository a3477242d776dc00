/*
 * A radio station model that holds display fields, an array of stream variants and per-station UI
 * state such as the favourite flag and now-playing text. selectStream picks a stream by scanning
 * bitrates. On wifi, or when the static fallbackEnabled flag is off, it prefers the
 * highest-bitrate stream; otherwise it takes the lowest. getOtherStream supplies an alternative to
 * a given stream. equals and matchesName compare names ignoring case, and matchesName also checks
 * the aliases.
 */
package ru.garbedor.andrey;

class Station {
    /**
     * Shared by all stations. When it is false, selectStream ignores the network type and takes
     * the high-bitrate path.
     */
    static boolean fallbackEnabled = true;

    public String name = "";
    public String imageUrl = "";
    public String language = "";
    public String website = "";
    public String subtitle = "";
    public String description = "";

    StreamUrl[] streams;
    Long lastPlayedTime = null;
    int rank = 0;
    int position = 0;
    Integer priority = 0;
    boolean favorite = false;
    String nowPlaying = "";
    boolean enabled;

    private String[] aliases;

    Station(String language, String name, StreamUrl[] streams) {
        this.language = language;
        this.name = name;
        this.streams = streams;
    }

    Station(String language, String name, StreamUrl[] streams, String imageUrl, String website) {
        this.language = language;
        this.name = name;
        this.streams = streams;
        this.imageUrl = imageUrl;
        this.website = website;
    }

    public Station(String language, String name, StreamUrl[] streams, String imageUrl, String website, String[] aliases)
    {
        this.language = language;
        this.name = name;
        this.streams = streams;
        this.imageUrl = imageUrl;
        this.website = website;

        this.aliases= aliases;
    }

    public Station(String language, String name, StreamUrl[] streams, String imageUrl, String website, String subtitle, String description)
    {
        this.language = language;
        this.name = name;
        this.streams = streams;
        this.imageUrl = imageUrl;
        this.website = website;
        this.subtitle = subtitle;
        this.description = description;
    }

    /**
     * Returns null for an empty array. A stream with a null bitrate wins at once and ends the
     * scan. Otherwise only a strictly greater bitrate wins, so ties keep the earliest stream.
     * Example: bitrates 64, 128, 128 return the second stream. If every bitrate is zero or below,
     * the placeholder with a null url, bitrate 0 and empty codec is returned.
     */
    private StreamUrl getHighestBitrateStream() {
        if (this.streams.length > 0) {
            StreamUrl res = new StreamUrl(null, null, null);
            Integer maxBitrate = 0;

            for (int i = 0; i < this.streams.length; i++) {
                if (this.streams[i].bitrate == null) {
                    res = this.streams[i];
                    break;
                }
                if (this.streams[i].bitrate > maxBitrate) {
                    maxBitrate = this.streams[i].bitrate;
                    res = this.streams[i];
                }
            }

            return res;
        }

        return null;
    }

    /**
     * True when the name matches ignoring case, or when any alias does. A null or empty alias
     * array means only the name counts.
     */
    boolean matchesName(String name)
    {
        boolean result= this.name.equalsIgnoreCase(name);

        if (aliases != null && aliases.length > 0)
        {
            for(String alias: aliases)
            {
                if (alias.equalsIgnoreCase(name)) { result= true; break; }
            }
        }

        return result;
    }

    /**
     * Two stations are equal when both name and language match, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        Station other = (Station)o;
        return other.name.equalsIgnoreCase(name) && other.language.equalsIgnoreCase(language);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Mirrors the highest-bitrate search. A null bitrate ends the scan with that stream; otherwise
     * only a strictly smaller bitrate wins. Example: bitrates 128, 64, 64 return the second
     * stream.
     */
    private StreamUrl getLowestBitrateStream() {
        if (this.streams.length > 0) {
            StreamUrl res = new StreamUrl(null, null, null);
            Integer minBitrate = Integer.MAX_VALUE;

            for (int i = 0; i < this.streams.length; i++) {
                if (this.streams[i].bitrate == null) {
                    res = this.streams[i];
                    break;
                }
                if (this.streams[i].bitrate < minBitrate) {
                    minBitrate = this.streams[i].bitrate;
                    res = this.streams[i];
                }
            }

            return res;
        }

        return null;
    }

    /**
     * Both helpers run first. The high stream is used only if its url is set; when it is the
     * null-url placeholder, the low stream is returned instead.
     */
    StreamUrl selectStream(String networkType) {
        StreamUrl highBitrateStreamUrl = getHighestBitrateStream();
        StreamUrl lowBitrateStreamUrl = getLowestBitrateStream();

        if ("wifi".equals(networkType) || !Station.fallbackEnabled) {
            return highBitrateStreamUrl.url != null ? highBitrateStreamUrl : lowBitrateStreamUrl;
        } else {
            return lowBitrateStreamUrl;
        }
    }

    /**
     * A single-stream station returns that stream. Otherwise the first stream not equal to the
     * given one is returned, falling back to the first stream when all are equal. Example: for
     * streams A and B, passing A returns B.
     */
    StreamUrl getOtherStream(StreamUrl stream) {
        if (this.streams.length == 1) {
            return this.streams[0];
        }

        for (int i = 0; i < this.streams.length; i++) {
            if (!stream.equals(this.streams[i])) {
                return this.streams[i];
            }
        }

        return this.streams[0];
    }
}
