/*
 * A stream address with its bitrate and codec. The three-argument constructor rewrites one fixed
 * host prefix in the url, and null arguments keep the defaults of bitrate 0 and an empty codec.
 */
package ru.garbedor.andrey;

class StreamUrl {
    String url;
    public Integer bitrate = 0;
    String codec = "";

    StreamUrl(String url, Integer bitrate, String codec) {
        if (url != null)
            this.url = url.replace("http://203.0.113.10:24000/live", "http://stream.example:8001/live");

        if (bitrate != null) { this.bitrate = bitrate; }
        if (codec != null) { this.codec = codec; }
    }

    StreamUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        StreamUrl other = (StreamUrl)o;
        // Equal when url (compared null-safely), bitrate and codec all match.
        return (other.url == null ? url == null : other.url.equals(url)) && other.bitrate.equals(bitrate) && other.codec.equals(codec);
    }
}
