// Stand-in for the pin-edittext-field library's CirclePinField (com.poovam:pin-edittext-field),
// which is not served: a PinField; the circle drawing is left out.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.util.AttributeSet;

public class CirclePinField extends PinField {

    public CirclePinField(Context context) {
        super(context);
    }

    public CirclePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
