/*
 * Holds everything shown for one stand: names, number, description, info links, representatives,
 * contact data, the map image and the stand's place on that map. The raw coordinate string is kept
 * alongside a parsed CoordContainer, and both the constructor and setCoordinates run the parser on
 * it. Lists and nested models may be null when the database had no rows for them.
 */
package pl.bramevex.myconf.stand.model;

import android.graphics.Point;

import java.util.ArrayList;

import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.coordinates.CircType1;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;

/**
 * Model opisu standu.
 */
public class StandDescriptionModel {

	private String standLogo; // sciezka do logo standu
	
	private String standName; // nazwa standu
	
	private String stand_no; // numer standu
	
	private String description; // krotkie info o standzie
	
	private ArrayList<InfoModel> infoModelList;	// lista informacji (strony www do organizacji)
	
	private ArrayList<PersonModel> standPersons; // lista osób reprezentujących instytuję
	
	private ContactInfoModel contactInfo; // informacje o danych kontaktowych
	
	private String mapImage; // sciezka do obrazka z mapa
	
	// wspolrzedne standu (forma tekstowa)
	private String coordinates;

	// wspolrzedne standu na mapie zawarte w coordinates
	private CoordContainer coordContainer;
	
	
	/**
	 * Parsing happens last, so the container is built from the same string that was just stored; a
	 * null string leaves coordContainer null.
	 */
	public StandDescriptionModel(String standLogo, String standName,
			String description, ArrayList<InfoModel> infoModelList,
			ArrayList<PersonModel> standPersons, ContactInfoModel contactInfo,
			String mapImage, String coordinates, String stand_no) {
		super();
		this.standLogo = standLogo;
		this.standName = standName;
		this.description = description;
		this.infoModelList = infoModelList;
		this.standPersons = standPersons;
		this.contactInfo = contactInfo;
		this.mapImage = mapImage;
		this.coordinates = coordinates;
		this.stand_no = stand_no;
		setCoordContainer(coordinates);
	}

	public String getStandLogo() {
		return standLogo;
	}

	public void setStandLogo(String standLogo) {
		this.standLogo = standLogo;
	}

	public String getStandName() {
		return standName;
	}

	public void setStandName(String standName) {
		this.standName = standName;
	}

	public String getStand_no() {
		return stand_no;
	}
	
	public void setStand_no(String stand_no) {
		this.stand_no = stand_no;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<InfoModel> getInfoModelList() {
		return infoModelList;
	}

	public void setInfoModelList(ArrayList<InfoModel> infoModelList) {
		this.infoModelList = infoModelList;
	}

	public ArrayList<PersonModel> getStandPersons() {
		return standPersons;
	}

	public void setStandPersons(ArrayList<PersonModel> standPersons) {
		this.standPersons = standPersons;
	}

	public ContactInfoModel getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfoModel contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getMapImage() {
		return mapImage;
	}

	public void setMapImage(String mapImage) {
		this.mapImage = mapImage;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
		setCoordContainer(coordinates);
	}

	public CoordContainer getCoordContainer() {
		return coordContainer;
	}

	/**
	 * Replaces the parsed shapes directly without touching the coordinates string, so the two can
	 * then disagree.
	 */
	public void setCoordContainer(CoordContainer coordContainer) {
		this.coordContainer = coordContainer; 
	}

	// format: "typ;x,y,r;..." (1 - okregi) lub "typ;x1,y1,x2,y2;..." (2 - prostokaty)
	private void setCoordContainer(String coord) {
		// Null input leaves the current container as it is.
		if (coord != null) {
			try {
				// The first part picks the shape type, and each later part holds the
				// comma-separated integers of one shape.
				String[] parts = coord.split(";");
				CoordContainer coordContainer = new CoordContainer();
				// Any type other than "1" or "2" builds nothing and keeps the current container,
				// which right after construction is null.
				if (parts[0].equals("1")) {
					coordContainer.setType(CoordContainer.Type.CIRCLE);
					ArrayList<CircType1> circles = new ArrayList<CircType1>();
					for (int i = 1; i < parts.length; i++) {
						String[] circle_part = parts[i].split(",");
						// Example: "1;10,20,5;30,40,6" yields two circles, one at (10,20) with
						// radius 5 and one at (30,40) with radius 6. Extra comma fields are
						// ignored, while too few fields, or a value parseInt rejects such as "
						// 10", throws and ends in the catch.
						circles.add(new CircType1(new Point(Integer.parseInt(circle_part[0]), Integer.parseInt(circle_part[1])), Integer.parseInt(circle_part[2])));
					}
					coordContainer.setCircles(circles);
					this.coordContainer = coordContainer;
				}
				else if (parts[0].equals("2")) {
					coordContainer.setType(CoordContainer.Type.RECTANGLE);
					ArrayList<RectType2> rects = new ArrayList<RectType2>();
					for (int i = 1; i < parts.length; i++) {
						String[] rect_part = parts[i].split(",");
						// Example: "2;0,0,10,10" yields one rectangle built from the points (0,0)
						// and (10,10).
						rects.add(new RectType2(
								new Point(Integer.parseInt(rect_part[0]), Integer.parseInt(rect_part[1])),
								new Point(Integer.parseInt(rect_part[2]), Integer.parseInt(rect_part[3])))
								);
						
					}
					coordContainer.setRectangles(rects);
					this.coordContainer = coordContainer;
				}
			} catch (Exception e) {
				// One malformed entry discards the whole shape set, including entries parsed
				// before it.
				this.coordContainer = null;
			}
		}
	}
	
}
