package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.MemoryAccess;

/**
 * Full-screen, zoomable map of a stand. Extras: "map_path" = the map image (as MemoryAccess reads
 * it), "regions" = the stand's centre points as "x,y" in the image's own pixels. A pointer is drawn
 * at each point.
 */
public class MapRegionActivity extends Activity {

	public static final String MAP_PATH_KEY = "map_path";

	public static final String REGIONS_KEY = "regions";

	/**
	 * Tip of the pointer image, measured from its top left corner (the same offset the stand
	 * description uses for its small map).
	 */
	private static final int POINTER_TIP_X = 6;
	private static final int POINTER_TIP_Y = 45;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_region);

		ImageView mapView = (ImageView) findViewById(R.id.map_region_image);

		Bitmap map = MemoryAccess.getBitmap(getIntent().getStringExtra(MAP_PATH_KEY), this);
		if (map == null) {
			Toast.makeText(getApplicationContext(), R.string.no_map, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		Bitmap marked = map.copy(Bitmap.Config.RGB_565, true);
		ArrayList<String> regions = getIntent().getStringArrayListExtra(REGIONS_KEY);
		if (regions != null) {
			Bitmap pointer = ((BitmapDrawable) getResources().getDrawable(R.drawable.pointer_big)).getBitmap();
			Canvas canvas = new Canvas(marked);
			Paint paint = new Paint();
			for (String region : regions) {
				String[] xy = region.split(",");
				if (xy.length == 2) {
					canvas.drawBitmap(pointer, Integer.parseInt(xy[0].trim()) - POINTER_TIP_X,
							Integer.parseInt(xy[1].trim()) - POINTER_TIP_Y, paint);
				}
			}
		}

		mapView.setImageBitmap(marked);
	}
}
