/*
 * Follows the chain of started activities until none is pending, then renders the last one's
 * window into a 1080 by 1920 bitmap. The bitmap is saved as a PNG, and every shown text is
 * printed, with a hint in brackets when the field is empty.
 */
package fr.solnedex.androidlokara;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric: the manifest's launcher activity inside the
 * real application, then each activity it starts in turn. Saves a screenshot of the screen that
 * shows last in target/start.png and prints its texts. Not a test: run it with
 * {@code mvn -q test -Dtest=StartApp} (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Null only if the package has no launch intent; the later getWindow call needs at least
        // one started activity.
        Activity activity = null;
        // Each setup runs the activity's lifecycle, and any activity it starts is queued on the
        // application shadow, so the loop goes on through screens that forward to others and stops
        // once nothing new was started.
        while (intent != null) {
            // The class comes from the intent's component, so each followed intent must name an
            // explicit activity class.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started " + type.getName());
            intent = shadowOf(application).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        // Measure and layout must come before draw, otherwise the views have no size to draw into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory, which for a Maven
        // run is the module folder.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen texts:");
        printTexts(screen);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty text prints its hint in brackets so blank input fields still appear; a null
            // hint prints as [null] through string concatenation.
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        // Hidden groups are still walked, but their text views fail isShown, because it checks
        // ancestors too, so nothing of them is printed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
