package com.obvovia.rss.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import com.news.mma.R;

import stubs.server.FeedSearchServer;
import stubs.server.ServerParametersServer;

/**
 * The start (README): launches the app as Android would, from its manifest's application and
 * launcher activity, with the stand-in servers of stubs/ behind the settings that name them. Then
 * writes target/start-screen.png and prints the texts on the screen. Run by
 * {@code mvn -q test -Dtest=AppStart}; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        FeedSearchServer search = new FeedSearchServer(FeedSearchServer.sampleCatalogue());
        // Both servers start with 0, and their URLs are read back from them below rather than
        // fixed here.
        search.start(0);
        ServerParametersServer params = new ServerParametersServer(
                Collections.singletonMap(ServerParametersServer.ANY_PACKAGE, 3));
        params.start(0);
        // Set before the activity is built, ahead of any request the app makes.
        System.setProperty("rss.feedsearch.url", search.searchUrlPrefix());
        System.setProperty("rss.feedload.url", search.loadUrlPrefix());
        System.setProperty("rss.serverparams.url", params.url());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            // Gives started services and queued work up to 20 s to finish before the screen is
            // read.
            AppHost.settle(20000);

            View root = activity.getWindow().getDecorView();
            // The decor view must already be laid out; a width or height of 0 makes createBitmap
            // throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Title: " + activity.getTitle());
            System.out.println("List:");
            printTexts(activity.findViewById(R.id.container));
            System.out.println("Feed drawer:");
            printTexts(activity.findViewById(R.id.drawer_left_container));
            System.out.println("Website drawer:");
            printTexts(activity.findViewById(R.id.drawer_right_container));
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            search.stop();
            params.stop();
        }
    }

    /** Prints the texts of a view's tree; a closed drawer hides only its own root. */
    private static void printTexts(View view) {
        // Empty texts are skipped so the output lists only visible words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
