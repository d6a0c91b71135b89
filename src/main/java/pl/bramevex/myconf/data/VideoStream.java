package pl.bramevex.myconf.data;

/**
 * Represents videostream table; only referenced as a type so far
 */
class VideoStream {
}
