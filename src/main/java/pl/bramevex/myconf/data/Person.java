package pl.bramevex.myconf.data;

/**
 * Represents person table; only referenced as a type so far
 */
class Person {
}
