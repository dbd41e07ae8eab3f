/*
 * Draws a thumb 48dp tall on the right edge at the current scroll offset, and lets a touch that
 * goes down in the rightmost 24dp drag the list. A drag turns the finger's y, as a fraction of the
 * view height, into an adapter position and scrolls the LinearLayoutManager there. When the
 * adapter implements SectionTextProvider, draw shows that position's text in a bubble beside the
 * thumb. onTouchEvent sets the dragging flag and scrollToFraction sets sectionText; draw reads
 * both, and up or cancel clears both.
 */
package com.oblelix.disableapplicationrevamped.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iamaner.oneclickfreeze.R;

/**
 * RecyclerView with a scroll thumb on its right edge: dragging along that edge scrolls the list,
 * and while dragging a bubble shows the adapter's section text for the row in view.
 */
public class FastScrollRecyclerView extends RecyclerView {

    public interface SectionTextProvider {
        String getSectionText(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean dragging;
    private String sectionText;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32 * density);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Taking a down on the track away from child rows sends the rest of the gesture to
        // onTouchEvent.
        return isOnTrack(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a down can start a drag; later moves keep scrolling through the flag, even once the
        // finger leaves the strip.
        if (isOnTrack(e)) dragging = true;
        if (!dragging) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollToFraction(e.getY() / getHeight());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                sectionText = null;
                invalidate();
                break;
        }
        return true;
    }

    private boolean isOnTrack(MotionEvent e) {
        // With density 2 and a width of 1080 px, the track starts at x = 1032.
        return e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() >= getWidth() - 24 * density;
    }

    private void scrollToFraction(float fraction) {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int count = adapter.getItemCount();
        // The fraction is clamped to 0..1, multiplied by count and capped at count - 1: with 45
        // items, a fraction of 1 gives 45, capped to 44, and 0.5 gives 22.
        int position = Math.min(count - 1, (int) (Math.max(0f, Math.min(1f, fraction)) * count));
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (adapter instanceof SectionTextProvider) {
            sectionText = ((SectionTextProvider) adapter).getSectionText(position);
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range <= 0) return;
        float thumbHeight = 48 * density;
        // top runs from 0 to height - thumbHeight as the offset runs from 0 to range: height 800,
        // a thumb of 96 and half the range give top 352.
        float top = (getHeight() - thumbHeight) * computeVerticalScrollOffset() / range;
        canvas.drawRect(getWidth() - 6 * density, top, getWidth(), top + thumbHeight, thumbPaint);
        if (dragging && sectionText != null) {
            float radius = 32 * density;
            float centerX = getWidth() - 24 * density - radius;
            // Near the top, max keeps the bubble from being cut off above the view.
            float centerY = Math.max(radius, top + thumbHeight / 2);
            canvas.drawCircle(centerX, centerY, radius, thumbPaint);
            // Moving the baseline down by half of ascent + descent centres the glyphs on centerY.
            canvas.drawText(sectionText, centerX, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
