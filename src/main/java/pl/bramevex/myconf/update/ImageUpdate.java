/*
 * Copies the images listed in an image_data table into a private app directory and writes each
 * file's relative path back to the database. saveImages reads every id, then for each id joins
 * image_bytes and prefers inline Base64 bytes, falling back to fetching image_link over the
 * network. Each image it gets goes through saveImage, which writes the file and sets
 * image_location. After the loop, image_link and image_bytes are cleared in all rows, so a second
 * run finds nothing to fetch. removeImages deletes the directory's files and then the directory.
 */
package pl.bramevex.myconf.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.common.Log;

public class ImageUpdate {
	
	private static final String TAG = "ImageUpdate";
	/**
	 * Used both as the directory name given to getDir and as the prefix stored in image_location.
	 */
	private String imageLocation = null;
	private Context ctx = null;
	private SQLiteDatabase db = null;
	
	public ImageUpdate(String imageLocation, Context ctx, SQLiteDatabase db) {
		this.imageLocation = imageLocation;
		this.ctx = ctx;
		this.db = db;
	}

	/**
	 * Returns the number of images both written to disk and recorded in the database; for example,
	 * three ids where one has neither bytes nor a link give 2. Exceptions are logged, and the
	 * count reached so far is returned.
	 */
	public int saveImages() {
		Cursor c = null;
		int correctlySaved = 0;
		
		try {
			Log.d(TAG, "QUERY1 = " + "select imd.id from image_data imd");
			
			c = db.rawQuery("select imd.id from image_data imd", null);
			
			if (c.getCount() == 0) {
				//return amount of correctly saved images
				c.close();
				return correctlySaved;
			} else {
				List<Integer> articles =  null;
				
				if (c.getCount() != 0)  {
					articles = new ArrayList<Integer>();
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						articles.add(c.getInt(0));
					}
				}
				
				c.close();
				
				Cursor c2 = null;

				try {
					
					// Each id is queried on its own; the left outer join still returns ids with no
					// image_bytes row, with column 3 null.
					for (int articleId:articles) {
						String query = "SELECT imd.id, imd.image_link, imd.image_location, imb.image_bytes, imb.image_name from image_data " +
								"imd left outer join image_bytes imb on (imd.id=imb.id) where imd.id=?";
						
						Log.d(TAG, "QUERY2 = " + query);
						
						c2 = db.rawQuery(query, new String[] {String.valueOf(articleId)});
						
						if (c2.getCount() == 0) {
							c2.close();
							return 0;
						} else {
							if (c2.getCount() != 0)  {
								c2.moveToFirst();
								
								File imagesDir = ctx.getDir(imageLocation, Context.MODE_PRIVATE);
								for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
									boolean bytesWereDownloaded = false;
									byte[] imageBytes = null;
									
									//if image is base64 encoded
									if (!c2.isNull(3)) {
										String base64EncodedImg = c2.getString(3);
										// Turns literal backslash-n pairs in the stored text into
										// real newlines before decoding.
										base64EncodedImg = base64EncodedImg.replaceAll("\\\\n", "\n");
										imageBytes = decodeBase64(base64EncodedImg);
										
										if (imageBytes != null) {
											bytesWereDownloaded = true;
										}
									}
									
									//or it has to be downloaded
									if (!bytesWereDownloaded) {
										if (!c2.isNull(1)) {
											String imageURL = c2.getString(1);
											if (imageURL.length() > 0) {
												imageBytes = getImageBytesFromURL(imageURL);
												
												if (imageBytes != null) {
													bytesWereDownloaded = true;
												}
											}
										}
									}
									
									boolean wasSaved = false;
									if (imageBytes != null) {
										//download successful - save image in internal storage and update DB - set new image location
										//path of image in local storage - imagesDir/imageName
										wasSaved = saveImage(c2.getInt(0), imageBytes, c2.getString(0), imagesDir);
									}
									
									if (wasSaved) {
										//Image Saved
										correctlySaved++;
									}
								}
							}
						}
						c2.close();
					}
					
					// Reached only if the loop finishes without throwing; an exception skips both
					// clearing updates, so the source data is kept.
					String query = "update image_data set image_link=null";
					Log.d(TAG, "QUERY3 = " + query);

					db.execSQL(query);
					
					query = "update image_bytes set image_bytes=null";
					Log.d(TAG, "QUERY4 = " + query);

					db.execSQL(query);

				} catch (Exception e) { 	
					if (c2 != null && !c2.isClosed()) {
						c2.close();
					}
					Log.e(TAG, e.getMessage());
				}
				
				return correctlySaved;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		return correctlySaved;
	}
	
	private byte[] getImageBytesFromURL(String url) {
		InputStream is = null;
		try {
			URL imageUrl = new URL(url);
			URLConnection ucon = imageUrl.openConnection();
			is = ucon.getInputStream();
			
			// Copies the stream into memory in 1024-byte chunks, so the whole image is held as one
			// array. Any failure returns null, which the caller treats as not downloaded.
			BufferedInputStream bis = new BufferedInputStream(is, 128);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(128); 
			
			byte[] current = new byte[1024];

			int read = 0;

			while ((read = bis.read(current)) != -1) {
				baos.write(current, 0, read);
				current = new byte[1024];
			}

			return baos.toByteArray();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The directory delete returns false if any child could not be removed, because a non-empty
	 * directory is not deleted.
	 */
	public boolean removeImages() {
		File imageDir = ctx.getDir(imageLocation, Context.MODE_PRIVATE);
		
		String[] children = imageDir.list();
	    for (int i = 0; i < children.length; i++) {
	        new File(imageDir, children[i]).delete();
	    }
	    
		return imageDir.delete();
	}
	
	private byte[] decodeBase64(byte[] base64EncodedBytes) {
		
		try {
			// Flag 0 is Base64.DEFAULT; malformed input throws and is turned into null, so the
			// caller falls back to the link.
			byte[] res = Base64.decode(base64EncodedBytes, 0);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private byte[] decodeBase64(String base64EncodedBytes) {
		
		try {
			byte[] res = Base64.decode(base64EncodedBytes, 0);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Overwrites any existing file of that name, then sets image_location for the id. It returns
	 * true only when at least one row was updated.
	 */
	private boolean saveImage(int imageId, byte[] bytes, String imageName, File dir) {
		FileOutputStream out = null;
		boolean succeeded = false;
						
		try {
		   out = new FileOutputStream(dir.getAbsoluteFile() + File.separator + imageName);
		   
		   out.write(bytes);
		   out.flush();
		   out.close();
		   
		   String imageLoc = this.imageLocation + "/" + imageName;
		   
		   ContentValues cv = new ContentValues();
		   cv.put("image_location", imageLoc);
		   String[] params = new String[] {String.valueOf(imageId)};
		   
		   int x = db.update("image_data", cv, "id=?", params);
		   
		   if (x > 0) {
			   succeeded = true;
		   }
		   
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			return false;
		}
		
		return succeeded;
		
	}
}
