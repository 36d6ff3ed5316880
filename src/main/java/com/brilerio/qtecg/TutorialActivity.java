/*
 * Shows tutorial pages from TutorialPagerAdapter in a ViewPager, with a TabLayout linked to the
 * pager as its page indicator. The get-started button closes the activity.
 */
package com.brilerio.qtecg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import app.dialog.TutorialPagerAdapter;
import app.util.AppUtils;

import base.BaseActivity;

import com.google.android.material.tabs.TabLayout;
import com.brilerio.qtecg.delegate.R;

public class TutorialActivity extends BaseActivity {
    private ViewPager pager;
    private TabLayout tabIndicator;
    private Button getStartedButton;
    private TutorialPagerAdapter pagerAdapter;

    private void finishTutorial(View view) {
        // Returns to whichever screen launched the tutorial.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        AppUtils.setupActivity(this);
        pager = findViewById(R.id.tutorial_view_pager);
        tabIndicator = findViewById(R.id.indicator);
        getStartedButton = findViewById(R.id.btn_get_started);
        pagerAdapter = new TutorialPagerAdapter(this);

        pager.setAdapter(pagerAdapter);
        // The true argument makes the tabs refresh when the adapter's data changes.
        tabIndicator.setupWithViewPager(pager, true);

        getStartedButton.setOnClickListener(this::finishTutorial);
    }
}
