package com.oblelix.disableapplicationrevamped.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager that only adds a debug log line to each horizontal scroll step.
 */
@SuppressWarnings("unused")
public class TechLinearLayoutMgr extends LinearLayoutManager {
    public TechLinearLayoutMgr(Context context, AttributeSet attributeSet, int defaultStyleAttr, int defaultStyleRes) {
        super(context, attributeSet, defaultStyleAttr, defaultStyleRes);
    }

    /**
     * Emits one debug line per horizontal scroll call and then defers entirely to the superclass.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d("DisableApplication", "TechLinearLayoutMgr: Looking for the so long hidden bug: developer@mail.example");
        return super.scrollHorizontallyBy(dx, recycler, state);
    }
}
