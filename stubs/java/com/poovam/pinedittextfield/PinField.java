// Stand-in for the pin-edittext-field library's PinField (com.poovam:pin-edittext-field), which is
// not served: an EditText that tells its listener when the typed pin reaches the field count.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PinField extends EditText {

    /**
     * Called once the typed text has as many characters as the field has digits. Returning true
     * closes the soft keyboard.
     */
    public interface OnTextCompleteListener {
        boolean onTextComplete(String enteredText);
    }

    private static final int DEFAULT_NO_OF_FIELDS = 4;

    private int numberOfFields = DEFAULT_NO_OF_FIELDS;
    private OnTextCompleteListener onTextCompleteListener;

    public PinField(Context context) {
        super(context);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(numberOfFields)});
    }

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(numberOfFields)});
    }

    public void setOnTextCompleteListener(OnTextCompleteListener listener) {
        this.onTextCompleteListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The EditText constructor sets its text before this class's fields are assigned, so the
        // listener is still null then.
        if (onTextCompleteListener == null || text == null || lengthAfter == 0) {
            return;
        }
        if (text.length() == numberOfFields) {
            if (onTextCompleteListener.onTextComplete(text.toString())) {
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }
    }
}
