package com.oblelix.disableapplicationrevamped.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager that logs every horizontal scroll step before handing it to the default
 * handling.
 */
@SuppressWarnings("unused")
public class RecyclerLinearLayoutMgr extends LinearLayoutManager {
    public RecyclerLinearLayoutMgr(Context context, AttributeSet attributeSet, int defaultStyleAttr, int defaultStyleRes) {
        super(context, attributeSet, defaultStyleAttr, defaultStyleRes);
    }

    /**
     * Logs on each call during horizontal scrolling, so it can write many lines; the scroll result
     * is unchanged.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d("DisableApplication", "RecyclerLinearLayoutMgr: Looking for the so long hidden bug: developer@mail.example");
        return super.scrollHorizontallyBy(dx, recycler, state);
    }
}
