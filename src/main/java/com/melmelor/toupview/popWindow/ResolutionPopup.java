/*
 * Shows a focusable popup with an info line and a vertical, divided list of frame sizes, one
 * button per size. Callers pass the list with setSizes, the highlighted row with setSelectedIndex
 * and one click listener shared by every row. Each button carries its row position as its tag, so
 * that listener can tell which size was picked. setSizes does not notify the adapter, so the list
 * has to be set before the list is first laid out, or be followed by setSelectedIndex, whose full
 * rebind picks it up.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bms.bmspix.R;

import java.util.List;

public class ResolutionPopup extends PopupWindow {
	private List<Size> sizes;
	private int selectedIndex;
	private Context context;
	private View contentView;
	private TextView infoView;
	private ResolutionAdapter adapter;
	private View.OnClickListener itemClickListener;

	public ResolutionPopup(Context ctx) {
		super(ctx);
		this.context = ctx;
		// Inflated without a parent because the popup, not a view group, hosts it.
		this.contentView = LayoutInflater.from(ctx).inflate(R.layout.panel_resolution_list, null, false);

		this.setContentView(this.contentView);
		this.setFocusable(true);

		initViews();

	}

	private void initViews() {
		RecyclerView recyclerView = this.contentView.findViewById(R.id.list);
		infoView = this.contentView.findViewById(R.id.tv_info);

		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		// Divider between the rows
		recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
		recyclerView.setAdapter(adapter = new ResolutionAdapter());

	}

	/**
	 * An index outside the list leaves no row activated after the rebind.
	 */
	public void setSelectedIndex(int i) {
		selectedIndex = i;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void setInfo(String info) {
		infoView.setText(info);
	}

	public void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	public void setSizes(List<Size> sizes) {
		this.sizes = sizes;
	}

	private class ResolutionAdapter extends RecyclerView.Adapter<ResolutionHolder> {

		@NonNull
		@Override
		public ResolutionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.panel_resolution_item, parent, false);
			return new ResolutionHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull ResolutionHolder holder, int position) {
			// Set on every bind because holders are recycled across rows.
			holder.button.setOnClickListener(itemClickListener);
			holder.button.setActivated(selectedIndex == position);
			holder.bind(position, sizes.get(position).toString());
		}

		@Override
		public int getItemCount() {
			return sizes.size();
		}

	}

	private static class ResolutionHolder extends RecyclerView.ViewHolder {
		public final Button button;

		public ResolutionHolder(View view) {
			super(view);
			button = view.findViewById(R.id.content);
		}

		public void bind(int position, String info) {
			button.setText(info);
			// The tag is the boxed adapter position, e.g. 2 for the third size, and the shared
			// listener reads it back.
			button.setTag(position);
		}
	}
}
