// Stand-in for the drawer-behavior library's AdvanceDrawerLayout (com.infideap:drawer-behavior),
// which is not served: a DrawerLayout that keeps the per-gravity scale, radius and elevation it is
// given; the scaled, rounded content drawing is left out.
package com.infideap.drawerbehavior;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class AdvanceDrawerLayout extends DrawerLayout {

    private final Map<Integer, Float> viewScales = new HashMap<>();
    private final Map<Integer, Float> radii = new HashMap<>();
    private final Map<Integer, Float> viewElevations = new HashMap<>();

    public AdvanceDrawerLayout(Context context) {
        super(context);
    }

    public AdvanceDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvanceDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewScale(int gravity, float percentage) {
        viewScales.put(gravity, percentage);
    }

    public void setRadius(int gravity, float radius) {
        radii.put(gravity, radius);
    }

    public void setViewElevation(int gravity, float elevation) {
        viewElevations.put(gravity, elevation);
    }
}
