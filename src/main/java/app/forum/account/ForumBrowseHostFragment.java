/*
 * Hosts the forum account screen as a child fragment inside forum_browse_root_frame. onCreate
 * keeps the application context, and onCreateView reads the module id from the arguments before
 * onActivityCreated schedules the child to be added. The child is added only when none is already
 * registered under "ForumBrowseFragment", and it receives the same module id under
 * "ARG_MODULE_ID". onResume binds this fragment to MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.activity.ActivityFragmentBinder;
import app.core.util.ErrorLogger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

/**
 * Hosts a single ForumAccountFragment as a child in forum_browse_root_frame, under the tag
 * "ForumBrowseFragment".
 */
public class ForumBrowseHostFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;

    public ForumBrowseHostFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The Handler is created on the calling thread, the UI thread here. Posting with a
            // zero delay runs the child transaction after the current lifecycle callback has
            // returned, not inside it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment can be detached before the posted runnable runs, and its child
                    // fragment manager must not be used then.
                    if (!isAdded())
                        return;

                    // A child restored by the fragment manager, for example after recreation,
                    // keeps this tag, so the check stops a second copy being stacked on it.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumAccountFragment();
                        Bundle bundle = new Bundle();
                        // The child reads its module id under a different key from the one this
                        // fragment reads in onCreateView.
                        bundle.putLong("ARG_MODULE_ID", moduleId);
                        fragment.setArguments(bundle);
                        fragment.setRetainInstance(true);
                        FragmentTransaction tran = getChildFragmentManager().beginTransaction();
                        tran.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        tran.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments must carry a long under "ModuleId", and a missing key gives 0.
        // onCreateView runs before onActivityCreated, so moduleId is set before the posted
        // runnable reads it.
        moduleId = args.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            this.setMenuVisibility(true);

            MainActivity activity = (MainActivity) getActivity();
            // Handing this fragment to the activity's binder on every resume makes it the fragment
            // the activity works with while it is in front.
            activity.setFragmentBinder(new ActivityFragmentBinder(activity, this));

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
