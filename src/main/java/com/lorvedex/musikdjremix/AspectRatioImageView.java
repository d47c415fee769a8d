/*
 * An ImageView whose measured size follows the aspect ratio of its drawable. The constructor reads
 * bit flags, an ancestor view id and two ratios from XML attributes into final fields. onMeasure
 * takes the spec sizes minus padding as bounds and may shrink them to a share of that ancestor's
 * size. It then sets both sides to fit inside the bounds, or derives the height from the width, or
 * the width from the height, and passes EXACTLY specs to ImageView.onMeasure. With no drawable, no
 * flag or no usable intrinsic size, ImageView measures as usual.
 */
package com.lorvedex.musikdjremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean scaleByWidth;

    private final boolean scaleByHeight;

    private final int ratioParentId;

    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFlags is a bit set: bit 1 turns on width-driven scaling and bit 2 height-driven
        // scaling. With both set, the drawable is fitted inside both bounds.
        this.scaleByWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        this.scaleByHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
        // A missing attribute gives -1, which onMeasure takes as "no ancestor limit".
        this.ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
        // Both ratios default to 1; when both are 1, onMeasure skips the ancestor lookup even if
        // an id is set.
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        @SuppressWarnings("unused")
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        @SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Width and height without padding: determines the boundaries that
        // the drawable needs to be scaled into.
        double w = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double h = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the bounds by a share of the ancestor with the configured id.
        if (this.ratioParentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
            View parent = (View) getParent();

            // Walks up the view tree and stops at the first ancestor whose id matches; if none
            // matches, the bounds stay as they are.
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        // A positive explicit layout size is used; otherwise (MATCH_PARENT,
                        // WRAP_CONTENT or 0) the ancestor's measured size is used. E.g. an
                        // ancestor width of 400, widthRatio 0.5 and padding 20 give a bound of
                        // 180.
                        double parentWidth = params.width > 0 ? (params.width * widthRatio - horizontalPadding)
                                : (parent.getMeasuredWidth() * widthRatio - horizontalPadding);
                        double parentHeight = params.height > 0 ? (params.height * heightRatio - verticalPadding)
                                : (parent.getMeasuredHeight() * heightRatio - verticalPadding);
                        // Bounds can only shrink here, and a non-positive ancestor share leaves
                        // them unchanged.
                        if (parentWidth > 0 && w > parentWidth)
                            w = parentWidth;
                        if (parentHeight > 0 && h > parentHeight)
                            h = parentHeight;
                    }

                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.scaleByWidth && this.scaleByHeight) {

                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();

                // Drawable needs to be scaled in both directions.
                if (dw > 0 && dh > 0) {
                    // The smaller factor keeps the drawable inside both bounds, and Math.abs keeps
                    // it non-negative when the padding exceeds the spec size. E.g. a 200x100
                    // drawable in 300x300 bounds gives factors 1.5 and 3, so 1.5 is chosen and the
                    // result is 300x150.
                    double multiplier = Math.min(Math.abs(w / dw), Math.abs(h / dh));

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    double width = (dw * multiplier) + 0.5;
                    double height = (dh * multiplier) + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) height + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }

                // Drawables without an intrinsic size report -1, which leads here to plain
                // ImageView measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.scaleByWidth) {

                double dw = drawable.getIntrinsicWidth();

                // Drawable needs to be scaled in the width direction.
                if (dw > 0) {
                    // The width spec passes through unchanged, and the height becomes w times the
                    // drawable's height-to-width ratio. E.g. w = 300 for a 200x100 drawable gives
                    // 150 plus the vertical padding.
                    super.onMeasure(widthMeasureSpec, // make
                            // sure
                            // to
                            // add
                            // in
                            // the
                            // padding.
                            MeasureSpec.makeMeasureSpec((int) ((w * drawable.getIntrinsicHeight() / dw) + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.scaleByHeight) {

                double dh = drawable.getIntrinsicHeight();

                // Drawable needs to scale in the height direction.
                if (dh > 0) {

                    // This mirrors the width case: the height spec is kept and the width becomes h
                    // times the drawable's width-to-height ratio, plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((h * drawable.getIntrinsicWidth() / dh) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

        }

        // Reached when there is no drawable or neither flag bit is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;

    }
}
