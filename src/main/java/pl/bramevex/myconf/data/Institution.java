package pl.bramevex.myconf.data;

/**
 * Represents institution table; only referenced as a type so far
 */
class Institution {
}
