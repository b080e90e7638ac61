/*
 * Builds two parallel lists from the package's declared activities: class names in screens and
 * display labels in titles, in the same order, so a tapped row's position picks the class to
 * start.
 */
package com.mivorio.dev546104.app954432;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The app's start: lists the screens the manifest declares, by title, and opens the one chosen. */
public class Activity000 extends ListActivity {
    /**
     * Filled only in onCreate, index for index with the adapter's titles; onListItemClick depends
     * on that match.
     */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Compares full class names so this list screen never appears in its own list.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so failure here stops the create
            // instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // An explicit intent by class name within this package; position comes straight from the
        // adapter, which holds titles in the same order.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
