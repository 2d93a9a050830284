/*
 * Shows rankings in a two-page ViewPager: users on page 0 and posts on page 1. Each page is a
 * RankingFragment that shares one RankingPresenter and receives its page position through
 * setPresenter. The presenter loads on every onResume and is cancelled in onStop. An optional
 * "page" extra chooses the starting page.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.RankingPresenter;
import net.norderio.androidapps.ui.fragments.RankingFragment;

public class RankingActivity extends BaseActivity {

    /**
     * Shared by both pages; instantiateItem hands pages whatever value this field holds when they
     * are attached.
     */
    private RankingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_text);

        toolbarTitle.setText(R.string.ranking_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ViewPager pager = findViewById(R.id.pager);

        RankingPagerAdapter pagerAdapter = new RankingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_tab_layout);
        pagerTabStrip.setTabIndicatorColorResource(R.color.color1);
        pagerTabStrip.setDrawFullUnderline(false);

        // Created after setAdapter; pages only read it from instantiateItem.
        presenter = new RankingPresenter();

        if (getIntent() != null && getIntent().hasExtra("page")) {
            // The "page" extra is applied only when present, with 0 as the fallback.
            pager.setCurrentItem(getIntent().getIntExtra("page", 0));
        }

        AppApplication.trackScreen("Ranking");
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.loadData();
    }

    @Override
    public void onStop() {
        presenter.cancelTask();
        super.onStop();
    }

    @Override
    public void onPointsUpdated(Points pendingPoints, int activityResultCode) {

    }

    private class RankingPagerAdapter extends FragmentPagerAdapter {

        public RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for the
            // position, so a new fragment is made just then.
            return new RankingFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled users and every other position posts.
            return getString(position == 0 ? R.string.ranking_users : R.string.ranking_posts);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // instantiateItem runs for both new and restored fragments, so setting the presenter
            // here also covers fragments that the fragment manager recreated.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            ((RankingFragment)fragment).setPresenter(position, presenter);

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is fixed at two, matching the titles above.
            return 2;
        }
    }
}
