package com.braralin.www.begourmet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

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
    public void aGuestLandsOnTheHomeScreen() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        Activity next = AppRun.follow(splash);
        assertEquals(MainActivity.class, next.getClass());
    }
}
