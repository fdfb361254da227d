/*
 * Shows a list of news rows loaded through TROStorageManager.getNews on a background AsyncTask.
 * The data array is shared: NetworkOperation replaces it after a successful load, and ListAdapter
 * reads it by position. The first load starts in onCreateOptionsMenu with cached set to true,
 * because loading toggles the refresh menu item; the refresh action loads again with cached set to
 * false. Drawer and menu behaviour is forwarded to TROMenuController, and tapping a row opens
 * TRONewsDetailActivity with that row's title and text.
 */
package com.solsarex.trocard_kundenapp.ui.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarex.trocard_kundenapp.R;
import com.solsarex.trocard_kundenapp.tools.TROMenuController;
import com.solsarex.trocard_kundenapp.tools.TRONetworkManager;
import com.solsarex.trocard_kundenapp.tools.TROStorageManager;
import com.solsarex.trocard_kundenapp.tools.TROUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRONewsActivity extends AppCompatActivity
{

    private TROMenuController menuController;
    private Menu menu;
    /**
     * Stays null until the first successful load, and the adapter counts zero rows until then. A
     * failed load keeps the previous array.
     */
    private JSONArray data;
    private ListAdapter adapter;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("News");
        setSupportActionBar(toolbar);

        menuController = new TROMenuController(this);

        ListView list = findViewById(R.id.news_listView);
        adapter = new ListAdapter(this);
        list.setAdapter(adapter);
        // The adapter also acts as the row click listener, so both use the same data indexing.
        list.setOnItemClickListener(adapter);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Lifecycle and configuration events are passed on to the menu controller.
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // The controller handles back first, and the default back action runs only when it returns
        // false.
        if(!menuController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_news, menu);

        // menu is stored before loadData, because loadData and onPostExecute enable and disable
        // the refresh item through it.
        this.menu = menu;

        loadData(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The branch is empty on purpose: items the controller handles fall through to return
        // true.
        if (menuController.onOptionsItemSelected(item)) {

        } else {
            int id = item.getItemId();


            //noinspection SimplifiableIfStatement
            if (id == R.id.action_refresh) {
                loadData(false);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The refresh item stays disabled until onPostExecute re-enables it, so the menu starts one
     * load at a time.
     */
    private void loadData(final boolean cached) {
        TROUtilities.disableRefreshMenuItem(menu);

        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(cached);
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater = null;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return data != null ? data.length() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // getItem and getItemId return fixed values; getView and onItemClick index data by
            // position directly.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            // A recycled row is reused, and a new one is inflated only when none is passed in.
            if(convertView == null)
            {
                vi= inflater.inflate(R.layout.news_row, null);
            }

            TextView textview = vi.findViewById(R.id.news_row_text);

            try {

                // The title is shown in bold, followed by a space and the teaser. For "Neu" and
                // "Info" the text is "Neu Info", with characters 0 to 3 in bold. On a JSON error
                // the row keeps its recycled text.
                String title = data.getJSONObject(position).getString("Titel");
                String teaser = data.getJSONObject(position).getString("Teaser");

                SpannableString spanString = new SpannableString(title + " " + teaser);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
                textview.setText(spanString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return vi;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(TRONewsActivity.this, TRONewsDetailActivity.class);

            // If the JSON lookup fails, the detail screen still opens without its extras.
            try {
                JSONObject object = data.getJSONObject(position);
                intent.putExtra("Titel", object.getString("Titel"));
                intent.putExtra("Text", object.getString("Text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startActivity(intent);
        }

    }

    private class NetworkOperation extends AsyncTask<Boolean, Void, JSONArray> {

        public Context context;
        private TRONetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params) {

            try {
                // params[0] is the cached flag passed on from loadData.
                return TROStorageManager.getNews(context, params[0]);
            } catch (TRONetworkManager.ErrorException e) {
                exception = e;
                return null;
            }

        }

        @Override
        protected void onPostExecute(JSONArray news) {
            super.onPostExecute(news);

            // A null result means the load failed. The message comes from the recorded exception
            // or falls back to a generic text.
            if(news == null) {

                String errorMessage = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";

                if (!TRONewsActivity.this.isFinishing()) {
                    new AlertDialog.Builder(TRONewsActivity.this)
                        .setTitle("Fehler")
                        .setMessage(errorMessage)
                        .setPositiveButton("Schließen", null)
                        .show();
                }
            } else {
                data = news;
            }

            // Runs on both paths: it re-enables refresh and redraws the list.
            TROUtilities.enableRefreshMenuItem(menu);
            adapter.notifyDataSetChanged();
        }

    }

}
