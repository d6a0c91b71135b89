package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

/**
 * A group on the sponsor screens, an exhibition or a conference, with its sponsors.
 */
public interface IExhibitionConference {
	int getId();

	String getName();

	ArrayList<SponsorType> getList();
}
