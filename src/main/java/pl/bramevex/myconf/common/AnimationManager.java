package pl.bramevex.myconf.common;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * Class for managing animations
 *
 */

public class AnimationManager {

	/**
	 * Animation type for: translate & alpha + time delay for layout
	 */
    public static final int LIST_VIEW_EXPAND_ANIMATION = 1;
    /**
     * Animation type only for: alpha
     */
    public static final int ALPHA = 2;

    /**
     * When false, setAnimationOnObject does nothing; no code in this class changes it.
     */
    private static boolean useAnimation = true;

    /**
     * Set on given view a animation
     *
     * @param object        can be <code>ViewGroup</code> or <code>View</code>. For
     *                      <code>ViewGroup</code> keys <code>{
     *                      LIST_VIEW_EXPAND_ANIMATION, ALPHA}</code> are available, for
     *                      <code>View</code> only <code>ALPHA</code> is available
     * @param animationType animation keys
     * @param duration      animation duration time in milliseconds
     */

    public static void setAnimationOnObject(Object object, int animationType, int duration) {

        if (useAnimation) {
            AnimationSet set = null;
            switch (animationType) {
                case LIST_VIEW_EXPAND_ANIMATION:
                    set = getListViewExpandAnimation(duration);
                    break;
                
                case ALPHA:
                    set = getAlphaAnimation(duration);
                    break;

                // Unknown types return without touching the view.
                default:
                    return;
            }
    
            // ViewGroup is tested first because it is also a View; objects of any other type are
            // ignored.
            if (object instanceof ViewGroup) {
                // The 0.5 delay is half the animation's duration per child, e.g. ALPHA with 400 ms
                // starts children 200 ms apart.
                LayoutAnimationController controller =
                        new LayoutAnimationController(set, 0.5f);
                ((ViewGroup) object).setLayoutAnimation(controller);
            } else if (object instanceof View) {
                ((View) object).setAnimation(set);
            }
        }

    }

    /**
     * Get expanding animation set for ListView-like components. Set is combined
     * of transactions: <code>ALPHA, TRANSLATE</code>
     *
     * @param duration animation duration in milliseconds
     * @return animation set
     */
    private static AnimationSet getListViewExpandAnimation(int duration) {

        // true makes the child animations share one interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        // The fade-in is fixed at 50 ms; only the slide uses the given duration.
        animation.setDuration(50);
        set.addAnimation(animation);

        // Y goes from -1.0 to 0.0 of the view's own height, so it slides down from one full height
        // above its place.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(duration);
        set.addAnimation(animation);

        return set;
    }

    /**
     * Get animation for one particular component. Animation is combined of
     * only <code>ALPHA</code> transaction
     *
     * @param duration animation duration in milliseconds
     * @return animation set
     */
    private static AnimationSet getAlphaAnimation(int duration) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        set.addAnimation(animation);

        return set;
    }

}
