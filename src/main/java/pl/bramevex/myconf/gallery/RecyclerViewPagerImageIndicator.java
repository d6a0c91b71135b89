/*
 * Adapts a list of venue map models into RecyclerView items, each showing a 70x70 thumbnail that
 * Picasso loads from a file path resolved through MemoryAccess. Each model's selected flag picks
 * the overlay colour: transparent when selected, transparent_black_20 otherwise. A click on a
 * thumbnail sets its model's flag, rebinds every item so the overlays repaint, and only then
 * reports the position to the listener. The constructor stores the caller's list itself, so
 * changes the caller makes to it show up here once the adapter is notified.
 */
package pl.bramevex.myconf.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class RecyclerViewPagerImageIndicator extends RecyclerView.Adapter<MapDataContainer> {

    private final ImageIndicatorListener imageListener;
    ArrayList<VenueMapsModel> pictureList;
    Context context;

    public RecyclerViewPagerImageIndicator(ArrayList<VenueMapsModel> marksList, Context context, ImageIndicatorListener imageListener) {
        this.pictureList = marksList;
        this.context = context;
        this.imageListener = imageListener;
    }

    @Override
    public MapDataContainer onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.floorplans_mapdatacontainer_view, parent, false);

        return new MapDataContainer(view);
    }

    @Override
    public void onBindViewHolder(MapDataContainer holder, final int position) {
        final VenueMapsModel map = pictureList.get(position);
        String imageRelativePath = map.getImageLocation();
        String imagePath = MemoryAccess.getImagePath(imageRelativePath, context);
        holder.positionController.setBackgroundColor(
                map.getSelected() ?
                    context.getResources().getColor(R.color.transparent) :
                        context.getResources().getColor(R.color.transparent_black_20));
        // centerInside scales the image to fit wholly inside the 70x70 box without cropping;
        // Picasso needs the resize call before it.
        Picasso.get().load(new File(imagePath))
                .resize(70, 70)
                .centerInside()
                .into(holder.map);

        holder.map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.setSelected(true);
                // Rebinding is what makes the new flag visible, because the overlay colour is only
                // set inside onBindViewHolder.
                RecyclerViewPagerImageIndicator.this.notifyDataSetChanged();
                // position is the value captured when this item was last bound.
                RecyclerViewPagerImageIndicator.this.imageListener.onImageIndicatorClicked(position);

            }
        });

    }


    /**
     * Decodes the file at the given path into a Drawable. If decoding returns null or throws, the
     * exception is only printed and the bundled unknown drawable is returned instead.
     */
    public Drawable getImage(String picture) {
        Drawable D;
        try {
            D = Drawable.createFromPath(picture);
            if (D != null) {
                return D;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getResources().getDrawable(R.drawable.unknown);
    }


    @Override
    public int getItemCount() {
        return pictureList.size();
    }
}
