package com.rensatix.android.roboaccordion;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of groups from an AccordionAdapter: each header is followed by its content view.
 * Tapping a header opens its content, which takes the space the headers leave, and closes the group
 * open before; tapping the open header closes it. The change is animated over animDuration ms.
 */
public class RoboAccordionView extends LinearLayout {
    private AccordionListener listener;
    private int animDuration;
    private final List<View> contents = new ArrayList<>();
    private int openPosition = -1;
    private ValueAnimator animator;

    public RoboAccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // An open content has weight 1; during a change the opening and closing weights add up to 1.
        setWeightSum(1);
    }

    public void setAccordionAdapter(AccordionAdapter adapter) {
        removeAllViews();
        contents.clear();
        openPosition = -1;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            final int position = i;
            View header = adapter.getHeaderView(i);
            header.setOnClickListener(v -> toggleGroup(position));
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            View content = adapter.getContentView(i);
            if (content.getId() == NO_ID) content.setId(generateViewId());
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0));
            contents.add(content);
        }
    }

    public void setListener(AccordionListener listener) {
        this.listener = listener;
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    private void toggleGroup(int position) {
        if (animator != null) animator.end();
        final int closing = openPosition;
        final int opening = position == openPosition ? -1 : position;
        openPosition = opening;

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(animDuration);
        animator.addUpdateListener(a -> {
            float fraction = (float) a.getAnimatedValue();
            if (opening != -1) setContentWeight(opening, fraction);
            if (closing != -1) setContentWeight(closing, 1 - fraction);
        });
        animator.start();

        if (listener != null) {
            if (closing != -1) listener.onGroupClosed(closing, contents.get(closing).getId());
            if (opening != -1) listener.onGroupOpened(opening, contents.get(opening).getId());
        }
    }

    private void setContentWeight(int position, float weight) {
        View content = contents.get(position);
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        params.weight = weight;
        content.setLayoutParams(params);
    }
}
