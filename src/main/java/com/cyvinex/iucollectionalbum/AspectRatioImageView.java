/*
 * Keeps the drawable's intrinsic aspect ratio while the view is measured. The matchDimensions flag
 * chooses which sides follow the image, and the size can be capped at a fraction of a chosen
 * ancestor's size. The constructor reads the styled attributes once into final fields, and
 * onMeasure uses them on every pass. When a flag, the drawable or its intrinsic size is missing,
 * measurement falls back to plain ImageView behaviour.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// matchDimensions is read as bit flags: bit 1 turns on matchWidth and bit 2 turns on
		// matchHeight, so 3 sets both and 0 (the default) sets neither.
		this.matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0) & 1) == 1;
		this.matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0) & 2) == 2;
		// -1 means no ancestor was configured, and it turns off the cap in onMeasure.
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int horizontalAdjust = this.getPaddingLeft() + this.getPaddingRight();
		int verticalAdjust = this.getPaddingTop() + this.getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalAdjust;
		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalAdjust;
		double maxWidth = -1, maxHeight = -1;
		// Limit the available size to a fraction of the ancestor with the configured id
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up from the direct parent and stops at the first ancestor whose id matches; if
			// none matches, no cap applies.
			for (ViewParent vp = this.getParent(); vp != null; vp = vp.getParent()) {
				View v = (View) vp;
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// Uses the ancestor's fixed layout size when it is positive, otherwise its
						// measured size from an earlier pass. For example, a width of 1000, a
						// ratio of 0.5 and padding of 20 give a maxWidth of 480; a cap of zero or
						// less is ignored.
						maxWidth = widthRatio * (lp.width > 0 ? lp.width : v.getMeasuredWidth()) - horizontalAdjust;
						maxHeight = heightRatio * (lp.height > 0 ? lp.height : v.getMeasuredHeight()) - verticalAdjust;
						if (maxWidth > 0 && width > maxWidth) width = maxWidth;
						if (maxHeight > 0 && height > maxHeight) height = maxHeight;
					}
					break;
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double dWidth = d.getIntrinsicWidth(), dHeight = d.getIntrinsicHeight();
				if (dWidth > 0 && dHeight > 0) {
					// With both flags set, the drawable is scaled by the smaller factor so it fits
					// both sides. For example, 400x300 of space and a 200x100 drawable give
					// factors 2 and 3, so the ratio is 2 and the result is exactly 400x200 plus
					// padding.
					double ratio = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + dWidth * ratio) + horizontalAdjust, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (0.5 + dHeight * ratio) + verticalAdjust, MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchWidth) {
				double dWidth = d.getIntrinsicWidth();
				// Only the width is matched: the width keeps the parent's mode and the height is
				// derived exactly. For example, a width of 300 and a 150x100 drawable give a
				// height of 200; adding 0.5 before the cast rounds to the nearest pixel.
				if (dWidth > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(width) + horizontalAdjust, widthMode), MeasureSpec.makeMeasureSpec(
							(int) (0.5 + width * d.getIntrinsicHeight() / dWidth) + verticalAdjust, MeasureSpec.EXACTLY));
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (matchHeight) {
				double dHeight = d.getIntrinsicHeight();
				// Mirrors the width case: the height keeps the parent's mode and the width is
				// derived from the drawable's ratio.
				if (dHeight > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (0.5 + height * d.getIntrinsicWidth() / dHeight) + horizontalAdjust, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) Math.round(height) + verticalAdjust, heightMode));
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
