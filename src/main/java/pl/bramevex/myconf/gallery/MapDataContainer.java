/*
 * Holds the three views of one inflated indicator item (the thumbnail image, its card and an
 * overlay view), looked up once by id so the adapter can bind them without further lookups.
 */
package pl.bramevex.myconf.gallery;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import pl.bramevex.myconf.R;

public class MapDataContainer extends RecyclerView.ViewHolder {

    public ImageView map;
    View positionController;
    private CardView cardView;
    MapDataContainer(View itemView) {
        super(itemView);
        map = itemView.findViewById(R.id.imageIndicator);
        cardView = itemView.findViewById(R.id.indicatorCard);
        positionController = itemView.findViewById(R.id.activeImage);
    }

}
