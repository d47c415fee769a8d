/*
 * Shows the titles of the audio screens in a list and starts the screen whose row is tapped.
 * SCREEN_TITLES and SCREEN_CLASSES are parallel arrays. Row i shows the title at index i, and the
 * click handler starts the class at the same index, so the two arrays must keep the same length
 * and order.
 */
package com.lorvedex.musikdjremix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the audio screens by their titles and opens the one tapped. It is the
 * parent that R.array.activity_000_classes names, so Up from an audio screen returns here.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Entry i is the title shown on row i and belongs to SCREEN_CLASSES[i].
     */
    private static final int[] SCREEN_TITLES = {
            R.string.Audio507720_activity_title,
            R.string.Audio507736_activity_title,
            R.string.Audio507740_activity_title,
            R.string.Audio507744_activity_title
    };

    private static final Class<?>[] SCREEN_CLASSES = {
            Audio507720.class,
            Audio507736.class,
            Audio507740.class,
            Audio507744.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The resource ids are turned into strings first, because the ArrayAdapter below is given
        // a String array.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index, which is also the index into SCREEN_CLASSES. For example,
        // tapping row 2 starts Audio507740.
        startActivity(new Intent(this, SCREEN_CLASSES[position]));
    }
}
