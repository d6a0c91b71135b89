/*
 * Says how a stream is opened. fromString maps "native" and "webview" to their constants, and any
 * other text to EXTERNAL.
 */
package pl.bramevex.myconf.streaming;

public enum StreamBehaviour {
    NATIVE("native"),
    EXTERNAL("external"),
    WEBVIEW("webview");

    private String value;

    StreamBehaviour(String value) {
        this.value = value;
    }

    public static StreamBehaviour fromString(String text) {
        switch (text) {
            case "native":
                return NATIVE;
            case "webview":
                return WEBVIEW;
        }

        return EXTERNAL;
    }
}
