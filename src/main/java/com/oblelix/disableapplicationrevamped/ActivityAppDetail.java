/*
 * Shows the details of one installed package. onCreate reads the package name from the "app"
 * extra, looks up the package, fills the header and starts DisableComponentsTask. When that task
 * calls onDone, setupPages adds one tab for each kind of component the package has, fades the
 * pager and tabs in, and subscribes to package change events. Those events keep the shown enabled
 * state current, or close the screen if the package is removed. Toggling is allowed only in the
 * premium state: canToggle starts a purchase otherwise, and the purchase result comes back through
 * onActivityResult.
 */
package com.oblelix.disableapplicationrevamped;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.oblelix.disableapplicationrevamped.PackageChangeReceiver.PackageChangeListener;
import com.oblelix.disableapplicationrevamped.adapter.ComponentAdapter;
import com.oblelix.disableapplicationrevamped.adapter.SectionPagerAdapter;
import com.oblelix.disableapplicationrevamped.adapter.ToggleGate;
import com.oblelix.disableapplicationrevamped.control.BillingManager;
import com.oblelix.disableapplicationrevamped.control.BillingManager.PremiumListener;
import com.oblelix.disableapplicationrevamped.control.ViewUtils;
import com.oblelix.disableapplicationrevamped.loader.AppListLoader;
import com.oblelix.disableapplicationrevamped.loader.DisableComponentsTask;
import com.oblelix.disableapplicationrevamped.loader.DisableComponentsTask.DisableListener;
import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.oblelix.disableapplicationrevamped.widget.AppInfoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.iamaner.oneclickfreeze.R;

import java.util.ArrayList;
import java.util.List;

