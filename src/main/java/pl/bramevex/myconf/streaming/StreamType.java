/*
 * Stream formats. fromString maps only "hls" to HLS and any other text to UNKNOWN, which
 * PlayerResolver returns null for.
 */
package pl.bramevex.myconf.streaming;

public enum StreamType {
    HLS("hls"),
    UNKNOWN("unknown");

    private String value;

    StreamType(String value) {
        this.value = value;
    }

    public static StreamType fromString(String text) {
        switch (text) {
            case "hls":
                return HLS;

        }

        return UNKNOWN;
    }
}
