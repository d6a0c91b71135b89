/*
 * Holds the views of one congress tile in a RecyclerView grid. Each view is looked up by id once,
 * when the holder is built, so binding code can reach it again without another search. Each view
 * has a getter and a setter. A setter only replaces the stored reference; it does not add anything
 * to, or remove anything from, the item's view tree. This class never changes what the views show;
 * callers do that through the getters.
 */
package pl.bramevex.myconf.congressmanager;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import pl.bramevex.myconf.R;

public class CongressesGridViewHolder extends RecyclerView.ViewHolder {

    private TextView dateLabel;
    private ImageView logo;
    private TextView name;
    private TextView place;
    /**
     * The switcher is kept apart from statusIcon and statusProgress. This class never changes
     * which child is shown.
     */
    private ViewSwitcher statusSwitcher;
    private ImageView statusIcon;
    private ProgressBar statusProgress;
    private ImageButton moreButton;

    /**
     * itemView must come from a layout that holds all eight ids below. If an id is missing,
     * findViewById returns null and that field stays null. If a view has a different type, its
     * cast throws ClassCastException when the holder is built.
     */
    public CongressesGridViewHolder(View itemView) {
        // super stores itemView for RecyclerView's recycling. The lookups that follow search only
        // inside this one item, not the whole screen.
        super(itemView);
        this.dateLabel = (TextView) itemView.findViewById(R.id.congress_date_label);
        this.logo = (ImageView) itemView.findViewById(R.id.congress_logo_image);
        this.name = (TextView) itemView.findViewById(R.id.congress_name_label);
        this.place = (TextView) itemView.findViewById(R.id.congress_place_label);
        this.statusSwitcher = (ViewSwitcher) itemView.findViewById(R.id.congress_status_switcher);
        this.statusIcon = (ImageView)itemView.findViewById(R.id.status_icon);
        this.statusProgress = (ProgressBar) itemView.findViewById(R.id.congress_status_progressBar);
        this.moreButton = (ImageButton) itemView.findViewById(R.id.congress_more_button);
    }

    public TextView getDateLabel() {
        return dateLabel;
    }

    public void setDateLabel(TextView dateLabel) {
        this.dateLabel = dateLabel;
    }

    public ImageView getLogo() {
        return logo;
    }

    public void setLogo(ImageView logo) {
        this.logo = logo;
    }

    public TextView getName() {
        return name;
    }

    public void setName(TextView name) {
        this.name = name;
    }

    public TextView getPlace() {
        return place;
    }

    public void setPlace(TextView place) {
        this.place = place;
    }

    public ViewSwitcher getStatusSwitcher() {
        return statusSwitcher;
    }

    public void setStatusSwitcher(ViewSwitcher statusSwitcher) {
        this.statusSwitcher = statusSwitcher;
    }


    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(ImageView statusIcon) {
        this.statusIcon = statusIcon;
    }

    public ProgressBar getStatusProgress() {
        return statusProgress;
    }

    public void setStatusProgress(ProgressBar statusProgress) {
        this.statusProgress = statusProgress;
    }

    public ImageButton getMoreButton() {
        return moreButton;
    }

    public void setMoreButton(ImageButton moreButton) {
        this.moreButton = moreButton;
    }
}
