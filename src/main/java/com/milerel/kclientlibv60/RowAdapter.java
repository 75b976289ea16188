package com.milerel.kclientlibv60;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a Looper in its grid: each cell shows the view of one row (its controls, built when
 * the row is first shown) at the row's own width and height, or the Looper's cell size. A tap
 * selects the row; a long press selects it and raises the Looper's X18.
 */
public class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	final LooperControl looper;

	public RowAdapter(LooperControl looper)
	{
		this.looper = looper;
	}

	@Override
	public int getItemCount()
	{
		return looper.adapterRowCount.get();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		CMyFormDlg form = looper.form;
		ControlList row = looper.rows[position];
		IntPair size = looper.cellSizes[form.layoutIndex];
		int width = form.toDevice((looper.columnWidths != null && looper.columnWidths[position] >= 0) ? looper.columnWidths[position] : size.width, 1);
		int height = form.toDevice((looper.rowHeights != null && looper.rowHeights[position] >= 0) ? looper.rowHeights[position] : size.height, 2);
		FrameLayout cell = (FrameLayout) holder.itemView;
		cell.setLayoutParams(new RecyclerView.LayoutParams(width, height));
		cell.removeAllViews();
		if (row.view == null)
		{
			row.view = new CellLayout(form, null, form);
			row.createViews();
		}
		else if (row.view.getParent() != null)
			((ViewGroup) row.view.getParent()).removeView(row.view);
		CellLayout view = (CellLayout) row.view;
		view.layoutWidth = width;
		view.layoutHeight = height;
		cell.addView(view, new FrameLayout.LayoutParams(width, height));
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!looper.form.eventRunning)
					looper.selectRow(holder.getAdapterPosition(), false);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (!looper.form.eventRunning && (looper.itemEvent || looper.longClickEvent))
				{
					looper.selectRow(holder.getAdapterPosition(), false);
					looper.form.setActiveControl(looper);
					looper.fireLongClick();
				}
				return true;
			}
		});
	}
}
