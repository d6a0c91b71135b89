package pl.bramevex.myconf.data;

/**
 * Represents place table; only referenced as a type so far
 */
class Place {
}
