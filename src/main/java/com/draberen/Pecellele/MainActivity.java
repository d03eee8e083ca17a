package com.draberen.Pecellele;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The launcher: lists the app's pages, each with its label and icon, and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
	private static final int[] LABELS = {R.string.Googleplay_1623506544_618efb090f};
	private static final int[] ICONS = {R.drawable.googleplay_1623506544_618efb090f};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		RecyclerView pages = (RecyclerView) findViewById(R.id.pages);
		pages.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		pages.setAdapter(new PageAdapter());
	}

	final void openPage(int position) {
		switch (position) {
			case 0:
				new Googleplay_1623506544_618efb090f().runIntent(this);
				break;
		}
	}

	private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView.findViewById(R.id.label)).setText(LABELS[position]);
			Glide.with(MainActivity.this).load(ICONS[position]).into((ImageView) holder.itemView.findViewById(R.id.icon));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openPage(holder.getAdapterPosition());
				}
			});
		}

		@Override
		public int getItemCount() {
			return LABELS.length;
		}
	}
}
