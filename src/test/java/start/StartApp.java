/*
 * Builds and resumes MainActivity with native graphics, then alternates between running the main
 * looper and polling. It keeps going until the start's sync count drops to zero and the feed item
 * list shows more than one row. It then gives image loading two seconds of looper time. Finally it
 * prints every visible, non-empty text in the window, depth first, and draws the decor view into a
 * PNG.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import testing.TestSupport;

/**
 * The README's start of the app (not a test: the build leaves it out of `mvn test`): the real
 * ApplicationContext and MainActivity, resumed, the looper run until the first module's list has
 * loaded after the start's sync (the stand-in server must be running); then the texts on screen
 * are printed and the window is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the window exists before
        // any waiting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // The start's sync ends, then its broadcast reloads the list.
        TestSupport.waitFor("the start's sync", () -> app.getSyncCount() == 0);
        TestSupport.waitFor("the first module's list", () -> {
            RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
            // The view may not be inflated yet, or may be hidden, while the list loads. One row is
            // not enough to show that items have arrived.
            return list != null && list.isShown() && list.getAdapter().getItemCount() > 1;
        });
        // The thumbnails load on Fresco's threads, then fade in on the looper's clock.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because Bitmap.createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/screen.png");
    }

    /**
     * Walks the view tree depth first in child order. isShown is false when the view or any
     * ancestor is not visible, so a hidden subtree is skipped whole. Any TextView subclass, such
     * as a button, is printed too.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
