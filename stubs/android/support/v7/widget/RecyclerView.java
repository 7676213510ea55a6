/*
 * Stand-in for the support library v7 RecyclerView, which no reachable registry serves.
 * A small working replacement with only the members this app calls: it lays out every
 * item its adapter gives, one under the other, and rebinds them on notifyDataSetChanged().
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

	private Adapter<?> adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		setOrientation(layoutManager.orientation);
	}

	public void setAdapter(Adapter<?> adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		adapter.recyclerView = this;
		bindItems();
	}

	private <VH extends ViewHolder> void bindItems(Adapter<VH> adapter) {
		removeAllViews();
		for (int position = 0; position < adapter.getItemCount(); position++) {
			VH holder = adapter.onCreateViewHolder(this, 0);
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			addView(holder.itemView);
		}
	}

	void bindItems() {
		bindItems(adapter);
	}

	public abstract static class LayoutManager {
		int orientation = VERTICAL;
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract int getItemCount();

		public abstract VH onCreateViewHolder(android.view.ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.bindItems();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getPosition() {
			return position;
		}
	}
}
