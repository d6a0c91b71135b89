package pl.bramevex.myconf.gson.model.notes;

/**
 * Something a note can be attached to, giving the label the note is shown with.
 */
public interface EventLabel {

    String getLabelForNote();
}
