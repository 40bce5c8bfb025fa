/*
 * An EditText that restricts input to digits and caps the length at the code length, with helpers
 * that read and check the code.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Field for the six-digit one-time code sent by SMS. It takes digits only, at most six, and is
 * valid once it holds exactly six.
 */
public class EditTextOtp extends AppCompatEditText {

    private static final int OTP_LENGTH = 6;

    public EditTextOtp(Context context) {
        super(context);
        init();
    }

    public EditTextOtp(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextOtp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Replaces any filters set from XML with the single length cap, so a seventh digit is
        // refused as it is typed or pasted.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(OTP_LENGTH)});
    }

    public void setOtp(String otp) {
        setText(otp);
    }

    public String getOtp() {
        // Trims whitespace so that text set through setOtp with spaces around it can still pass
        // isValid.
        return getText() == null ? "" : getText().toString().trim();
    }

    public boolean isValid() {
        // With OTP_LENGTH 6 the pattern is \d{6}: "123456" passes, while "12345" and "12a456"
        // fail.
        return getOtp().matches("\\d{" + OTP_LENGTH + "}");
    }
}
