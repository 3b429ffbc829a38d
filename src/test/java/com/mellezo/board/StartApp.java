/*
 * Runs MainActivity under Robolectric and reports rather than asserts. It installs a Play services
 * package, sets the activity up, draws the decor view into a bitmap of its laid-out size and saves
 * it. It then prints every shown text, and finally the Intent started for a result, or null if
 * there was none.
 */
package com.mellezo.board;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would: `mvn test -Dtest=StartApp`. The host's part is only a new
 * device with Play services; the screen is saved as target/start.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The GoogleApiAvailability stub answers SUCCESS only when this package is installed;
        // without it MainActivity is told SERVICE_MISSING.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // setup() must have laid the view out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder is missing,
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
        System.out.println("Started: " + shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Walks depth-first. isShown is false when the view or any ancestor is not visible, so texts
     * under hidden groups are skipped even though the walk still enters those groups.
     */
    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("Screen text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
