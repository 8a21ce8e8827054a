/*
 * Sets the toolbar as the action bar. Only on first creation, it adds a GridFragment built from
 * the section_number, category and search_query extras. On recreation the fragment manager
 * restores the fragment it already holds, so adding another would stack two grids in the
 * container.
 */
package com.belmetia.wallz.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmetia.wallz.ui.fragments.GridFragment;
import com.wallzapp.app.R;

/**
 * The launcher: the toolbar, the tabs and the grid of the section given by the intent's extras.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // With no extras, the section is 0 and both strings are null, which the tests show as
            // the recent list.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, GridFragment.newInstance(
                            intent.getIntExtra("section_number", 0),
                            intent.getStringExtra("category"),
                            intent.getStringExtra("search_query")))
                    .commit();
        }
    }
}
