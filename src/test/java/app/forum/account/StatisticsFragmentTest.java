/*
 * Checks the forum statistics screen for module 5. One test loads the statistics from the local
 * test server and checks the action bar icon's colour, the six labelled rows, the number
 * formatting and the toast a row shows when tapped. The other points the module at a closed port
 * and checks that the error is shown instead of the card.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

import it.gmariotti.cardslib.library.view.CardViewNative;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
    @ClassRule
    public static final TestSupport.Server SERVER = new TestSupport.Server();

    private static ForumStatisticsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class);
        intent.putExtra("ARG_MODULE_ID", 5L);
        return Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
    }

    /**
     * Native graphics mode is needed so that drawing the icon into a bitmap yields real pixels to
     * compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheSixCountsGroupedAndATapToastsOne() {
        ForumStatisticsActivity activity = open();
        // The light theme's action bar is white, so the refresh icon is drawn grey.
        Drawable icon = ((ActionMenuItemView) activity.findViewById(R.id.menu_refresh)).getItemData().getIcon();
        // The icon is drawn at its own intrinsic size, and only the centre pixel is read, so the
        // test relies on the icon covering its middle.
        Bitmap drawn = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        icon.draw(new Canvas(drawn));
        assertEquals(activity.getColor(R.color.grey600), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));

        CardViewNative card = activity.findViewById(R.id.card_statistics_stats);
        // The card stays hidden until the statistics arrive, so visibility marks the end of the
        // load.
        waitFor("the statistics", () -> card.getVisibility() == View.VISIBLE);

        // The card's second child holds the rows, one per statistic, in a fixed order.
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        String[] labels = {"Threads", "Posts", "Members", "Active members", "Online", "Guests online"};
        assertEquals(labels.length, rows.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        TextView members = rows.getChildAt(2).findViewById(R.id.row_value);
        // The member count is shown with a grouping separator: 12345 appears as "12,345".
        assertEquals("12,345", members.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        rows.getChildAt(2).performClick();
        // Tapping a row shows its value again as a toast.
        assertEquals("12,345", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableForumShowsItsErrorAndTheEmptyView() throws IOException {
        int closedPort;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so any connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The URL is changed before the activity opens, so the first request already goes to the
        // closed port.
        app.forumManager.getForumModule(5L).url = "http://127.0.0.1:" + closedPort + "/forum/xmlrpc";

        ForumStatisticsActivity activity = open();
        View empty = activity.findViewById(R.id.empty);
        waitFor("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        // The toast carries the connection error's message; it is also passed as the assertion
        // message, so a failure shows what the toast actually said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }
}
