/*
 * Pairs a radio button widget with the Wallet it selects.
 */
package com.braralin.www.begourmet.api;

import android.widget.RadioButton;

import com.braralin.www.begourmet.api.entities.Wallet;

public class RadioButtonWallet
{
    public RadioButton radioButton;
    public Wallet wallet;
}
