/*
 * Walks the app's screen flow from a cold start. start() boots Device and launches
 * SplashScreenActivity. It then keeps launching whatever activity the previous screen started,
 * numbering each screen from 1, until a screen starts none. For each screen, show() prints a title
 * line and the visible texts found by printTexts(), then draws the window's decor view into a PNG
 * named after the number and class. HowToStartActivity is the one screen that waits for input, so
 * start() taps its start button to move on.
 */
package com.dormero.horotalk.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.HowToStartActivity;
import com.dormero.horotalk.activity.SplashScreenActivity;
import com.dormero.horotalk.standin.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example (not a test): starts the backend stand-in, launches SplashScreenActivity as the
 * launcher does on a fresh install, follows each activity the app starts, prints what each screen
 * shows and saves a picture of it under target/start/. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Device.boot();
        Intent next = new Intent(Device.app(), SplashScreenActivity.class);
        // The loop ends as soon as a screen starts no activity; the counter only numbers the
        // printed lines and picture names.
        for (int screen = 1; next != null; screen++) {
            Activity activity = Device.launch(next);
            Device.run(1500);
            show(screen, activity);
            next = Device.nextStartedActivity();
            // Without this tap the loop would stop at the how-to screen, because its button
            // handler is the only place it starts SplashScreenActivity again.
            if (next == null && activity instanceof HowToStartActivity) {
                System.out.println("   (the user taps the start button)");
                activity.findViewById(R.id.howToStartBtn).performClick();
                next = Device.nextStartedActivity();
            }
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + screen + ". " + name + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A decor view that was never laid out has width 0, and Bitmap.createBitmap rejects a zero
        // size, so such a screen gets its texts printed but no picture.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For screen 3 of class LoginActivity this is target/start/3-LoginActivity.png; the folder
        // is made first because FileOutputStream does not create it.
        File file = new File("target/start/" + screen + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside a hidden
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are printed as
        // well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
