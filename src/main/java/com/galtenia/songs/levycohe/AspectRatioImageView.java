/*
 * Sizes an image view so it keeps its drawable's aspect ratio, and can also cap the size at a
 * fraction of a named ancestor's size. The constructor reads the adjust bit flags, the ancestor id
 * and two ratios from XML attributes once. onMeasure subtracts padding from the incoming specs and
 * shrinks that space to the ancestor cap when one applies. It then replaces one or both specs with
 * EXACTLY sizes worked out from the drawable's intrinsic dimensions. With no drawable, no usable
 * intrinsic size or no adjust flag, it falls back to plain ImageView measuring.
 */
package com.galtenia.songs.levycohe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of adjust: when set alone, the incoming width spec is kept and the height is worked
     * out from it.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of adjust: when set alone, the height spec is kept and the width is worked out from
     * it; with both bits set, the drawable is fitted inside both limits.
     */
    private final boolean adjustHeight;

    private final int parentId;
    /**
     * Multipliers for the named ancestor's width and height; both default to 1, and when both are
     * 1 the ancestor cap is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // The flags are independent bits, so adjust 3 turns on both and 0 leaves normal ImageView
        // measuring.
        this.adjustWidth = (adjust & 1) == 1;
        this.adjustHeight = (adjust & 2) == 2;
        // NO_ID means no ancestor is named, and the ancestor cap is skipped.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int hPadding = this.getPaddingLeft()+getPaddingRight();
        final int vPadding = this.getPaddingTop()+getPaddingBottom();

        // Available content space is the spec size minus padding, whatever the spec mode; it goes
        // negative when padding exceeds the size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec)-hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec)-vPadding;
        if (this.parentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            // limit the available size by the ratios of the ancestor with the given id
            ViewParent parent = this.getParent();
            // Walks up until an ancestor's id matches; when no ancestor matches, the walk ends at
            // null or at the window root, which is not a view, and then nothing is capped.
            while (parent instanceof View) {
                if (((View) parent).getId() == this.parentId) {
                    break;
                }
                parent = parent.getParent();
            }
            if (parent instanceof View) {
                final ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
                if (params != null) {
                    // An explicit pixel size in the layout params wins; MATCH_PARENT and
                    // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                    // last measured width.
                    final double parentWidth = (params.width > 0 ? params.width : ((View) parent).getMeasuredWidth());
                    final double testWidth = parentWidth*this.widthRatio-hPadding;
                    double testHeight = 0;
                    if (params.height > 0) {
                        testHeight = params.height*this.heightRatio-vPadding;
                    } else {
                        final double parentHeight = ((View) parent).getMeasuredHeight();
                        testHeight = parentHeight*this.heightRatio-vPadding;
                    }
                    // The cap only shrinks the available size and is ignored when not positive;
                    // e.g. ancestor width 600, widthRatio 0.5 and hPadding 20 give testWidth 280,
                    // which replaces a maxWidth of 300.
                    if (testWidth > 0 && maxWidth > testWidth) {
                        maxWidth = testWidth;
                    }
                    if (testHeight > 0 && maxHeight > testHeight) {
                        maxHeight = testHeight;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they skip this branch and use
                // default measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // scale width and height by the smaller ratio
                    // so neither maxWidth nor maxHeight is exceeded
                    final double widthRatio = Math.abs(maxWidth/intrinsicWidth);
                    final double heightRatio = Math.abs(maxHeight/intrinsicHeight);
                    // Example: maxWidth 300, maxHeight 400 and a 100x50 drawable give ratios 3 and
                    // 8, so minRatio 3 and a 300x150 content box; Math.abs keeps the ratio
                    // positive when padding made the available size negative.
                    final double minRatio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values; padding is added back because EXACTLY specs cover the whole view.
                    final int measuredWidth = hPadding+(int)(minRatio*intrinsicWidth+0.5);
                    final int measuredHeight = vPadding+(int)(minRatio*intrinsicHeight+0.5);
                    // do the actual measurement.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            } else if (this.adjustWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // Example: maxWidth 300 and a 100x50 drawable give a content height of 150 plus
                // vertical padding, while the width spec passes through unchanged.
                if (intrinsicWidth > 0) {
                    // Height follows the drawable's aspect ratio at the available width.
                    final int measuredHeight = vPadding+(int)(0.5+maxWidth*intrinsicHeight/intrinsicWidth);
                    // do the actual measurement.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            } else if (this.adjustHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                // Example: maxHeight 200 and a 100x50 drawable give a content width of 400 plus
                // horizontal padding.
                if (intrinsicHeight > 0) {
                    // Width follows the drawable's aspect ratio at the available height.
                    final int measuredWidth = hPadding+(int)(0.5+maxHeight*intrinsicWidth/intrinsicHeight);
                    // do the actual measurement.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                    return;
                }
            }
        }
        // Reached with no drawable, with no adjust flag, or when the needed intrinsic dimension is
        // not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
