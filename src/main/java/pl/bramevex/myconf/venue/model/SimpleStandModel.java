/*
 * Holds one exhibition stand as read from the database and carries it between Android components
 * through a Parcel. Its coordinates text becomes a CoordContainer of circle or rectangle shapes in
 * one of two ways: the private string parser builds it at construction, or the second constructor
 * takes it ready-made. The parsed container travels in the Parcel together with the raw text, so a
 * rebuilt instance does not parse again.
 */
package pl.bramevex.myconf.venue.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.coordinates.CircType1;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;

public class SimpleStandModel implements Parcelable
{
	private int					exhibitionId;
	private int					standId;
	private String				standName;
	private int					regionId;
	private String				coordinates;
	/**
	 * Null when the text is null, names a type other than 1 or 2, or fails to parse, so callers
	 * must check it before using the shapes.
	 */
	private CoordContainer		coordContainer;

	/**
	 * Parses coordinates at once, so coordContainer matches the text given here; a parse failure
	 * is swallowed and leaves it null.
	 */
	public SimpleStandModel( int exhibitionId, int standId, String standName, int regionId, String coordinates )
	{
		this.exhibitionId = exhibitionId;
		this.standId = standId;
		this.standName = standName;
		this.regionId = regionId;
		this.coordinates = coordinates;
		setCoordContainer( coordinates );
	}

	/**
	 * Takes the container as given without parsing coordinates, so the text and the shapes match
	 * only if the caller passes matching values.
	 */
	public SimpleStandModel( int exhibitionId, int standId, String standName, int regionId, String coordinates, CoordContainer coordContainer )
	{
		this.exhibitionId = exhibitionId;
		this.standId = standId;
		this.standName = standName;
		this.regionId = regionId;
		this.coordinates = coordinates;
		this.coordContainer = coordContainer;
	}

	public static final Parcelable.Creator<SimpleStandModel>	CREATOR	= new Parcelable.Creator<SimpleStandModel>()
																		{
																			@Override
																			public SimpleStandModel createFromParcel( Parcel source )
																			{
																				return new SimpleStandModel( source );
																			}

																			@Override
																			public SimpleStandModel[] newArray( int size )
																			{
																				return new SimpleStandModel[size];
																			}
																		};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
	 * side only corrupts every field after the change.
	 */
	private SimpleStandModel( Parcel in )
	{
		this.exhibitionId = in.readInt();
		this.standId = in.readInt();
		this.standName = in.readString();
		this.regionId = in.readInt();
		this.coordinates = in.readString();
		this.coordContainer = in.readParcelable( CoordContainer.class.getClassLoader() );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( this.exhibitionId );
		dest.writeInt( this.standId );
		dest.writeString( this.standName );
		dest.writeInt( this.regionId );
		dest.writeString( this.coordinates );
		dest.writeParcelable( this.coordContainer, flags );

	}

	public int getExhibitionId()
	{
		return exhibitionId;
	}

	public void setExhibitionId( int exhibitionId )
	{
		this.exhibitionId = exhibitionId;
	}

	public int getStandId()
	{
		return standId;
	}

	public void setStandId( int standId )
	{
		this.standId = standId;
	}

	public String getStandName()
	{
		return standName;
	}

	public void setStandName( String standName )
	{
		this.standName = standName;
	}

	public int getRegionId()
	{
		return regionId;
	}

	public void setRegionId( int regionId )
	{
		this.regionId = regionId;
	}

	public String getcoordinates()
	{
		return coordinates;
	}

	/**
	 * Only replaces the text: coordContainer is not rebuilt and keeps the shapes parsed from the
	 * earlier coordinates.
	 */
	public void setcoordinates( String coordinates )
	{
		this.coordinates = coordinates;
	}

	public CoordContainer getCoordContainer()
	{
		return coordContainer;
	}

	public void setCoordContainer( CoordContainer coordContainer )
	{
		this.coordContainer = coordContainer;
	}

	// Parses "type;x,y,...;x,y,..." where type 1 = circles (x,y,r), type 2 = rectangles (x1,y1,x2,y2)
	private void setCoordContainer( String src )
	{
		// A null source leaves coordContainer untouched, which means null when called from the
		// constructor.
		if( src != null )
		{
			try
			{
				String[] stringArray = src.split( ";" );
				CoordContainer cc = new CoordContainer();
				// Example: "1;10,20,5;30,40,6" splits into the type token and two segments, giving
				// two CircType1 entries built from Point(10,20) with 5 and Point(30,40) with 6; a
				// bare "1" gives an empty list.
				if( stringArray[0].equals( "1" ) )
				{
					cc.setType( CoordContainer.Type.CIRCLE );
					ArrayList<CircType1> list = new ArrayList<CircType1>();
					for( int i = 1; i < stringArray.length; i++ )
					{
						// A segment with fewer than three numbers or a non-numeric value throws
						// into the catch below, while any numbers past the third are ignored.
						String[] tmp = stringArray[i].split( "," );
						CircType1 circ = new CircType1( new Point( Integer.parseInt( tmp[0] ), Integer.parseInt( tmp[1] ) ), Integer.parseInt( tmp[2] ) );
						list.add( circ );
					}
					cc.setCircles( list );
					// The container is assigned only after every segment has parsed, so a failure
					// midway never leaves a partial list in place.
					coordContainer = cc;
					return;
				}
				else if( stringArray[0].equals( "2" ) )
				{
					cc.setType( CoordContainer.Type.RECTANGLE );
					ArrayList<RectType2> list = new ArrayList<RectType2>();
					for( int i = 1; i < stringArray.length; i++ )
					{
						String[] tmp = stringArray[i].split( "," );
						// For "2;0,0,50,30" this builds one RectType2 from Point(0,0) and
						// Point(50,30); a segment with fewer than four numbers throws.
						RectType2 rect = new RectType2( new Point( Integer.parseInt( tmp[0] ), Integer.parseInt( tmp[1] ) ), new Point( Integer.parseInt( tmp[2] ),
								Integer.parseInt( tmp[3] ) ) );
						list.add( rect );
					}
					cc.setRectangles( list );
					coordContainer = cc;
					return;
				}
			}
			catch( Exception e )
			{
				// A type token other than 1 or 2 falls through both branches without assigning
				// anything, whereas any parse exception resets the container to null.
				coordContainer = null;
			}
		}
	}
}
