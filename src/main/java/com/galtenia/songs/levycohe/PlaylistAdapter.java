package com.galtenia.songs.levycohe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track marked. A tap and a long press are
 * handed to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int currentColor;
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		// getColor with a theme argument needs API 23 or later.
		this.currentColor = context.getResources().getColor(R.color.current_row, null);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since any row may carry the current mark.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final TrackViewHolder row = (TrackViewHolder)holder;
		final AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// 0 is transparent, which clears the mark from a recycled row.
		row.itemView.setBackgroundColor(position == playlist.getCurrentIndex() ? currentColor : 0);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.item_title);
			description = itemView.findViewById(R.id.item_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) while the row is being removed or the data
			// reset; listeners get it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The same index rule as for a tap applies here.
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
