package pl.bramevex.myconf.common;

/**
 * A piece of text with the clickable span that covers it from start to end.
 */
public class Hyperlink {

	public String textSpan;

	public InternalURLSpan span;

	public int start;

	public int end;
}
