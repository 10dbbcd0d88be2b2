/*
 * Base for banner ads that adds a banner view to the shared RelativeLayout and forwards clicks to
 * native code. showBanner and hideBanner flip a shown flag on the calling thread, then post the
 * view add or remove to the UI thread. onClick posts nativeOnClick to the game thread. The thread
 * runner and the layout are fetched from GameContext at each use; if one is missing, an error is
 * logged and the work is skipped.
 */
package com.ixvotix.core.regularbanner;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.GameContext;
import com.zf3.core.ZLog;
import com.zf3.threads.GameThreadRunner;

public abstract class AndroidRegularBanner {
	/**
	 * Guards against a double add or remove. It is set before the UI work is posted, so two
	 * showBanner calls in a row post only one addView. It is volatile so a change made on one
	 * thread is seen by a later call on another.
	 */
	private volatile boolean m_adIsShown = false;

	protected final ZAdContext m_context;

	public AndroidRegularBanner(final ZAdContext context) {
		this.m_context = context;
	}

	protected Activity getMainActivity() {
		return GameContext.getInstance().getActivity();
	}

	protected void runOnUiThread(Runnable action) {
		final GameThreadRunner gtr = GameContext.getInstance().get(GameThreadRunner.class);
		if (gtr == null) {
			ZLog.error("Ads", "Thread manager is not set.");
		} else {
			gtr.runOnUIThread(action);
		}
	}

	protected void runOnGameThread(Runnable action) {
		final GameThreadRunner gtr = GameContext.getInstance().get(GameThreadRunner.class);
		if (gtr == null) {
			ZLog.error("Ads", "Thread manager is not set.");
		} else {
			gtr.runOnGameThread(action);
		}
	}

	/**
	 * Wrap-content params aligned to the parent's bottom edge and centred horizontally.
	 */
	protected RelativeLayout.LayoutParams getLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.alignWithParent = true;
		return params;
	}

	protected void addView(View view) {
		RelativeLayout parentLayout = GameContext.getInstance().get(RelativeLayout.class);
		if (parentLayout == null) {
			ZLog.error("Ads", "Layout is not set.");
		} else {
			parentLayout.addView(view);
		}
	}

	protected void removeView(View view) {
		RelativeLayout parentLayout = GameContext.getInstance().get(RelativeLayout.class);
		if (parentLayout == null) {
			ZLog.error("Ads", "Layout is not set.");
		} else {
			parentLayout.removeView(view);
		}
	}

	protected void showBanner(final View view) {
		showBanner(view, null);
	}

	/**
	 * additionalAction runs on the UI thread right after addView, and only when view is non-null.
	 * A null view still marks the banner as shown.
	 */
	protected void showBanner(final View view, final Runnable additionalAction) {
		if (!m_adIsShown) {
			m_adIsShown = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						addView(view);
						if (additionalAction != null) {
							additionalAction.run();
						}
					}
				}
			});
		}
	}

	protected void hideBanner(final View view) {
		if (m_adIsShown) {
			m_adIsShown = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						removeView(view);
					}
				}
			});
		}
	}

	/**
	 * Clears the flag without removing any view, so a later showBanner adds a view again.
	 */
	protected void destroyBanner() {
		m_adIsShown = false;
	}

	protected abstract void nativeOnClick();

	protected void onClick() {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				nativeOnClick();
			}
		});
	}
}
