package pl.bramevex.myconf.data;

/**
 * Represents cedescription table; only referenced as a type so far
 */
class Cedescription {
}
