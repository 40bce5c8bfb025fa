/*
 * Shows a screen for choosing an article category from a list handed over by the calling screen.
 * onCreate reads that list from the launching intent, looks up the list view, creates a selection
 * listener with no behaviour and tunes the list's recycled-view pool, and goBack closes the
 * screen.
 */
package com.braralin.www.begourmet.ui.products;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleCategorySelectorHorizontalAdapter;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;

import java.util.ArrayList;
import java.util.List;

public class ArticleCategorySelector extends BaseActivity {

    private RecyclerView rvList;
    private ArticleCategorySelectorHorizontalAdapter mAdapter;
    private List<ArticleCategory> listItems = new ArrayList<>();
    private BaseInterface<ArticleCategory> listener;
    private Session session;
    private Resources res;
    private Context cxt = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_category_selector);
        res = getResources();
        session = new Session(this);

        // The list arrives wrapped in an ObjectWrapperForBinder under the "articleCategories" key;
        // when extras are missing or the binder is of another type, listItems stays the empty list
        // made at the field.
        if (getIntent().getExtras() != null) {
            IBinder binderObject = getIntent().getExtras().getBinder("articleCategories");
            if (binderObject instanceof ObjectWrapperForBinder) {
                listItems = (List<ArticleCategory>) ((ObjectWrapperForBinder) binderObject).getData();
            }
        }

        rvList = findViewById(R.id.rvList);

        listener = new BaseInterface<ArticleCategory>() {
            @Override
            public void onSelect(ArticleCategory object) {

            }

            @Override
            public void updateData() {

            }
        };

        // The pool for view type 0 may first hold as many views as there are categories, and the
        // posted runnable lowers that cap to 1 once the current main-thread work has finished.
        rvList.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());
        new Handler().post(() -> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));
    }

    /**
     * Used as a view click handler; it closes this screen.
     */
    public void goBack(View view) {
        finish();
    }
}
