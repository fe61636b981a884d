/*
 * Maps a transition name to a pair of enter and exit animation resources and applies them to the
 * activity behind the given context; a name not listed in the switch leaves the pending transition
 * unchanged.
 */
package app.transition;

import android.app.Activity;
import android.content.Context;

import com.transition.library.R;

public class TransitionHelper {

    public static String transitionNames[] = {
            "",
            ""
    };

    /**
     * Override transition of activity
     *
     * @param mContext  Context
     * @param transName String
     */
    public static void overrideTransition(Context mContext, String transName) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) mContext;
        // Switching on a String calls hashCode on it, so a null transName throws
        // NullPointerException; matching is exact and case-sensitive.
        switch (transName) {
            case "left-to-right":
                // overridePendingTransition only affects the transition just started or finished,
                // so this helper must be called right after startActivity or finish.
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case "right-to-left":
                activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                break;
            case "bottom-to-up":
                activity.overridePendingTransition(R.anim.bottom_to_up, R.anim.up_to_bottom);
                break;
            case "up-to-bottom":
                activity.overridePendingTransition(R.anim.up_to_bottom2, R.anim.bottom_to_up2);
                break;
            case "fadein-to-fadeout":
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case "rotateout-to-rotatein":
                activity.overridePendingTransition(R.anim.rotatein_out, R.anim.rotateout_in);
                break;
            default:
                break;
        }
    }
}
