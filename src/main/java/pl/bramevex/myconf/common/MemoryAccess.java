/*
 * Maps app-private file names to real paths and loads them as a Drawable or an RGB_565 Bitmap. A
 * name containing a separator is split at the last one: the leading part names a directory created
 * by getDir, and the rest is the file inside it. A name without a separator resolves against the
 * app's data directory. Both loaders make at most two attempts, retrying only after an exception
 * or OutOfMemoryError.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

public class MemoryAccess {

	private final static String initialDbName = "myconference.sqlite";
	
	/**
	 * Returns the directory that would hold myconference.sqlite; the file itself need not exist.
	 */
	public static String getDBDirectory(Context ctx) {
		File initialDb = ctx.getDatabasePath(initialDbName);
		
		String path = null;
		if(initialDb != null) {
			path = initialDb.getParent();
		}
		
		return path;
	}
	
    public static Drawable getImage(String filename, Context c) {
    	
    	if(filename == null) return null;
    	Drawable d = null;
    	
    	// retried only after a failure
    	int loopCount = 2;
    	// loopCount starts at 2 and drops by one only in the catch blocks, so a throw on the first
    	// try gives exactly one retry. A clean null result breaks out at once and returns null.
    	while(loopCount > 0) {
    		try {
            	
            	// True only on the retry pass, so the log marks a second attempt.
            	if(loopCount < 2) {
                    Log.e("MemoryAccess.getImage", String.valueOf(loopCount));
            	}
            	
            	int lastSlash = filename.lastIndexOf(File.separator);
            	
            	// E.g. "speakers/p1.png" becomes the getDir directory for "speakers" plus
            	// "/p1.png". Note that getDir creates that directory if it is missing.
            	if(lastSlash != -1) {
            		String f1 = filename.substring(0, lastSlash);
                	String f2 = filename.substring(lastSlash + 1);
                	d = Drawable.createFromPath(c.getDir(f1, Context.MODE_PRIVATE).getAbsolutePath() + File.separator + f2);
            		
                	if(d != null) { 
                		return d;
                	}
            	} else {
            		
            		// getDir is called only to reach its parent, the app data directory; the named
            		// subdirectory is created as a side effect.
            		d = Drawable.createFromPath(c.getDir("whatever", Context.MODE_PRIVATE).getParent() + File.separator + filename);
            		
            		if(d != null) {
            			return d;
            		}
            	}
                	
        	} catch (Exception e) {
                e.printStackTrace();
                loopCount--;
                continue;
        	} catch (OutOfMemoryError err) {
        		loopCount--;
        		continue;
        	}
    		break;
        }
        
        return d;
    }
    
    public static Bitmap getBitmap(String filename, Context c) {
    	
    	if(filename == null) return null;
    	Bitmap b = null;

    	// retried only after a failure
    	int loopCount = 2;
    	while(loopCount > 0) {
    		try {
            	
    			if(loopCount < 2) {
                    Log.e("MemoryAccess.getImage", String.valueOf(loopCount));
    			}
            	
            	int lastSlash = filename.lastIndexOf(File.separator);
            	
            	if(lastSlash != -1) {
            		String f1 = filename.substring(0, lastSlash);
                	String f2 = filename.substring(lastSlash + 1);
                	String imgFname = c.getDir(f1, Context.MODE_PRIVATE).getAbsolutePath() + File.separator + f2;
                	
                	BitmapFactory.Options bfo = new BitmapFactory.Options();
                	// RGB_565 stores 2 bytes per pixel instead of 4, halving memory but dropping
                	// transparency.
                	bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                	b = BitmapFactory.decodeFile(imgFname, bfo);
                	if(b != null) {
                		return b;
                	}
            		
            	} else {
            		
            		String dir = c.getDir("whatever", Context.MODE_PRIVATE).getParent();
            		
            		BitmapFactory.Options bfo = new BitmapFactory.Options();
                	bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                	b = BitmapFactory.decodeFile(dir + File.separator + filename, bfo);
                	if(b != null) {
                		return b;
                	}
            	}
                	
        	} catch (Exception e) {
                e.printStackTrace();
                loopCount--;
                continue;
        	} catch (OutOfMemoryError err) {
        		loopCount--;
        		continue;
        	}
    		break;
        }
        
        return b;
    }
    
    /**
     * Same path resolution as the loaders, without checking that the file exists. A null filename
     * throws inside the try, is caught, and yields null.
     */
    public static String getImagePath(String filename, Context c) {
    	try {
        	
        	int lastSlash = filename.lastIndexOf(File.separator);
        	
        	if(lastSlash != -1) {
        		String f1 = filename.substring(0, lastSlash);
            	String f2 = filename.substring(lastSlash + 1);
            	return c.getDir(f1, Context.MODE_PRIVATE).getAbsolutePath() + File.separator + f2;
        	} else {
        		return c.getDir("whatever", Context.MODE_PRIVATE).getParent() + File.separator + filename;
        	}
        		
    	} catch (Exception e) {
            e.printStackTrace();
    	} 
        
        return null;
    }
}
