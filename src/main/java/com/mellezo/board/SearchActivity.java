/*
 * Answers a search intent: for ACTION_SEARCH it writes the "query" extra into a coming-soon
 * message in the text view, and any other launch leaves the layout's text unchanged.
 */
package com.mellezo.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class SearchActivity extends AppCompatActivity {

    TextView messageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        messageView=findViewById(R.id.textView);
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            messageView.setText("New powerful search capabilities for " +query +", coming soon to NoticApp ");
        }
    }
}
