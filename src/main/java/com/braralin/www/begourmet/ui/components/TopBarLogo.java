/*
 * Inflates top_bar_logo into itself when created from XML, with no behavior of its own.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.braralin.www.begourmet.R;

public class TopBarLogo extends RelativeLayout {

    private Context context;

    public TopBarLogo(Context context) {
        super(context);
    }

    /**
     * Only this XML constructor inflates the layout.
     */
    public TopBarLogo(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(context, R.layout.top_bar_logo, this);
        initComponents();
    }

    private void initComponents() {

    }
}
