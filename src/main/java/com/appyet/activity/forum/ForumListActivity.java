/*
 * Base for the forum list screens: a subclass passes its title and empty-text resources to the
 * constructor and supplies load and bind. onCreate sets appContext and moduleId, then runs
 * LoadTask. The task's background step calls load, and its result step hands the rows to an
 * ArrayAdapter that calls bind for each row shown. Subclasses read appContext and moduleId inside
 * load, so both must be set before the task starts.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.common.BackgroundTask;
import app.core.service.ForumService.ServiceResult;
import app.core.util.DateFormatter;

/**
 * A forum screen that lists what the forum answers, in the conversation list's layout and rows.
 * The rows load off the main thread; a refusal, or a forum out of reach, shows the service's
 * message as a toast and the empty view, as the statistics screen does.
 */
public abstract class ForumListActivity<T> extends AppCompatActivity {
    protected ApplicationContext appContext;
    /**
     * 0 when the intent carries no ARG_MODULE_ID; it goes to the forum service unchanged.
     */
    protected long moduleId;
    private final int titleRes;
    private final int emptyRes;

    protected ForumListActivity(int titleRes, int emptyRes) {
        this.titleRes = titleRes;
        this.emptyRes = emptyRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setTitle(titleRes);
        setContentView(R.layout.forum_conversation_box);
        ((TextView) findViewById(R.id.empty)).setText(emptyRes);
        // Runs on every creation, including after rotation, so the rows are fetched again each
        // time.
        new LoadTask().execute();
    }

    /**
     * Asks the forum for the rows, off the main thread.
     */
    protected abstract ServiceResult<List<T>> load();

    /**
     * Fills a row through setRow.
     */
    protected abstract void bind(View row, T item);

    /**
     * Shows a row's title, text, author and time; each one that is null stays hidden. Today's
     * times show the hour, older ones the date.
     */
    protected void setRow(View row, String title, String text, String author, Date date) {
        setText(row.findViewById(R.id.conversationtitle), title);
        setText(row.findViewById(R.id.shortcontent), text);
        setText(row.findViewById(R.id.conversationauthor), author);
        // isSameDay against the current Date picks the format: a date from this morning shows as a
        // time, one from yesterday as a date. Both use the device's default time zone, and a null
        // date hides the field.
        setText(row.findViewById(R.id.conversationtime), date == null ? null : DateFormatter.isSameDay(date, new Date())
                ? DateFormatter.formatTime(this, date, TimeZone.getDefault())
                : DateFormatter.formatDate(this, date, TimeZone.getDefault()));
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so a hidden field takes no space in the row.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private class LoadTask extends BackgroundTask<Void, Void, ServiceResult<List<T>>> {
        @Override
        public void onPreExecute() {
            // Hides the empty view while loading, so it doesn't show before the rows arrive.
            findViewById(R.id.empty).setVisibility(View.GONE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public ServiceResult<List<T>> doInBackground(Void... params) {
            // Runs on the background thread, so load must not touch views.
            return load();
        }

        @Override
        public void onPostExecute(ServiceResult<List<T>> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result.success) {
                // The row layout is picked once per load from the current theme. Both layouts must
                // carry every id that setRow looks up.
                int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_conversation_box_card_dark : R.layout.forum_conversation_box_card_light;
                ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<T>(ForumListActivity.this, layout, result.data) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses the recycled row when the list offers one. bind must then set
                        // every field again, which setRow does by setting or hiding all four.
                        View row = convertView != null ? convertView : getLayoutInflater().inflate(layout, parent, false);
                        bind(row, getItem(position));
                        return row;
                    }
                });
            } else if (result.message != null && result.message.length() > 0) {
                Toast.makeText(ForumListActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
            // The empty view shows on failure and on an empty success. For example, a success with
            // 3 rows hides it, and a success with none shows it.
            findViewById(R.id.empty).setVisibility(result.success && !result.data.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
