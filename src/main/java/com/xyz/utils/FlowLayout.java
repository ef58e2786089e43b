package com.xyz.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewGroup that lays its children out left to right and wraps them into a new row when the
 * row is full, like words in a line of text. setAdapter fills it with one view per item, inflated
 * from a layout; each item view carries its item as its tag.
 */
public class FlowLayout extends ViewGroup {
	/**
	 * 1 centres every row; any other value keeps the rows on the left.
	 */
	private int alignByCenter = 0;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAlignByCenter(int alignByCenter) {
		this.alignByCenter = alignByCenter;
		requestLayout();
	}

	/**
	 * Replaces the children with one view per item.
	 *
	 * @param list     the items
	 * @param layoutId the layout of one item
	 * @param itemView fills in each item's view
	 * @param listener set on each item view when not null
	 */
	public <T> void setAdapter(List<T> list, int layoutId, ItemView<T> itemView, View.OnClickListener listener) {
		// Cleared first, so a null list leaves the layout empty.
		removeAllViews();
		if (list == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < list.size(); i++) {
			T item = list.get(i);
			// Inflated against this layout without attaching, so the item's margins come through
			// generateLayoutParams(AttributeSet).
			View view = inflater.inflate(layoutId, this, false);
			itemView.getCover(item, new ViewHolder(view), view, i);
			// Set after getCover, so the item replaces any tag getCover put on the item view
			// itself.
			view.setTag(item);
			if (listener != null) {
				view.setOnClickListener(listener);
			}
			addView(view);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit every child fits on one row.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;
		int lineHeight = 0;
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the whole width, not the room left in its row; the
			// row break is decided after.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// lineWidth > 0 puts a child wider than the row on a row of its own, with no empty row
			// before it. For example, with 300 free and children 120, 120 and 100 wide, margins
			// included, the third starts a second row.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				// Starts a new row.
				width = Math.max(width, lineWidth);
				height += lineHeight;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		width = Math.max(width, lineWidth) + getPaddingLeft() + getPaddingRight();
		height += lineHeight + getPaddingTop() + getPaddingBottom();

		// resolveSize keeps the widest row within an AT_MOST limit.
		setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the same break rule as onMeasure, on the actual width; the two must change together
		// or the rows will not match the measured height.
		int maxLineWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		List<View> line = new ArrayList<View>();
		int lineWidth = 0;
		int lineHeight = 0;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				layoutLine(line, lineWidth, maxLineWidth, top);
				top += lineHeight;
				line.clear();
				lineWidth = 0;
				lineHeight = 0;
			}
			line.add(child);
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// The loop lays out a row only when the next child does not fit, so the last row is laid
		// out here; an empty list lays out nothing.
		layoutLine(line, lineWidth, maxLineWidth, top);
	}

	private void layoutLine(List<View> line, int lineWidth, int maxLineWidth, int top) {
		int left = getPaddingLeft();
		// A row as wide as the space, or wider, stays on the left, so the offset is never
		// negative. For example, a 240 row in 300 starts 30 in.
		if (alignByCenter == 1 && lineWidth < maxLineWidth) {
			left += (maxLineWidth - lineWidth) / 2;
		}
		for (View child : line) {
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childLeft = left + lp.leftMargin;
			int childTop = top + lp.topMargin;
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
					childTop + child.getMeasuredHeight());
			// Advances by width plus both margins, the same sum that decided the row break.
			left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	/**
	 * Measuring and layout cast to MarginLayoutParams; returning false here makes addView convert
	 * other params through generateLayoutParams(p).
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	/**
	 * Fills in the view of one item.
	 */
	public static abstract class ItemView<T> {
		/**
		 * @param item     the item
		 * @param holder   reaches the views inside the item view
		 * @param inflate  the item view
		 * @param position the item's index in the list
		 */
		protected abstract void getCover(T item, ViewHolder holder, View inflate, int position);
	}

	/**
	 * Reaches the views inside one item view.
	 */
	public static class ViewHolder {
		private View convertView;

		public ViewHolder(View convertView) {
			this.convertView = convertView;
		}

		public void setText(int viewId, String text) {
			TextView textView = (TextView) convertView.findViewById(viewId);
			textView.setText(text);
		}
	}
}
