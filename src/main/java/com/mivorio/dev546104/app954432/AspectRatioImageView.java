/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads styled attributes once into final fields: a
 * bit mask picking which side to derive, an ancestor view ID, and width and height ratios.
 * onMeasure works out the space inside the padding and, when an ancestor ID and a ratio other than
 * 1 are set, shrinks it to the ancestor's scaled size. It then turns the drawable's intrinsic size
 * into exact measure specs for ImageView.onMeasure. With no drawable, no flag bits or a
 * non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev546104.app954432;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index in the styleable array and copied into fields, so the array
        // can be recycled right after.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so 3 sets
        // both and the default 0 turns resizing off.
        this.adjustWidth = (typedArray.getInt(0, 0) & 1) == 1;
        this.adjustHeight = (typedArray.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor, and onMeasure tests for exactly this value.
        this.ratioParentId = typedArray.getResourceId(2, -1);

        // Both ratios default to 1.0, and while both stay 1.0 the ancestor lookup is skipped even
        // if an ID is set.
        this.widthRatio = typedArray.getFloat(3, 1.0f);
        this.heightRatio = typedArray.getFloat(1, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int preferredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int preferredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // Sizes are taken from the specs whatever their mode, minus padding, and can go negative
        // when padding is larger than the offered size.
        double maxWidth = preferredWidth - widthPadding;
        double maxHeight = preferredHeight - heightPadding;

        //If we have a parent specified that we desire to be child of we'll search up the hierarchy to find it and then adjust
        //max dimensions based on its dimensions and our desired ratio to it.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent desiredParentAsView = getParent();
            // Climbs the parent chain until a View with the wanted ID turns up; if the chain ends
            // at a non-View parent or null, no cap is applied.
            while (desiredParentAsView instanceof View && ((View) desiredParentAsView).getId() != ratioParentId) {
                desiredParentAsView = ((View) desiredParentAsView).getParent();
            }

            if (desiredParentAsView instanceof View) {
                ViewGroup.LayoutParams parentLP = ((View) desiredParentAsView).getLayoutParams();
                if (parentLP != null) {
                    double parentWidth, parentHeight;

                    // A fixed layout width in pixels wins; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the ancestor's width from its last measure
                    // pass.
                    if (parentLP.width > 0) {
                        parentWidth = parentLP.width;
                    } else {
                        parentWidth = ((View) desiredParentAsView).getMeasuredWidth();
                    }
                    // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give 480, which
                    // replaces a maxWidth of 700 but not one of 300, since the cap only shrinks.
                    parentWidth = parentWidth * widthRatio - widthPadding;

                    if (parentLP.height > 0) {
                        parentHeight = parentLP.height;
                    } else {
                        parentHeight = ((View) desiredParentAsView).getMeasuredHeight();
                    }
                    parentHeight = parentHeight * heightRatio - heightPadding;

                    if (parentWidth > 0 && maxWidth > parentWidth) {
                        maxWidth = parentWidth;
                    }

                    if (parentHeight > 0 && maxHeight > parentHeight) {
                        maxHeight = parentHeight;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double ratioWidth = maxWidth / intrinsicWidth;
                    double ratioHeight = maxHeight / intrinsicHeight;

                    // Uses the smaller absolute factor so the image fits both limits: maxWidth
                    // 300, maxHeight 400 and a 100x200 drawable give factors 3 and 2, so 200x400
                    // plus padding.
                    double ratio = Math.min(ratioWidth < 0 ? -ratioWidth : ratioWidth, ratioHeight < 0 ? -ratioHeight : ratioHeight);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int finalWidth = (int) ((intrinsicWidth * ratio) + 0.5) + widthPadding;
                    int finalHeight = (int) ((intrinsicHeight * ratio) + 0.5) + heightPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // With only bit 1 set, the width spec is kept and the height is derived:
                    // maxWidth 300 and a 200x100 drawable give 150, plus vertical padding.
                    double adjustedHeight = maxWidth * intrinsicHeight / intrinsicWidth;
                    int finalHeight = (int) (adjustedHeight + 0.5) + heightPadding;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // With only bit 2 set, the height spec is kept and the width is derived from
                    // maxHeight the same way.
                    double adjustedWidth = maxHeight * intrinsicWidth / intrinsicHeight;
                    int finalWidth = (int) (adjustedWidth + 0.5) + widthPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
