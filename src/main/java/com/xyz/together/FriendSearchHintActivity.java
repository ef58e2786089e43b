/*
 * Mirrors the friend-search input into a tappable search row, shows or hides the row and the
 * suggestions box as the text becomes empty or non-empty, and opens FriendSearchActivity with the
 * current text when the search button or the row is tapped. onCreate assigns the view fields, and
 * both the text watcher and the click listener read them afterwards, so the fields must be
 * assigned before either callback can fire. The back button is handled by the same click listener
 * through the inherited back().
 */
package com.xyz.together;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;

public class FriendSearchHintActivity extends ActivityBase {

    private ImageView backBtnView;
    private LinearLayout searchBtnBoxView;
    private TextView searchRowView;
    private EditText searchInpView;
    private LinearLayout searchRowBoxView;
    private LinearLayout searchSuggestsBoxView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_search_hint);

        // back btn
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);

        searchRowBoxView = (LinearLayout) findViewById(R.id.searchRowBox);
        searchRowBoxView.setOnClickListener(activityListener);

        searchRowView = (TextView) findViewById(R.id.searchRow);

        searchSuggestsBoxView = (LinearLayout) findViewById(R.id.searchSuggestsBox);

        // inp
        searchInpView = (EditText) findViewById(R.id.searchInp);

        // Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
        // and are left empty.
        searchInpView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is read from the field itself rather than from s, so the row always
                // shows the full current text.
                String searchString = searchInpView.getText().toString();
                searchRowView.setText(searchString);
                // Clearing the field, for example deleting the last character of "a", hides both
                // the row and the suggestions. Typing any character shows them again.
                if (Utils.isNullOrEmpty(searchString)) {
                    searchRowBoxView.setVisibility(View.GONE);
                    searchSuggestsBoxView.setVisibility(View.GONE);
                } else {
                    searchRowBoxView.setVisibility(View.VISIBLE);
                    searchSuggestsBoxView.setVisibility(View.VISIBLE);
                }
            }

        });

    }


    /**
     * Field initialisers run during construction, before onCreate, so this listener is already
     * non-null when onCreate registers it.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else {
                // The search button and the echo row start the same search. The button stays
                // visible when the field is empty, so an empty string can be sent.
                if (R.id.searchBtnBox == v.getId() || R.id.searchRowBox == v.getId()) {
                    String searchString = searchInpView.getText().toString();
                    Bundle bundle = new Bundle();
                    // The text is stored under the key "k"; any screen reading this extra must use
                    // the same key.
                    bundle.putString("k", searchString);
                    Intent intent = new Intent(FriendSearchHintActivity.this, FriendSearchActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

}
