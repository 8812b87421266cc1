/*
 * Alert-dialog builder whose content is a fixed row: an indeterminate spinner next to a message
 * label. Both setMessage overloads write into that label instead of the standard message area.
 * setView throws, so the row can't be replaced. The label is created in initLayout during
 * construction, so message setters work only after the constructor has finished.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogBuilder extends DialogBuilder {
	protected TextView messageView;

	public ProgressDialogBuilder(Context context) {
		super(context);
		initLayout(context);
	}

	protected void initLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);
		int pad = context.getResources().getDimensionPixelSize(R.dimen.default_medium_margin);
		layout.setPadding(pad, pad, pad, pad);

		final ProgressBar progress = new ProgressBar(context);
		progress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progress.setIndeterminate(true);

		messageView = new TextView(context);
		// A weight of 1 lets the message take the width left beside the spinner, and left padding
		// spaces it from the spinner.
		messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		messageView.setPadding(pad, 0, 0, 0);

		layout.addView(progress);
		layout.addView(messageView);

		// Goes through super.setView because this class's own setView(View) throws.
		super.setView(layout);
	}

	@Override
	public AlertDialog.Builder setMessage(int message) {
		// Returns this builder, so message calls chain like the standard ones.
		return setMessageResource(message);
	}

	@Override
	public AlertDialog.Builder setView(View contentView) {
		return setViewUnsupported(contentView);
	}

	public ProgressDialogBuilder setMessageResource(int message) {
		messageView.setText(message);
		return this;
	}

	/**
	 * Always throws UnsupportedOperationException; content can only be set through initLayout.
	 */
	public ProgressDialogBuilder setViewUnsupported(View contentView) {
		throw new UnsupportedOperationException("You can't call setView()");
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		return setMessageText(message);
	}

	public ProgressDialogBuilder setMessageText(CharSequence message) {
		messageView.setText(message);
		return this;
	}
}
