/*
 * Pairs a radio button widget with the Card it selects.
 */
package com.braralin.www.begourmet.api;

import android.widget.RadioButton;

import com.braralin.www.begourmet.api.entities.Card;

public class RadioButtonCard
{
    public RadioButton radioButton;
    public Card card;
}
