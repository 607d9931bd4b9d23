/*
 * Turns the activity_000_screens array of class names into a tappable list of titles and starts
 * the tapped screen. List positions match screenClasses one to one, so a tap position indexes that
 * array directly.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the station screens by title and opens the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        screenClasses = getResources().getStringArray(R.array.activity_000_screens);
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < screenClasses.length; i++) {
            // The title is looked up by the class's simple name: "com.x.Radio0001" gives
            // "Radio0001_activity_title"; a name with no dot stays whole because lastIndexOf
            // returns -1.
            String name = screenClasses[i].substring(screenClasses[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClassName(this, screenClasses[position]);
        startActivity(intent);
    }
}
