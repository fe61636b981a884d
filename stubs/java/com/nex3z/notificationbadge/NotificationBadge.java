// Stand-in for the notification-badge library's NotificationBadge (com.nex3z:notification-badge),
// which is not served: a small round label showing a count, hidden while the count is 0.
package com.nex3z.notificationbadge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NotificationBadge extends FrameLayout {

    private final TextView badgeText;

    public NotificationBadge(Context context) {
        this(context, null);
    }

    public NotificationBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        badgeText = new TextView(context);
        badgeText.setBackground(background);
        badgeText.setTextColor(Color.WHITE);
        badgeText.setGravity(Gravity.CENTER);
        addView(badgeText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setNumber(0);
    }

    /** Shows the number; 0 hides the badge's label (the view itself keeps its visibility). */
    public void setNumber(int number) {
        badgeText.setText(String.valueOf(number));
        badgeText.setVisibility(number == 0 ? INVISIBLE : VISIBLE);
    }
}
