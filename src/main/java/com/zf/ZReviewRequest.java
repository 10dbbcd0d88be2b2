package com.zf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shows a three-way review prompt and reports the choice to native code.
 */
public class ZReviewRequest {

	// Parameters initialized during construction.
	private Activity activity;
	private GLSurfaceView view;

	public ZReviewRequest(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}

	/**
	 * Native methods called when the user responds to the review request.
	 */
	private native void pressedYes();
	/**
	 * These must run on the GL thread, so every dialog callback below routes through
	 * view.queueEvent.
	 */
	private native void pressedDontAsk();
	private native void pressedRemindMeLater();

	/**
	 * Shows a review request dialog. */
	public void showReviewRequest(final String title, final String message,
			final String remindButton, final String yesButton, final String noButton) {
		// Run the following code on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built and shown on the UI thread, since dialogs cannot be created from the GL
				// thread.
				AlertDialog alertDialog = ZActivities.newAlertDialogBuilder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Report yes and never ask again.
										// Queue a native callback event on the GL thread.
										view.queueEvent(new Runnable() {
											@Override
											public void run() {
												// Yes is reported first, then don't-ask, so native
												// code records both.
												pressedYes();
												pressedDontAsk();
											}
										});
									}
								})
						.setNeutralButton(remindButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Remind the user later when the user responds neutrally.
										// Queue a native callback event on the GL thread.
										view.queueEvent(new Runnable() {
											@Override
											public void run() {
												pressedRemindMeLater();
											}
										});
									}
								})
						.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Never remind again when the user responds with no.
										// Queue a native callback event on the GL thread.
										view.queueEvent(new Runnable() {
											@Override
											public void run() {
												pressedDontAsk();
											}
										});
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Remind the user later when the user responds with cancel.
										// Queue a native callback event on the GL thread.
										view.queueEvent(new Runnable() {
											@Override
											public void run() {
												pressedRemindMeLater();
											}
										});
									}
								})
						.create();
				// Widen the window when shown so that the positive button fits.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {
								AlertDialog alertDialog = (AlertDialog) dialogInterface;
								View windowRoot = alertDialog.getWindow().getDecorView();
								// Measured in onShow because the decor view has no width before
								// layout.
								final int windowWidth = windowRoot.getWidth();
								Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
								// Required width is the button's right edge plus its right padding
								// plus the decor's side paddings. A right edge of 600, padding 16
								// and decor paddings of 24 each give 664, so a 640-wide window is
								// widened to 664.
								int messageWidth = positiveButton.getRight() +
										positiveButton.getPaddingRight() +
										windowRoot.getPaddingLeft() +
										windowRoot.getPaddingRight();
								// The window is narrower than the positive button needs.
								if (windowWidth < messageWidth) {
									alertDialog.getWindow().setLayout(messageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
								}
							}
						});
				alertDialog.show();
			}
		});
	}
}
