/*
 * Pairs a radio button widget with the Options entry it selects.
 */
package com.braralin.www.begourmet.api;

import android.widget.RadioButton;

public class RadioButtonOptions
{
    public RadioButton radioButton;
    public Options options;
}
