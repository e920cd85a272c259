package com.galsavel.myflight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galsavel.myflight.Views.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here (see README): Splash, then Main on its first screen or on
 * the drawer screen named by -Dscreen (home, live, recorded, diary, storage, remote, info, settings); runs it
 * for -Dseconds, prints what the screen shows and saves a PNG screenshot. Not one of the tests: it runs only
 * when asked with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity main = AppHarness.start();
        // Lets Main settle on its first screen before any switch.
        AppHarness.run(2000);
        // Empty stays on the first screen Main shows.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The name is turned into nav_<screen> and looked up by reflection; an unknown name
            // throws NoSuchFieldException and the launch fails.
            int id = R.id.class.getField("nav_" + screen).getInt(null);
            NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(id));
        }
        // Defaults to 8 seconds; a value that is not a number throws NumberFormatException.
        AppHarness.run(1000L * Integer.parseInt(System.getProperty("seconds", "8")));

        View root = main.getWindow().getDecorView();
        System.out.println("== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        printTexts(root);

        // The decor view must be laid out by now: a width or height of 0 makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // A relative path resolves against the working directory. The folder must already exist,
        // because FileOutputStream does not create it.
        File png = new File(System.getProperty("shot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
