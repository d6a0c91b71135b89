package pl.bramevex.myconf.congresses;

/**
 * Posted as a signal on the bus; the type alone carries the meaning.
 */
public class CloseOnStartMainAppEvent {
    // no internal state needed, we use instance of class for message passing
}
