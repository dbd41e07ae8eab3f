/*
 * Shows a list of title and content string pairs, one row per pair, reading the caller's list on
 * each bind rather than copying it.
 */
package com.oblelix.disableapplicationrevamped.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.iamaner.oneclickfreeze.R;

import java.util.List;

public class InfoAdapter extends RecyclerView.Adapter {
	private final List<Pair<String, String>> items;

	public InfoAdapter(List<Pair<String, String>> items) {
		this.items = items;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createInfoViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((InfoViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Pair.first fills the title and Pair.second the content of the row at that position.
	 */
	public void bindItem(InfoAdapter.InfoViewHolder holder, int position) {
		holder.titleView.setText(items.get(position).first);
		holder.contentView.setText(items.get(position).second);
	}

	public InfoViewHolder createInfoViewHolder(ViewGroup parent, int viewType) {
		return new InfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_app_info, parent, false));
	}

	static class InfoViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final TextView contentView;

		InfoViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.title);
			contentView = itemView.findViewById(R.id.content);
		}
	}
}
