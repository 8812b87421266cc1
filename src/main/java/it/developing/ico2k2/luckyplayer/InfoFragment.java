/*
 * Shows read-only information as a vertical stack of rows inside a scroll view. onCreateView
 * builds the container and keeps it in rows, and onViewCreated then calls the listener, which is
 * where callers can add rows through setSummaryText and setCheckBoxState. Both add methods need
 * rows, so they work only after the view exists, and each call appends without removing earlier
 * rows.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A scrolling list of rows, each a title with a summary or a check box.
 */
public class InfoFragment extends Fragment {
    protected LinearLayout rows;
    protected OnViewCreatedListener listener;

    /**
     * Set this before the fragment's view is created, or onViewCreated finds no listener and
     * nobody is told.
     */
    public void setListener(OnViewCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ScrollView holds a single direct child, so every row goes into the one LinearLayout it
        // wraps.
        ScrollView scroll = new ScrollView(getActivity());
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.default_medium_margin);
        rows.setPadding(pad, pad, pad, pad);
        scroll.addView(rows);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null)
            listener.onViewCreated(savedInstanceState);
    }

    public void setSummaryText(String title, String summary) {
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        TextView summaryView = new TextView(getActivity());
        summaryView.setText(summary);
        rows.addView(titleView);
        rows.addView(summaryView);
    }

    /** A null state means unknown: the box is then shown disabled. */
    public void setCheckBoxState(String title, Boolean state) {
        CheckBox box = new CheckBox(getActivity());
        box.setText(title);
        box.setChecked(Boolean.TRUE.equals(state));
        // Not clickable, so the box only reports a state and the user cannot toggle it.
        box.setClickable(false);
        box.setEnabled(state != null);
        rows.addView(box);
    }

    public interface OnViewCreatedListener {
        void onViewCreated(Bundle savedState);
    }
}
