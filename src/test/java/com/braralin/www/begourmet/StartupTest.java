package com.braralin.www.begourmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void aGuestLandsOnTheHomeScreenWithTheVenues() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        Activity home = AppRun.follow(splash);
        assertEquals(MainActivity.class, home.getClass());
        RecyclerView venues = home.findViewById(R.id.rv_organizations);
        AppRun.waitFor(() -> venues.getAdapter().getItemCount() == 2);
        ViewPager promotions = home.findViewById(R.id.view_pager);
        AppRun.waitFor(() -> promotions.getAdapter() != null && promotions.getAdapter().getCount() == 3);
    }
}
