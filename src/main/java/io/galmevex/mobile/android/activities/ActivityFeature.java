/*
 * Shows the features the user's portal permissions allow. onCreate shows a progress bar and starts
 * a thread that asks the portal service for permissions; updateFeatureList then moves to the UI
 * thread, builds the list through FeaturesService, sets the adapter and hides the progress bar.
 * Tapping a row opens that feature's activity. The logout menu opens the portal sign-out page in a
 * browser and closes this screen. mFeatureList is read by the touch listener and is only replaced
 * on the UI thread.
 */
package io.galmevex.mobile.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.galmevex.mobile.android.R;
import io.galmevex.mobile.android.RecyclerTouchListener;
import io.galmevex.mobile.android.models.Feature;
import io.galmevex.mobile.android.models.PermissionEnum;
import io.galmevex.mobile.android.services.FeaturesService;
import io.galmevex.mobile.android.services.UnitOfWork;
import io.galmevex.mobile.android.utils.FeatureListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeature extends AppCompatActivity {

    /**
     * Kept so the toasts made inside lambdas and inner classes can use this activity as their
     * context.
     */
    private ActivityFeature mContext;

    /**
     * Starts empty, so a showProgress(false) that runs before any load succeeds still finds zero
     * items and shows the "no features" text.
     */
    private List<Feature> mFeatureList = new ArrayList<>();
    private RecyclerView mRecyclerView;

    private ProgressBar mPbLoadFeatures;
    private TextView mTvNoFeatures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_features);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_features));
        setSupportActionBar(toolbar);

        // Must run before showProgress, which reads the views found here.
        retrieveControls();

        showProgress(true);
        // The portal call runs off the main thread, and its result comes back through
        // runOnUiThread.
        new Thread(new BackgroundJob()).start();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_features, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.logout_menu:

                // If the URL is null or empty, no browser opens, but the activity still finishes.
                String signOutUrl = UnitOfWork.getInstance().getPortalService().getSignOutUrl();
                if (signOutUrl != null && !signOutUrl.isEmpty()) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(signOutUrl));
                    startActivity(browserIntent);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    class BackgroundJob implements  Runnable {

        @Override
        public void run() {
            PermissionEnum[] perms;
            try {
                // Any exception here, including one from getResult, becomes a toast plus a null
                // result.
                perms = UnitOfWork.getInstance().getPortalService().getPermissions().getResult();
            }
            catch (Exception ex) {
                // toasts must be shown from the UI thread
                runOnUiThread(() -> Toast.makeText(mContext,
                        "Error while accessing the GALMEVEX portal: " + ex.getMessage(),
                        Toast.LENGTH_LONG).show());
                // Null tells updateFeatureList that loading failed, so it shows a second toast and
                // keeps the current list.
                perms = null;
            }

            // Runs on the background thread; updateFeatureList moves its own work to the UI
            // thread.
            updateFeatureList(perms);

        }
    }

    private void updateFeatureList(PermissionEnum[] perms) {

        runOnUiThread(() -> {

            if (perms == null) {
                Toast.makeText(mContext,
                        "Error while reading authorized features. Please try again.",
                        Toast.LENGTH_LONG).show();

            } else {

                // The list is replaced before the adapter is set, so click positions index the
                // same list the adapter shows.
                mFeatureList = FeaturesService.getInstance().getFeatures(perms);
                mRecyclerView.setAdapter(new FeatureListAdapter(mFeatureList));

            }

            // Runs in both branches, so the progress bar hides even on failure; with the list
            // still empty, the "no features" text appears.
            showProgress(false);

        });

    }

    private void retrieveControls() {

        mPbLoadFeatures = findViewById(R.id.pbLoadFeatures);
        mTvNoFeatures = findViewById(R.id.tvNoFeatures);

        mRecyclerView = findViewById(R.id.recycler_view);

        // create a linear layout manager for the list view
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                // The position is the row index in the adapter, which was built from this same
                // list.
                Feature f = mFeatureList.get(position);
                Intent intent = new Intent(getBaseContext(), f.getActivity());

                Bundle extras = new Bundle();
                // The target activity receives the feature name under the key "name".
                extras.putString("name", f.getName());

                intent.putExtras(extras);

                startActivity(intent);

            }

            @Override
            public void onLongClick(View view, int position) {


            }
        }));
    }

    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // display or hide "no features found" view
        mTvNoFeatures.setVisibility(!show && mFeatureList.size() == 0 ? View.VISIBLE : View.GONE);

        // animate the feature list view
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        // The visibility is set before the fade and set again when it ends, so the final state
        // holds. Calling showProgress(false) with an empty list leaves the list visible at alpha 1
        // and the text visible.
        mRecyclerView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // animate progress bar
        mPbLoadFeatures.setVisibility(show ? View.VISIBLE : View.GONE);
        // The progress bar fades the opposite way to the list, reaching alpha 1 while loading and
        // alpha 0 afterwards.
        mPbLoadFeatures.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPbLoadFeatures.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

}
