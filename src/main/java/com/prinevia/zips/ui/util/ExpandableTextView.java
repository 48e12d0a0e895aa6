package com.prinevia.zips.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A TextView that shows a limited number of lines until a click on the expand view opens it to
 * its expanded limit; a second click collapses it again.
 */
public class ExpandableTextView extends TextView {

    private int collapsedLines = Integer.MAX_VALUE;
    private int expandedLines = Integer.MAX_VALUE;
    private boolean expanded = false;
    private boolean expandable = true;
    private CharSequence initializedText;

    private View minimizedIndicator;
    private ImageView expandIndicator;
    private int collapsedIconRes;
    private int expandedIconRes;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        initializedText = text != null ? text : "";
        super.setText(text, type);
    }

    /**
     * The text as last set, independent of how many lines are shown.
     */
    public String getInitializedText() {
        return initializedText != null ? initializedText.toString() : "";
    }

    public void setLineLimits(int collapsedLines, int expandedLines) {
        this.collapsedLines = collapsedLines;
        this.expandedLines = expandedLines;
        refresh();
    }

    public void setCollapsedRange(int collapsedLines, int expandedLines) {
        setLineLimits(collapsedLines, expandedLines);
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        if (!expandable) {
            expanded = false;
        }
        refresh();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Shown while the text is collapsed.
     */
    public void setMinimizedIndicator(View indicator) {
        minimizedIndicator = indicator;
        refresh();
    }

    public void setExpandIndicator(ImageView indicator, int collapsedIconRes, int expandedIconRes) {
        expandIndicator = indicator;
        this.collapsedIconRes = collapsedIconRes;
        this.expandedIconRes = expandedIconRes;
        refresh();
    }

    /**
     * Clicks on the given view toggle between the collapsed and expanded limits.
     */
    public void setOnExpandViewClick(View view) {
        view.setOnClickListener(v -> {
            if (expandable) {
                expanded = !expanded;
                refresh();
            }
        });
    }

    public void refresh() {
        setMaxLines(expanded ? expandedLines : collapsedLines);

        if (minimizedIndicator != null) {
            minimizedIndicator.setVisibility(expandable && !expanded ? View.VISIBLE : View.GONE);
        }

        if (expandIndicator != null) {
            expandIndicator.setImageResource(expanded ? expandedIconRes : collapsedIconRes);
        }
    }
}
