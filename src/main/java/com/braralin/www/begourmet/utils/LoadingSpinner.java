/*
 * AlertDialog subclass used as a factory for a dialog that shows the progress_bar layout.
 */
package com.braralin.www.begourmet.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braralin.www.begourmet.R;

public class LoadingSpinner extends AlertDialog {
    private Context cxt;

    public LoadingSpinner(Context context) {
        super(context);
        this.cxt = context;
    }

    /**
     * Returns a new AlertDialog rather than configuring this one, so the returned dialog is the
     * one to show and dismiss. Because attachToRoot is false, root only supplies layout parameters
     * to the inflated view.
     */
    public AlertDialog Build()
    {
        ViewGroup root = (ViewGroup) LoadingSpinner.this.findViewById(android.R.id.content);
        View convertView = LayoutInflater.from(cxt).inflate(R.layout.progress_bar, root, false);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(cxt);
        mBuilder.setView(convertView);
        return mBuilder.create();
    }
}
