/*
 * Shows a list of promotions and opens the screen for the tapped entry, passing on the user id
 * this activity received. The id survives recreation through the saved-instance bundle, under the
 * same USER_ID key that is used for both the incoming and the outgoing extras.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallevan.R;
import com.gallevan.adapters.PromoListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PromotionsActivity extends AppCompatActivity implements View.OnClickListener {

    private static String USER_ID = "userId";

    private String userId;

    private ListView promoList;
    private LinearLayout linearBackButton;

    private List<String> promos;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        // A restored state takes priority; on first launch the starting intent must carry extras,
        // because getExtras() is read without a null check.
        if (savedInstanceState != null)
            userId = savedInstanceState.getString(USER_ID);
        else
            userId = getIntent().getExtras().getString(USER_ID);


        linearBackButton = (LinearLayout) findViewById(R.id.linearBackButton);
        linearBackButton.setOnClickListener(this);

        promoList = (ListView) findViewById(R.id.promoList);
        promos = new ArrayList<>();
        // The list has a single entry, so position 0 is the only one the click handler maps to a
        // screen.
        promos.add("Circuloi");

        fillList();
    }

    @Override
    public void onClick(View view) {
        if (view == linearBackButton)
            finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(USER_ID, userId);
        super.onSaveInstanceState(outState);
    }

    private void fillList() {
        PromoListAdapter adapter = new PromoListAdapter(this, promos);
        promoList.setAdapter(adapter);
        promoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    openActivity(Circuloi.class);
            }
        });
    }

    /**
     * Starts the given activity with userId under the same key and does not finish this one, so
     * back returns to the list.
     */
    private void openActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra(USER_ID, userId);
        startActivity(intent);
    }
}
