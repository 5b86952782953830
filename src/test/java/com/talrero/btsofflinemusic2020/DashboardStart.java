/*
 * Runs the app's start screen for a person to look at rather than to assert anything. It takes
 * DashboardActivity through its full lifecycle, idles the main looper, and then prints every
 * visible non-empty text in the view tree. Last, it draws the decor view into an ARGB_8888 bitmap
 * and writes that as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.talrero.btsofflinemusic2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (not part of the test suite):
 * mvn -B -q test -Dtest=DashboardStart -Dsurefire.failIfNoSpecifiedTests=false
 * launches DashboardActivity as Android would, prints the texts on its screen and writes a
 * screenshot to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardStart
{
    @Test
    public void start() throws Exception
    {
        Activity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Lets the posted binding and layout work run first, so the texts and the drawing show the
        // filled list.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);

        // createBitmap throws on a zero width or height, so this needs the decor view to be laid
        // out already.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which is the project directory
        // when Maven runs the test.
        File png = new File("target/dashboard.png");
        try (OutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in pre-order. A view that is not VISIBLE (INVISIBLE or GONE) ends
     * the walk for its whole subtree, so hidden children are never printed.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
