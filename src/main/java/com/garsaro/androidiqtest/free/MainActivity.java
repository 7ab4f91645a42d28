/*
 * Sets up the shared IqTestManager and push registration when the launcher is created, then lists
 * the manager's saved records and starts TestActivity in one of two ways. The two test buttons
 * store a fresh Record as the manager's current record and then start TestActivity. A tap on a
 * list item stores the chosen saved record instead and adds EXTRA_VIEW_ONLY. TestActivity reads
 * the current record from the manager, so the current record must be set before startActivity.
 */
package com.garsaro.androidiqtest.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsaro.push.NetworkEngine;
import com.garsaro.push.PushTokenHandler;

/**
 * Launcher: initialises the app and push registration, then offers the two tests and the saved
 * records.
 */
public class MainActivity extends Activity {
    static final String SENDER_ID = "YOUR_SENDER_ID";
    static final String APP_ID = "YOUR_APP_ID";

    protected RecordAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The manager is initialised before getRecords is read below, so the list is built from
        // whatever init loaded.
        final IqTestManager manager = IqTestManager.getInstance();
        manager.init(getApplicationContext());

        PushTokenHandler pushTokenHandler = PushTokenHandler.getInstance();
        pushTokenHandler.setContext(getApplicationContext());
        pushTokenHandler.setSenderId(SENDER_ID);
        pushTokenHandler.setAppId(APP_ID);
        NetworkEngine.getInstance().init(getApplicationContext());
        // The token handler gets its context, sender id and app id, and NetworkEngine is
        // initialised, before register is called with this activity.
        pushTokenHandler.register(this);

        recordAdapter = new RecordAdapter(this, manager.getRecords());
        ListView recordList = (ListView) findViewById(R.id.listViewRecords);
        recordList.setAdapter(recordAdapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A saved record opens on its result screen, view-only.
                manager.setCurrentRecord((Record) recordAdapter.getItem(position));
                startActivity(new Intent(MainActivity.this, TestActivity.class).putExtra(TestActivity.EXTRA_VIEW_ONLY, true));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list when the user comes back, so a record added while TestActivity ran can
        // appear without building a new adapter.
        recordAdapter.notifyDataSetChanged();
    }

    public void clickButtonClassic(View view) {
        startTest(IqTestManager.TestType.kTestTypeClassic);
    }

    public void clickButtonMensa(View view) {
        startTest(IqTestManager.TestType.kTestTypeMensa);
    }

    /**
     * The new record takes the manager's default name and its type fixes how many answer slots it
     * has.
     */
    protected void startTest(IqTestManager.TestType type) {
        IqTestManager manager = IqTestManager.getInstance();
        manager.setCurrentRecord(new Record(type, manager.getDefaultName()));
        startActivity(new Intent(this, TestActivity.class));
    }
}
