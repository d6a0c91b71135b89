package pl.bramevex.myconf.exhibition.model;

import java.util.ArrayList;

/**
 * Exhibition with its description and places. The name is the long name of its description. The
 * place list is kept by reference and may be null.
 */
public class ExhibitionModel {
    private int id;
    private String name;
    private String description;
    private ArrayList<ExhibitionPlace> exhibitionPlaces;

    public ExhibitionModel(int id, String name, String description,
            ArrayList<ExhibitionPlace> exhibitionPlaces) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.exhibitionPlaces = exhibitionPlaces;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<ExhibitionPlace> getExhibitionPlaces() {
        return exhibitionPlaces;
    }
}
