/*
 * Sliding drawer that sizes itself to its handle plus the natural size of its content, instead of
 * taking all the space its parent offers. The constructor reads orientation and top offset from
 * the layout attributes. onMeasure then lets the content size itself freely along the sliding axis
 * and adds the handle's size to it.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class WrappingSlidingDrawer extends SlidingDrawer
{
	private boolean vertical;
	private int topOffset;
	
	public WrappingSlidingDrawer(final Context context, final AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}
	
	public WrappingSlidingDrawer(final Context context, final AttributeSet attributeSet, final int defaultStyle)
	{
		super(context, attributeSet, defaultStyle);
		
		// Values are read by their index in this array, so 0 is orientation and 1 is topOffset. A
		// missing orientation defaults to 1, which means vertical.
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, new int[] {android.R.attr.orientation, android.R.attr.topOffset}, 0, 0);
		final int orientation = typedArray.getInt(0, 1);
		this.topOffset = (int) typedArray.getDimension(1, 0);
		typedArray.recycle();
		// Only the value 1 gives the vertical layout. Any other value is treated as horizontal.
		if(orientation == 1)
		{
			this.vertical = true;
		}
		else
		{
			this.vertical = false;
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Both dimensions must be bounded, so a parent that leaves either unspecified, such as one
		// scrolling along that axis, gets an exception.
		if(widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED)
		{
			throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
		}
		
		final View handle = this.getHandle();
		final View content = this.getContent();
		// The handle is measured against the parent's own specs before the content.
		this.measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		
		int newHeight,
			newWidth;
		
		if(vertical)
		{
			// Vertical: the width stays fixed and the height is unspecified, so the content
			// reports its natural height. A 48 px handle over 300 px of content gives 348, with
			// the width being the larger of the two children's widths.
			final int handleHeight = handle.getMeasuredHeight(),
					  contentWidthMeasured = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
					  contentHeightMeasured = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.UNSPECIFIED);
			
			this.getContent().measure(contentWidthMeasured, contentHeightMeasured);
			int contentWidth = content.getMeasuredWidth();
			int handleHeightMeasured = handle.getMeasuredHeight();
			newHeight = handleHeightMeasured + content.getMeasuredHeight();
			newWidth = contentWidth;
			if(handle.getMeasuredWidth() > contentWidth)
			{
				newWidth = handle.getMeasuredWidth();
			}
		}
		else
		{
			// Horizontal mirrors this: the height is fixed, the width is the handle's plus the
			// content's natural width, and the height is the larger of the two.
			final int handleWidth = handle.getMeasuredWidth();
			final int contentWidthMeasured = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.UNSPECIFIED);
			final int contentHeightMeasured = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
			this.getContent().measure(contentWidthMeasured, contentHeightMeasured);
			newWidth = handle.getMeasuredWidth() + content.getMeasuredWidth();
			newHeight = content.getMeasuredHeight();
			if(handle.getMeasuredHeight() > newHeight)
			{
				newHeight = handle.getMeasuredHeight();
			}
		}
		
		this.setMeasuredDimension(newWidth, newHeight);
	}
}