public
class ActivityAppDetail extends AppCompatActivity
    implements PackageChangeListener, ToggleGate, DisableListener,
	PremiumListener {
	private SectionPagerAdapter pagerAdapter;
	private CoordinatorLayout   coordinatorLayout;
	private AppBarLayout        appBarLayout;
	private CollapsingToolbarLayout collapsingToolbar;
	private ViewPager               viewPager;
	private TabLayout               tabLayout;
	private ImageView               headerIcon;
	private PackageDetails          app;
	private AppInfoView             headerController;

	/**
	 * String resource ids of the tab titles, read by position in getPageTitle. onCreate adds the
	 * info title first, then setupPages appends one title per component adapter in the same order
	 * the adapters are added.
	 */
	private final List<Integer> pageTitles = new ArrayList<>();

	/**
	 * The extra key "app" must match the one onCreate reads; without it onCreate shows a toast and
	 * finishes.
	 */
	public static
	void start(Context context, String packageName) {
		Intent starter = new Intent(context, ActivityAppDetail.class);
		starter.putExtra("app", packageName);
		context.startActivity(starter);
	}

	/**
	 * Runs only from onDone, once DisableComponentsTask has finished. For example, a package with
	 * activities and services but nothing else gets two ComponentAdapters, and pageTitles becomes
	 * info, activities, services.
	 */
	private
	void setupPages() {
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pagerAdapter);
		// onCreate set both views to alpha 0, so the tabs only appear here, after their contents
		// are known.
		viewPager.animate()
				 .alpha(1)
				 .setDuration(150L);
		tabLayout.animate()
				 .alpha(1)
				 .setDuration(150L);

		List<RecyclerView.Adapter> adapters = new ArrayList<>();

		if (app.hasActivities()) {
			adapters.add(new ComponentAdapter(this, app, PackageManager.GET_ACTIVITIES));
			pageTitles.add(R.string.fragment_title_app_activities);
		}

		if (app.hasServices()) {
			adapters.add(new ComponentAdapter(this, app, PackageManager.GET_SERVICES));
			pageTitles.add(R.string.fragment_title_app_services);
		}

		if (app.hasReceivers()) {
			adapters.add(new ComponentAdapter(this, app, PackageManager.GET_RECEIVERS));
			pageTitles.add(R.string.fragment_title_app_receivers);
		}

		if (app.hasProviders()) {
			adapters.add(new ComponentAdapter(this, app, PackageManager.GET_PROVIDERS));
			pageTitles.add(R.string.fragment_title_app_providers);
		}

		if (app.hasPermissions()) {
			adapters.add(new ComponentAdapter(this, app, PackageManager.GET_PERMISSIONS));
			pageTitles.add(R.string.fragment_title_app_permissions);
		}

		// The adapter list is passed in the same order its titles were appended, so each position
		// keeps its title.
		pagerAdapter.setAdapters(adapters);

		headerController.refreshTechnicalInfo();

		// Package change events are only listened for after the pages exist; onDestroy removes the
		// listener again, so a screen destroyed before the task finished does not register, and
		// both sides skip the step when there is no application instance.
		Application application = Application.getInstance();
		if (application != null && !isDestroyed()) {
			application.registerListener(this);
		}
	}

	/**
	 * Both listener callbacks return false, so Glide still puts the result into headerIcon itself;
	 * the listener only recolours the app bar.
	 */
	private
	void loadHeaderImage() {
		Glide.with(this)
		   .asBitmap()
		   .load(app.iconUri)
		   .listener(new RequestListener<Bitmap>() {
			   @Override
			   public
			   boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target,
						 DataSource dataSource,
						 boolean isFirstResource) {

				   // Palette runs asynchronously. When the bitmap has no vibrant or dark vibrant
				   // swatch, the theme colours are used instead.
				   if (bitmap != null) {
					   Palette.from(bitmap)
									.generate(new Palette.PaletteAsyncListener() {
										@Override
										public
										void onGenerated(Palette palette) {

											// setAlphaComponent with 255 makes the chosen swatch
											// colour fully opaque before it is used as the bar
											// background and scrim.
											int primaryColor = androidx.core.graphics.ColorUtils.setAlphaComponent(palette
													.getVibrantColor(ContextCompat.getColor(ActivityAppDetail.this,
															   R.color.colorPrimary)),
																   255);
											int primaryDarkColor = androidx.core.graphics.ColorUtils
												.setAlphaComponent(palette
													.getDarkVibrantColor(ContextCompat.getColor(ActivityAppDetail.this,
															   R.color.colorPrimaryDark)),
														255);

											appBarLayout.setBackgroundColor(
												primaryColor);
											collapsingToolbar
												.setContentScrimColor(primaryColor);
											collapsingToolbar
												.setStatusBarScrimColor(
													primaryDarkColor);
										}
									});
				   }

				   return false;
			   }

			   @Override
			   public
			   boolean onLoadFailed(GlideException exception, Object model,
						 Target<Bitmap> target,
						 boolean isFirstResource) {

				   // On failure the theme colours are used, but here the content scrim gets
				   // colorPrimaryDark, while the success path gives it the primary colour.
				   appBarLayout.setBackgroundColor(ContextCompat
													   .getColor(ActivityAppDetail.this,
														  R.color.colorPrimary));

				   collapsingToolbar.setContentScrimColor(ContextCompat
															  .getColor(ActivityAppDetail.this,
																 R.color.colorPrimaryDark));

				   collapsingToolbar.setStatusBarScrimColor(ContextCompat
																.getColor(ActivityAppDetail.this,
																   R.color.colorPrimaryDark));
				   return false;
			   }
		   })
		   .into(headerIcon);

		// The same icon URI is also handed to the header controller, separately from the Glide
		// load above.
		headerController.loadIcon(app.iconUri);
	}

	@Override
	public
	void onPackageAdded(PackageDetails app) {
		// ignored
	}

	@Override
	public
	void onPackageRemoved(String packageName) {
		// Packages are matched by package name. The null check covers an event arriving when no
		// package is loaded.
		if (app != null && app.packageName
			.equals(packageName)) {
			// the shown package was removed
			finish();
		}
	}

	@Override
	public
	void onPremiumState(boolean isPremium) {
		// ignored
	}

	@Override
	public
	void onError(int responseCode) {
		// The billing response code is added in parentheses; code 3, for example, gives the error
		// text followed by " (3)".
		String msg = getString(R.string.error_purchase) + " (" + responseCode + ")";
		// Falls back to a toast when there is no coordinator layout to host a snackbar.
		if (coordinatorLayout != null) {
			ViewUtils.showLongSnackbar(coordinatorLayout, msg);
		}
		else {
			ViewUtils.showToast(this, msg);
		}
	}

	@Override
	public
	void onPackageChanged(PackageDetails updatedApp) {
		if (app != null && app.packageName
			.equals(updatedApp.packageName)) {

			// Only the two enabled fields are copied onto the existing app object, which is
			// updated in place rather than replaced; the header buttons are then redrawn from it.
			app.enabled = updatedApp.enabled;
			app.enabledState = updatedApp.enabledState;

			if (headerController != null) {
				headerController.updateButtons();
			}
		}
	}

	@Override
	public
	void onDone() {
		setupPages();
	}

	@Override
	public
	boolean canToggle() {
		// A non-premium user gets the purchase flow started, and this call returns false whatever
		// the purchase outcome, so the requested toggle is not applied.
		if (BillingManager.isPremium()) {
			return true;
		}
		BillingManager.buyPremium(this, this);
		return false;
	}

	@Override
	public
	void onPurchaseSuccess() {
		String msg = getString(R.string.text_purchase_completed);
		if (coordinatorLayout != null) {
			ViewUtils.showShortSnackbar(coordinatorLayout, msg);
		}
		else {
			ViewUtils.showToast(this, msg);
		}
	}

	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// BillingManager handles the result first; default handling runs only when it reports the
		// result was not its own.
		if (!BillingManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail);

		coordinatorLayout = findViewById(R.id.coordinator_layout);
		appBarLayout = findViewById(R.id.appbar);
		collapsingToolbar = findViewById(R.id.collapsing_toolbar);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_up);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		final TextView titleTextView = findViewById(R.id.activity_app_header_title);
		final TextView subtitleTextView = findViewById(R.id.activity_app_header_subtitle);
		headerIcon = findViewById(R.id.activity_app_header_icon);

		final String packageName = getIntent().getStringExtra("app");
		if (packageName == null) {
			ViewUtils.showToast(this, getString(R.string.error_bundle_no_package_name));
			finish();
			return;
		}

		// If the package cannot be found, the early return leaves the header, pager and tabs
		// unset; onDestroy does not touch them.
		app = AppListLoader.findOrLoadApp(this, packageName);
		if (app == null) {
			ViewUtils.showToast(this, getString(R.string.error_app_not_found, packageName));
			finish();
			return;
		}

		viewPager = findViewById(R.id.view_pager);
		// The header controller must exist before pagerAdapter, whose createHeaderView returns its
		// view.
		headerController = new AppInfoView(this, viewPager, coordinatorLayout, app);
		titleTextView.setText(app.appLabel);
		subtitleTextView.setText(app.packageName);

		loadHeaderImage();

		viewPager.setOffscreenPageLimit(1);

		// The info title goes in at index 0, before any component titles from setupPages.
		pageTitles.add(R.string.fragment_title_app_info);
		pagerAdapter = new SectionPagerAdapter() {
			@Override
			public
			CharSequence getPageTitle(int position) {
				return getString(pageTitles.get(position));
			}

			@Override
			public
			View createHeaderView() {
				return headerController.view;
			}
		};

		tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// Kept hidden until setupPages has filled the pager and fades it in.
		viewPager.setAlpha(0f);
		tabLayout.setAlpha(0f);

		// This activity is the task's listener; its onDone builds the component pages.
		new DisableComponentsTask(this, app, this).execute();

		// onPremiumState ignores the answer; canToggle reads the premium status from
		// BillingManager.isPremium instead.
		BillingManager.checkPremium(this, this);
	}

	@Override
	protected
	void onDestroy() {
		super.onDestroy();

		// Billing is disconnected and the listener removed even when onCreate finished early or
		// setupPages never registered it.
		BillingManager.disconnect(this);

		Application application = Application.getInstance();
		if (application != null) {
			application.unregisterListener(this);
		}
	}

	@Override
	public
	boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// After going back, the home item is still passed to the superclass, and its
				// result is returned.
				onBackPressed();
				return super.onOptionsItemSelected(item);
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
}
