/*
 * Runs the app once from its launch activity. Native graphics mode is on so that the final screen
 * can be drawn into a real bitmap. An AppRun supplies the server and the sign-in, and the splash
 * is followed to the screen it opens. That screen's visible texts are then printed and its window
 * saved as a PNG. The finally block stops the run even when a step throws.
 */
package com.braralin.www.begourmet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server, then SplashScreenActivity as a user
 * starts the app, signed in as the stored user named by -Dstart.user (none: a guest), follows the
 * screen it opens, prints that screen with its visible texts and writes it to target/start-screen.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        try {
            SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
            String user = System.getProperty("start.user", "");
            if (!user.isEmpty()) {
                run.signIn(splash, user);
                // The sign-in happens after the splash was created. Calling onResume again lets
                // the splash repeat its resume work with the account now in the session.
                splash.onResume();
            }
            Activity screen = AppRun.follow(splash);
            // The first wait uses a condition that is already true, then comes a one-second sleep,
            // then a second wait. Together they give background requests time to answer, and their
            // posted results time to run, before the screen is read.
            AppRun.waitFor(() -> true);
            Thread.sleep(1000);
            AppRun.waitFor(() -> true);

            System.out.println("Signed in as: " + (user.isEmpty() ? "a guest" : user));
            System.out.println("Screen: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);

            // The bitmap takes the decor view's laid-out size, so the whole window fits. A view
            // that was never laid out would have zero width, and createBitmap would fail.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        } finally {
            run.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown())
            return;
        // TextViews with empty text print nothing. Buttons are printed too, since they are
        // TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
