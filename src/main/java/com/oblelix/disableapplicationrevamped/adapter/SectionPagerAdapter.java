/*
 * Pager whose page 0 is a header made by the subclass and whose page n holds a RecyclerView for
 * pageAdapters[n - 1]. RecyclerViews are created once per position and cached, and destroyItem
 * only detaches them, so a returning page keeps its list. A page gets its adapter only when first
 * selected, after a delay and with a fade-in.
 */
package com.oblelix.disableapplicationrevamped.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.iamaner.oneclickfreeze.R;

import java.util.List;

public abstract class SectionPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	private final SparseArrayCompat<RecyclerView> pageViews;
	private List<RecyclerView.Adapter> pageAdapters;

	protected SectionPagerAdapter() {
		pageViews = new SparseArrayCompat<>();
	}

	@Override
	public int getCount() {
		// With no adapters set only the header page exists; three adapters give four pages.
		return pageAdapters != null ? pageAdapters.size() + 1 : 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// instantiateItem returns the page view itself as the key.
		return o == view;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// the first page shows the header view
		if (position == 0) {
			// The header is built anew each time its page is instantiated.
			View view = createHeaderView();
			container.addView(view);
			return view;
		}
		RecyclerView recyclerView = pageViews.get(position);
		if (recyclerView == null) {
			RecyclerView newRecyclerView = (RecyclerView) LayoutInflater.from(container.getContext()).inflate(R.layout.recycler_view, container, false);
			newRecyclerView.setHasFixedSize(true);
			container.addView(newRecyclerView);
			pageViews.put(position, newRecyclerView);
			return newRecyclerView;
		} else {
			container.addView(recyclerView);
			return recyclerView;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public abstract View createHeaderView();

	public void setAdapters(List<RecyclerView.Adapter> pageAdapters) {
		this.pageAdapters = pageAdapters;
		notifyDataSetChanged();
	}

	@Override
	public void onPageSelected(final int position) {
		if (position == 0) return;
		final RecyclerView recyclerView;
		// Only a cached page without an adapter gets one, so reselecting a page does nothing and a
		// page not yet instantiated is skipped.
		if ((recyclerView = pageViews.get(position)) != null && recyclerView.getAdapter() == null) {
			// After 220 ms the list is made transparent, given its adapter and faded in over 200
			// ms.
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					recyclerView.setAlpha(0f);
					recyclerView.animate().alpha(1f).setDuration(200);
					recyclerView.setAdapter(pageAdapters.get(position - 1));
				}
			}, 220);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
