package pl.bramevex.myconf.data;

/**
 * Represents stand table; only referenced as a type so far
 */
class Stand {
}
