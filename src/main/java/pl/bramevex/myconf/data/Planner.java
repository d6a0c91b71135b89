package pl.bramevex.myconf.data;

/**
 * Represents a planner item; only referenced as a type so far
 */
class Planner {
}
