/*
 * Checked text view that draws its check mark at the start side instead of the end.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import java.lang.reflect.Field;

public class LeftSideCheckedTextView extends AppCompatCheckedTextView {


    public LeftSideCheckedTextView(Context context) {
        this(context, null);
    }

    public LeftSideCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftSideCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            // Two superclass hops from this class reach CheckedTextView, whose private
            // mCheckMarkGravity is set by reflection; if the field is missing or inaccessible, the
            // exception is logged and the default gravity stays.
            Field mCheckMarkGravity = getClass().getSuperclass().getSuperclass().getDeclaredField("mCheckMarkGravity");
            mCheckMarkGravity.setAccessible(true);
            mCheckMarkGravity.set(this, Gravity.START);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

}
