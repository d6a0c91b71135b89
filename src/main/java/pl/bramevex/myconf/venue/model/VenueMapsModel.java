/*
 * Describes one venue map entry and carries it through a Parcel: the place name, the map image
 * location, an optional map id and the stands placed on that map. The selected flag lives only in
 * memory and is not written, so a rebuilt instance starts unselected.
 */
package pl.bramevex.myconf.venue.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VenueMapsModel implements Parcelable
{

	private String						name;
	private String						imageLocation;
	/**
	 * Null when the row had no map id; getVenueMaps and getExhibitionMaps test for that to skip
	 * loading and listing stands.
	 */
	private Integer						mapId;
	private Boolean						selected		= false;
	private ArrayList<SimpleStandModel>	mapStands;
	private String						size;

	public VenueMapsModel()
	{
	}

	public VenueMapsModel( String name, String imageLocation )
	{
		this.name = name;
		this.imageLocation = imageLocation;
	}

	public VenueMapsModel( String name, String imageLocation, Integer mapId )
	{
		this.name = name;
		this.imageLocation = imageLocation;
		this.mapId = mapId;
	}

	public VenueMapsModel( String name, String imageLocation, Integer mapId, String size )
	{
		this.name = name;
		this.imageLocation = imageLocation;
		this.mapId = mapId;
		this.size = size;
	}

	public static final Parcelable.Creator<VenueMapsModel>	CREATOR	= new Parcelable.Creator<VenueMapsModel>()
																	{
																		@Override
																		public VenueMapsModel createFromParcel( Parcel source )
																		{
																			return new VenueMapsModel( source );
																		}

																		@Override
																		public VenueMapsModel[] newArray( int size )
																		{
																			return new VenueMapsModel[size];
																		}
																	};

	/**
	 * Reads in the same order writeToParcel writes; mapStands is rebuilt with
	 * SimpleStandModel.CREATOR, and selected keeps its field default of false.
	 */
	private VenueMapsModel( Parcel in )
	{
		this.name = in.readString();
		this.imageLocation = in.readString();
		this.mapId = in.readInt();
		this.size = in.readString();
		this.mapStands = in.createTypedArrayList( SimpleStandModel.CREATOR );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( this.name );
		dest.writeString( this.imageLocation );
		// writeInt unboxes mapId, so mapId must be non-null before this object is parceled.
		dest.writeInt( this.mapId );
		dest.writeString( this.size );
		// writeTypedList writes each stand through its own writeToParcel, parsed container
		// included, so the stands need no parsing when read back.
		dest.writeTypedList( this.mapStands );
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getImageLocation()
	{
		return imageLocation;
	}

	public void setImageLocation( String imageLocation )
	{
		this.imageLocation = imageLocation;
	}

	public Integer getMapId()
	{
		return mapId;
	}

	public void setMapId( int mapId )
	{
		this.mapId = mapId;
	}

	public Boolean getSelected()
	{
		return selected;
	}

	public void setSelected( Boolean selected )
	{
		this.selected = selected;
	}

	public ArrayList<SimpleStandModel> getMapStands()
	{
		return mapStands;
	}

	public void setMapStands( ArrayList<SimpleStandModel> mapStands )
	{
		this.mapStands = mapStands;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize( String size )
	{
		this.size = size;
	}

}
