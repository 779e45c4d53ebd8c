/*
 * Checks module 5's forum account screen: what its account and forum cards show when signed out
 * and signed in, the sign-in and sign-up forms, signing out, and the people, profile, messages and
 * search screens the cards start. A class rule keeps the server running for every test. Tests can
 * prepare forum state first through app.forumManager and app.preferences, and then open the forum.
 * Robolectric only records the screens the cards start, so opened builds the next started intent
 * into an activity itself and waits until its progress view is gone. loadedAccount polls until the
 * host's child account fragment has finished its load task, and passing the previous instance
 * makes it wait for the new one created after a result.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.data.forum.ForumModule;
import it.gmariotti.cardslib.library.view.CardViewNative;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    @ClassRule
    public static final TestSupport.Server SERVER = new TestSupport.Server();

    /**
     * This is the application the activity runs in, so preferences and forumManager changes made
     * here are what the screens read.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private ForumAccountFragment openForum() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Forum", 5L, "module-forum", false, false);
        // Passing null accepts the first account fragment that finishes loading.
        return loadedAccount(null);
    }

    // The account screen the content frame's forum host shows, once it has loaded (and is not the
    // one given).
    private ForumAccountFragment loadedAccount(ForumAccountFragment previous) {
        ForumAccountFragment[] account = new ForumAccountFragment[1];
        waitFor("the account screen", () -> {
            Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            // During a module switch the host can be missing or not yet added. The account screen
            // is found in the host's child fragment manager, under the tag "ForumBrowseFragment".
            account[0] = host == null || !host.isAdded() ? null
                    : (ForumAccountFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
            // A finished load task is required so that the cards already show the loaded member or
            // signed-out rows when they are read.
            return account[0] != null && account[0] != previous && account[0].loadTask != null
                    && account[0].loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;
        });
        return account[0];
    }

    private static String header(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    private static List<String> rows(CardViewNative card) {
        // The card's second child is taken as its list of rows, and each row's label is read from
        // row_label.
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return titles;
    }

    private static void tap(CardViewNative card, String title) {
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        // The title must be one of the card's rows, because its index in rows() picks the child
        // that is clicked.
        list.getChildAt(rows(card).indexOf(title)).performClick();
    }

    /**
     * The sign-in and sign-up forms share these view ids, so this one helper fills in and submits
     * either form.
     */
    private static void submit(Activity form, String name, String password) {
        ((EditText) form.findViewById(R.id.sign_in_name)).setText(name);
        ((EditText) form.findViewById(R.id.sign_in_password)).setText(password);
        form.findViewById(R.id.sign_in_button).performClick();
    }

    // The screen a row or the search field started, once its rows have loaded.
    private <T extends Activity> T opened(Class<T> screen) {
        // The intent is taken from the application's shadow, and the test fails if it is not for
        // the expected screen before building it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, started).setup().get();
        // The progress view being GONE is taken as the sign that the screen's rows have loaded.
        waitFor("its rows", () -> opened.findViewById(R.id.progress).getVisibility() == View.GONE);
        return opened;
    }

    // The text of one view in each of the screen's rows.
    static List<String> column(Activity screen, int id) {
        ListView list = screen.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        // getView is called with no view to recycle, so every adapter row is built and read,
        // including rows that would not be on screen. With no adapter, an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void signedOutTheCardsOfferSignInAndTheForumRowsOpenTheirScreens() {
        ForumAccountFragment account = openForum();
        assertEquals("Account", header(account.accountCard));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(account.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), rows(account.forumCard));

        tap(account.forumCard, "Statistics");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumStatisticsActivity.class.getName(), started.getComponent().getClassName());
        // The module id reaches the statistics screen as the ARG_MODULE_ID extra.
        assertEquals(5L, started.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signingInSavesTheKeyAndTheCardShowsTheMember() {
        ForumAccountFragment account = openForum();
        tap(account.accountCard, "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Sign-in is started for a result with request code 3, and sign-up with 7. Later,
        // receiveResult sends RESULT_OK back against the same intent.
        assertEquals(3, started.requestCode);

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        submit(signIn, "asha", "wrong");
        // The refusal is polled for because the form's check finishes in the background.
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        submit(signIn, "asha", "curry-leaf");
        waitFor("the sign-in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The key is saved under the account fragment's accountData.
        assertNotNull(app.preferences.getApiKey(account.accountData));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // After the result the account screen reloads, so the old instance is passed and a new one
        // is waited for.
        account = loadedAccount(account);
        assertEquals("Asha Menon", header(account.accountCard));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(account.accountCard));
    }

    @Test
    public void theSavedKeySignsInAndSigningOutClearsIt() {
        ForumModule module = app.forumManager.getForumModule(5L);
        // The sign-in result's data is the key. Resetting the session then means openForum can
        // only be signed in through the saved key and URL.
        String key = app.forumManager.signIn(5L, "ravi", "cardamom").data;
        app.forumManager.resetSession();
        app.preferences.setApiKey(module, key);
        app.preferences.setApiUrl(module, module.url);

        ForumAccountFragment account = openForum();
        assertEquals("Ravi Kumar", header(account.accountCard));

        tap(account.accountCard, "Sign out");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sign out asks for confirmation first, and its positive button confirms.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        account = loadedAccount(account);
        assertNull(app.preferences.getApiKey(module));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(account.accountCard));
        assertFalse(app.forumManager.isLoggedIn());
    }

    @Test
    public void signingUpRefusesATakenNameThenSignsTheNewMemberIn() {
        ForumAccountFragment account = openForum();
        tap(account.accountCard, "Sign up");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);

        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, started.intent).setup().get();
        submit(signUp, "ravi", "pepper");
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The name ravi is taken", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());

        submit(signUp, "lakshmi", "jaggery");
        waitFor("the sign-up", signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("lakshmi", header(loadedAccount(account).accountCard));
    }

    @Test
    public void peopleListsTheMembersOnlineByName() {
        // A member signed up beforehand has to appear among the members online.
        app.forumManager.signUp(5L, "zainab", "saffron");
        tap(openForum().forumCard, "People");
        List<String> names = column(opened(ForumPeopleActivity.class), R.id.conversationtitle);
        assertTrue(names.contains("zainab"));
        // Comparing with a sorted copy checks that names come back in alphabetical order.
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
    }

    @Test
    public void profileShowsTheMemberAndWhenTheForumLastSawThem() {
        app.forumManager.signIn(5L, "ravi", "cardamom");
        tap(openForum().accountCard, "Profile");
        Activity profile = opened(ForumProfileActivity.class);
        assertEquals(Arrays.asList("Ravi Kumar"), column(profile, R.id.conversationtitle));
        assertEquals(Arrays.asList("Last seen"), column(profile, R.id.conversationauthor));
        // The last-seen time is given some text, and only that it is not empty is checked.
        assertFalse(column(profile, R.id.conversationtime).get(0).isEmpty());
    }

    @Test
    public void messagesShowWhatOthersSentNewestFirstAndNeedASession() {
        // Meera starts a conversation with Asha, then Asha signs in, so Asha's messages should
        // show what Meera sent and nothing from Asha herself.
        app.forumManager.signIn(5L, "meera", "tamarind");
        app.forumManager.newConversation(5L, "asha", "Avial", "Which vegetables go in?");
        app.forumManager.signIn(5L, "asha", "curry-leaf");
        ForumAccountFragment account = openForum();
        tap(account.accountCard, "Messages");
        Activity messages = opened(ForumMessageActivity.class);
        assertEquals("Which vegetables go in?", column(messages, R.id.shortcontent).get(0));
        assertEquals("Meera Nair", column(messages, R.id.conversationauthor).get(0));
        assertFalse(column(messages, R.id.conversationauthor).contains("Asha Menon"));

        // Signed out meanwhile: the forum's refusal, and the empty view.
        app.forumManager.logout(5L);
        // Tapping the same fragment's row again starts a new messages screen, which is read after
        // the session was dropped.
        tap(account.accountCard, "Messages");
        Activity refused = opened(ForumMessageActivity.class);
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, refused.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void searchListsTheConversationsWhoseTitleOrMessageHoldsTheQuery() {
        app.forumManager.signIn(5L, "ravi", "cardamom");
        app.forumManager.newConversation(5L, "meera", "Puttu", "Steamed with grated coconut");
        ForumAccountFragment account = openForum();
        // One query matches the message text in upper case and the other the title in lower case,
        // and both must list only Puttu, so matching ignores case.
        for (String query : new String[]{"COCONUT", "puttu"}) {
            account.onQueryTextSubmit(query);
            assertEquals(Arrays.asList("Puttu"), column(opened(ForumSearchActivity.class), R.id.conversationtitle));
        }
        account.onQueryTextSubmit("no such dish");
        // A query that matches nothing leaves the search screen showing its empty view.
        assertEquals(View.VISIBLE, opened(ForumSearchActivity.class).findViewById(R.id.empty).getVisibility());
    }
}
