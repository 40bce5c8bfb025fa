/*
 * Stand-in for the unpublished com.github.sujithkanna:smileyrating library: a row of five faces,
 * from 0 (worst) to 4 (best), of which one is selected by a tap; the rating is that index plus one,
 * or 0 while none is selected. As an indicator it only shows the selection.
 */
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmileRating extends LinearLayout {

    private static final String[] FACES = {"\uD83D\uDE16", "\uD83D\uDE1F", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE04"};

    private int selectedSmile = -1;
    private boolean indicator;

    public SmileRating(Context context) {
        this(context, null);
    }

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < FACES.length; i++) {
            TextView face = new TextView(context);
            face.setText(FACES[i]);
            face.setTextSize(28);
            face.setGravity(Gravity.CENTER);
            int smile = i;
            face.setOnClickListener(v -> {
                if (!indicator) {
                    setSelectedSmile(smile);
                }
            });
            addView(face, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showSelection();
    }

    /**
     * This changes the highlighted face without notifying anyone; the library also offers
     * smiley-selection and rating listeners, which this view lacks.
     */
    public void setSelectedSmile(int smile) {
        selectedSmile = smile;
        showSelection();
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    public int getRating() {
        return selectedSmile + 1;
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == selectedSmile ? 1f : 0.35f);
            getChildAt(i).setBackgroundColor(i == selectedSmile ? Color.rgb(255, 224, 130) : Color.TRANSPARENT);
        }
    }
}
