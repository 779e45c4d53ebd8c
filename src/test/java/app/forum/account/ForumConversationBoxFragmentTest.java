/*
 * Drives the forum's private-conversation list end to end against a local test server, through the
 * activity that hosts the fragment. openAs signs a user in for forum module 5, starts the
 * activity, and hands back the fragment once its first page is in. The paging tests then read the
 * fragment's fields (adapter, listView, footerView, isLoading, hasMore, pageIndex) directly.
 * scrollToEnd and tap move the real list, so paging and clicks take the same route they do on a
 * device. The last test follows a new conversation from the compose screen, through the result it
 * returns, to the reloaded list and the opened thread.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxFragmentTest {
    /**
     * One server serves every test in the class, so each test sees whatever conversations the
     * tests before it created, such as the one refreshLoadsTheFirstPageAgain adds.
     */
    @ClassRule
    public static final TestSupport.Server SERVER = new TestSupport.Server();

    /**
     * Set by openAs, and used by the tests to read the intents the activity starts and to click
     * its menu items.
     */
    private ForumConversationActivity activity;

    /**
     * Signs in and loads the user before the activity starts, so the fragment's first request is
     * made as that user. It returns only once the adapter exists, which means the first page has
     * arrived.
     */
    private ForumConversationBoxFragment openAs(String name, String password) {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.forumManager.signIn(5L, name, password);
        app.forumManager.loadUser(5L);
        Intent intent = new Intent(app, ForumConversationActivity.class);
        intent.putExtra("ARG_MODULE_ID", 5L);
        activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        ForumConversationBoxFragment fragment = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("ConversationBox");
        waitFor("the first page", () -> fragment.adapter != null);
        return fragment;
    }

    // The list pages on from its scroll listener, which its next layout pass calls. The last
    // conversation goes to the top, with the loading row under it.
    private static void scrollToEnd(ForumConversationBoxFragment fragment) {
        // The target is the last data row: with 20 conversations, a header and the loading footer,
        // the count is 22, and 22 - 1 - 1 = 20 is the twentieth conversation.
        fragment.listView.setSelection(fragment.listView.getCount() - 1 - fragment.listView.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The assertion guards against touching empty space, because the touch goes to the row's
     * on-screen middle and would hit another row if this one were off screen.
     */
    private static void tap(View list, View row) {
        assertTrue(row.isShown());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and one point, so the list reads them as a tap on
            // whatever child sits under the row's vertical centre.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() / 2f, (row.getTop() + row.getBottom()) / 2f, 0));
        }
        // Advancing the clock a full second lets the click that the list posts after the touch run
        // before the caller checks for a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesTwentyAtATimeWithTheAuthorsNamesDecoded() {
        ForumConversationBoxFragment fragment = openAs("asha", "curry-leaf");
        // The first page holds exactly 20 conversations; the header and footer are not counted by
        // the adapter.
        assertEquals(20, fragment.adapter.getCount());
        // A tap on the loading row at the end opens nothing (no page is asked for meanwhile).
        fragment.isLoading = true;
        scrollToEnd(fragment);
        tap(fragment.listView, fragment.footerView);
        assertNull(shadowOf(activity).getNextStartedActivity());
        fragment.isLoading = false;
        // Adapter position 1 has no header offset, so this is the second conversation.
        View row = fragment.adapter.getView(1, null, fragment.listView);
        assertEquals("Fish curry with kudampuli 44", text(row, R.id.conversationtitle));
        assertEquals("Meera Nair", text(row, R.id.conversationauthor));

        // The list's first position is its header, so position 2 is the second conversation.
        fragment.listView.performItemClick(row, 2, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumMessageActivity.class.getName(), opened.getComponent().getClassName());
        // The conversation id travels as a string extra, which the message screen needs in order
        // to load its thread.
        assertEquals("c44", opened.getStringExtra("ARG_CONVERSATION_ID"));

        // Each time the end of the list shows, the next page is asked for: 20, 20, then the last 5.
        waitFor("the last page", () -> {
            // The scroll is repeated on every poll because each page that arrives moves the end of
            // the list further down.
            scrollToEnd(fragment);
            return !fragment.hasMore;
        });
        // 20 + 20 + 5 = 45 conversations over three pages, and pageIndex counts from zero, so the
        // last page is 2.
        assertEquals(45, fragment.adapter.getCount());
        assertEquals(2, fragment.pageIndex);
        // The footer is removed once hasMore is false, so no further loading row can trigger a
        // request.
        assertEquals(0, fragment.listView.getFooterViewsCount());

        // After a refresh, paging starts again from the first page.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("the reload", () -> fragment.adapter.getCount() == 20);
        // The refresh puts the footer back, because hasMore is true again for the first page.
        assertEquals(1, fragment.listView.getFooterViewsCount());
        waitFor("the later pages", () -> {
            scrollToEnd(fragment);
            return !fragment.hasMore;
        });
        assertEquals(45, fragment.adapter.getCount());
    }

    @Test
    public void refreshLoadsTheFirstPageAgain() {
        ForumConversationBoxFragment fragment = openAs("meera", "tamarind");
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The conversation is created on the server after the list has loaded, so only a refresh
        // can bring it into view.
        app.forumManager.newConversation(5L, "ravi", "Puttu steamer", "Which one do you use?");

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("the reload", () -> fragment.adapter.getCount() > 0);
        // A refresh still pages 20 at a time; the new conversation comes first and pushes the rest
        // down.
        assertEquals(20, fragment.adapter.getCount());
        assertEquals("Puttu steamer", fragment.adapter.getItem(0).title);
    }

    @Test
    public void aNewConversationReloadsTheListAndOpensToItsMessage() {
        ForumConversationBoxFragment fragment = openAs("ravi", "cardamom");
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The menu item starts the compose screen for a result with request code 8, and
        // receiveResult below replays that same intent.
        assertEquals(8, started.requestCode);

        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        ((EditText) compose.findViewById(R.id.conversation_to)).setText("meera");
        ((EditText) compose.findViewById(R.id.conversation_title)).setText("Kappa biryani");
        ((EditText) compose.findViewById(R.id.conversation_message)).setText("Tapioca or rice first?");
        compose.findViewById(R.id.conversation_send).performClick();
        waitFor("the post", compose::isFinishing);
        // Result code 1 is what the compose screen returns once its post succeeds; the activity
        // reacts to that code by reloading.
        assertEquals(1, shadowOf(compose).getResultCode());

        shadowOf(activity).receiveResult(started.intent, 1, null);
        // Both conditions are needed, because the list may refill with old rows before the new
        // conversation appears first.
        waitFor("the reload", () -> fragment.adapter.getCount() > 0
                && "Kappa biryani".equals(fragment.adapter.getItem(0).title));

        // Position 1 is the first conversation, since the header takes position 0; no row view is
        // needed for the click to start the message screen.
        fragment.listView.performItemClick(null, 1, 0);
        ForumMessageActivity messages = Robolectric.buildActivity(ForumMessageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The progress view hides once the thread's messages have loaded.
        waitFor("its messages", () -> messages.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Kappa biryani", messages.getTitle());
        assertEquals(Arrays.asList("Tapioca or rice first?"), ForumAccountFragmentTest.column(messages, R.id.shortcontent));
        assertEquals(Arrays.asList("Ravi Kumar"), ForumAccountFragmentTest.column(messages, R.id.conversationauthor));

        // Signed out, a new conversation starts at sign-in.
        ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager.logout(5L);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // When no user is signed in, the same menu item starts the sign-in screen instead of the
        // compose screen.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
