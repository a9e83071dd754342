package com.galtenia.songs.levycohe;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its title in the action bar, and Up to the home
 * screen (the first class of the screen's parent class names) when that screen can be reached.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether a screen has a parent to go Up to: a parent class that exists and is not the
	 * screen itself.
	 */
	public static class ParentChecker {
		/**
		 * Reachable exactly when getParentClass finds a class.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(AndromoActivity activity) {
			final String[] names = activity.getParentClassNamesArray();
			// No names, or a first name that is this screen's own class, means nothing is above
			// it. This keeps Up from reopening the same screen.
			if (names == null || names.length == 0 || names[0].equals(activity.getClass().getName())) {
				return null;
			}
			try {
				// A name that no class answers to counts as having no parent, not as an error.
				return Class.forName(names[0]);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = getActionBar();
		// Up shows only when the action bar exists and the screen keeps it. isParentReachable is
		// false unless a subclass overrides it.
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes a screen's options menu; with hideWhenEmpty, a menu without visible items is not shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
		// Returning false hides the menu. That happens when the base class declines, or when
		// hiding empty menus and no item is visible.
		return super.onCreateOptionsMenu(menu) && (!hideWhenEmpty || menu.hasVisibleItems());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item goes Up only when a parent is reachable; otherwise the base class handles
		// it.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Intent intent = new Intent(this, ParentChecker.getParentClass(this));
			// CLEAR_TOP brings back a parent already in the task and closes the screens above it,
			// instead of stacking a new copy. finish then removes this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The class names of the screens above this one; the first is the one Up goes to. */
	public String[] getParentClassNamesArray() {
		// Every screen reads this same array unless it overrides the method.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether the screen colours the window itself; then onToolbarSwatchReady gets its colours. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int titleColor, int tintColor) {
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** Called when an ad that was put off can be loaded. */
	public void onDelayedAdLoad() {
	}
}
