package pl.bramevex.myconf.exhibition.model;

/**
 * Place of an exhibition. The map location is the path of its map image, null when it has none.
 */
public class ExhibitionPlace {
    private String name;
    private String description;
    private String mapLocation;

    public ExhibitionPlace(String name, String description, String mapLocation) {
        this.name = name;
        this.description = description;
        this.mapLocation = mapLocation;
    }

    public String getMapLocation() {
        return mapLocation;
    }
}
