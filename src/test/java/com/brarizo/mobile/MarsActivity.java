/*
 * Builds its layout in code as a vertical stack: three 60-pixel buttons, an empty text view, a
 * 50-pixel frame and a 200-pixel list of two rows. Every click listener appends its view's name to
 * clicks, and the list appends each new scroll state to scrollStates, so a test can read what a
 * touch produced. The public fields give tests direct access to each view.
 */
package com.brarizo.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A screen with clickable views for the Mars tests. */
public class MarsActivity extends Activity {
    public Button configured;
    public Button plain;
    public Button off;
    public Button clipped;
    public ListView listView;
    public LinearLayout root;
    public final List<String> clicks = new ArrayList<String>();
    public final List<Integer> scrollStates = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        configured = button("configured");
        plain = button("plain");
        off = button("off");
        root.addView(new TextView(this));
        FrameLayout frame = new FrameLayout(this);
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        // clipped is 40 pixels high with a top margin of 30 inside a 50-pixel frame. It spans 30
        // to 70, so only its top 20 pixels lie within the frame.
        clipped = new Button(this);
        clipped.setOnClickListener(v -> clicks.add("clipped"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 40);
        params.topMargin = 30;
        frame.addView(clipped, params);
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrollStates.add(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        setContentView(root);
    }

    /**
     * This appends to root, so root must already be set. When called through addButton, the new
     * button lands at the end, below the list.
     */
    private Button button(final String name) {
        Button button = new Button(this);
        button.setText(name);
        button.setOnClickListener(v -> clicks.add(name));
        root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        return button;
    }

    /** A view added later, which a layout change brings into the scan. */
    public View addButton(String name) {
        return button(name);
    }
}
