package pl.bramevex.myconf.gallery;

/**
 * Receives taps on thumbnails from RecyclerViewPagerImageIndicator.
 */
public interface ImageIndicatorListener {
    /**
     * Method used to inform caller of click on image miniature
     *
     * @param position which image has been selected
     */
    void onImageIndicatorClicked(int position);
}
