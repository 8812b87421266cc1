/*
 * Builds a horizontal strip of selectable tabs with an optional overflow button and an
 * accent-coloured line underneath. The constructor puts a weighted HorizontalScrollView holding
 * tabContainer beside moreButton, and the baseline view below that row. addTab binds a click
 * handler, then adds the tab to tabContainer and to tabs; a click deselects every tab, selects the
 * clicked one, records its index and tells the listener. The first tab added is selected at once
 * through performClick, so if no listener is set yet that first selection reaches no one.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A view which holds multiple tabs.
 */
public class TabsView extends LinearLayout
{
    protected Context context;
    protected ArrayList<Tab> tabs;
    protected LinearLayout tabContainer;
    protected ImageButton moreButton;
    protected OnTabViewSelectedListener listener;
    /**
     * Index of the last clicked tab; stays 0 until a click occurs, including when there are no
     * tabs.
     */
    protected int selectedTab;

    /**
     * onTabUnselected fires when the already-selected tab is clicked again, although it stays
     * selected; onTabSelected fires otherwise.
     */
    public interface OnTabViewSelectedListener
    {
        void onTabUnselected(Tab tab, int position);
        void onTabSelected(Tab tab, int position);
    }

    public static class Tab extends LinearLayout
    {
        protected TextView label;

        public Tab(Context context)
        {
            super(context);
            int margin = getResources().getDimensionPixelSize(R.dimen.default_extra_small_margin);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // No bottom margin, so tabs reach down to the baseline drawn under the row.
            params.setMargins(margin, margin, margin, 0);

            setLayoutParams(params);
            setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.tab_min_width));
            setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.tab_min_height));
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setFocusable(true);
            setBackgroundResource(R.drawable.tab);

            label = new TextView(context);
            label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            label.setGravity(Gravity.CENTER);
            addView(label);
        }

        public Tab(Context context, CharSequence label)
        {
            this(context);
            setText(label);
        }

        public CharSequence getText()
        {
            return label.getText();
        }

        public void setText(CharSequence text)
        {
            label.setText(text);
        }
    }


    public TabsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.tabs = new ArrayList<Tab>();

        setOrientation(VERTICAL);

        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        HorizontalScrollView tabScroller = new HorizontalScrollView(context);
        // Zero width with weight 1 lets the scroller take all width the more button does not need.
        tabScroller.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        container.addView(tabScroller);

        moreButton = new ImageButton(context);
        moreButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        moreButton.setImageResource(R.drawable.ic_more_material_dark);
        // Hidden until setMoreVisible(true) is called.
        moreButton.setVisibility(GONE);
        container.addView(moreButton);

        View baseline = new View(context);
        baseline.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.default_extra_small_margin)));
        baseline.setBackgroundResource(R.color.colorAccentRed);

        tabContainer = new LinearLayout(context);
        tabContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        tabContainer.setOrientation(HORIZONTAL);
        tabScroller.addView(tabContainer);

        addView(container);
        addView(baseline);
    }

    /**
     * Until this is called the more button has no click handler; popup items are routed to the
     * activity's options-menu handler.
     */
    public void setupMoreMenu(final Activity activity, final int menuResId)
    {
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(context, view);
                activity.getMenuInflater().inflate(menuResId, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return activity.onOptionsItemSelected(item);
                    }
                });
                menu.show();
            }
        });
    }

    public void addTab(Tab tab)
    {
        // Binding before adding means tabs.size() equals the index this tab will get, and lets
        // bindTab detect the first tab; adding first would give 1-based positions and skip
        // auto-selection.
        bindTab(tab, tabs.size());
        tabContainer.addView(tab);
        tabs.add(tab);
    }

    protected void bindTab(final Tab tab, final int position)
    {
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before the loop clears every tab, otherwise it would always be false.
                boolean wasSelected = v.isSelected();

                for (Tab t : tabs)
                    t.setSelected(false);

                v.setSelected(true);
                selectedTab = position;

                if (listener != null)
                {
                    if (wasSelected)
                        listener.onTabUnselected(tab, position);
                    else
                        listener.onTabSelected(tab, position);
                }
            }
        });

        // Only the first tab added is selected automatically.
        if (tabs.size() == 0)
        {
            tab.performClick();
        }
    }

    public void setMoreVisible(boolean visible)
    {
        moreButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public int getCurrentTab() {
        return selectedTab;
    }

    public void setOnTabViewSelectedListener(OnTabViewSelectedListener listener) {
        this.listener = listener;
    }
}
