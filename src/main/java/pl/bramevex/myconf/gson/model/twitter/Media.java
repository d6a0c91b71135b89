package pl.bramevex.myconf.gson.model.twitter;

/**
 * A photo attached to a news post, by the URL of its preview.
 */
public class Media {

    private String previewUrl;

    public Media(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
