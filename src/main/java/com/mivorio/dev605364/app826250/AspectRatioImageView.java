/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads a flag
 * set, two ratios and an optional ancestor id from styled attributes. onMeasure first takes the
 * space allowed by the measure specs minus padding. If an ancestor id is given, it shrinks that
 * space to a fraction of the ancestor's size. It then derives one or both sides from the
 * drawable's intrinsic size and hands exact specs to ImageView.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * When true, the height is derived from the available width (flag bit 1); when both flags are
     * set the image is fitted inside both bounds instead.
     */
    private final boolean widthAspect;
    private final boolean heightAspect;
    /**
     * Fraction of the matched ancestor's width that this view may use; read from attribute index 3
     * and defaulting to 1, meaning no reduction.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of an ancestor whose size caps this view; -1 when the attribute is absent, which
     * turns the ancestor lookup off.
     */
    private final int parentViewId; 
    
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attributes are read by position within R.styleable.AspectRatioImageView: 0 flags, 1
        // height ratio, 2 ancestor id, 3 width ratio; recycle must come after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a flag set: bit 1 sizes the height from the width, bit 2 the width from the height
        widthAspect = (a.getInt(0, 0) & 1) == 1;
        heightAspect = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        double measuredWidth;
        double measuredHeight;
    
        final int xPadding = getPaddingLeft() + getPaddingRight();
        final int yPadding = getPaddingTop() + getPaddingBottom();
        // Available content size; this can go negative when padding exceeds the spec size.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;

        // The ancestor cap is only searched for when an id was given and at least one ratio
        // differs from 1, so with both ratios at 1 the specs alone decide.
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the view tree until an ancestor with the wanted id is found or a non-View
            // parent ends the chain; only the first match is used.
            while (parent != null)
            {
                if (parent.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams pa = parent.getLayoutParams();
                    if (pa != null)
                    {
                        // An explicit positive layout width is preferred; MATCH_PARENT,
                        // WRAP_CONTENT and 0 fall back to the measured width. Example: parent
                        // width 400, ratio 0.5, padding 20 gives 180, so an available width of 300
                        // is cut to 180.
                        double parentWidth = (pa.width > 0 ? pa.width : parent.getMeasuredWidth()) * widthRatio - xPadding;
                        double parentHeight = (pa.height > 0 ? pa.height : parent.getMeasuredHeight()) * heightRatio - yPadding;
                        // The cap only ever shrinks the available size, and a non-positive cap is
                        // ignored.
                        if (parentWidth > 0 && measuredWidth > parentWidth)
                            measuredWidth = parentWidth;
                        
                        if (parentHeight > 0 && measuredHeight > parentHeight)
                            measuredHeight = parentHeight;
                    }
                    break;
                }
                else
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }
        
        Drawable d = getDrawable();

        if (d != null)
        {
            if (widthAspect && heightAspect)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Both flags set: the smaller scale fits the image inside both bounds.
                    // Example: 300x300 available, drawable 200x100, scales 1.5 and 3, so 1.5 gives
                    // 300x150 plus padding. Math.abs keeps the scale positive when padding made a
                    // size negative.
                    double ratio = Math.min(Math.abs(measuredWidth / intrinsicWidth),
                            Math.abs(measuredHeight / intrinsicHeight));
                    // Adding .5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the spec covers the whole view.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * ratio + .5f) + xPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * ratio + .5f) + yPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
                if (widthAspect)
                {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0)
                    {
                        // Width flag only: the height follows the drawable's proportions and the
                        // incoming width spec is kept. Example: 300 available, drawable 200x100,
                        // height 150 plus vertical padding.
                        double height = measuredWidth * (double) d.getIntrinsicHeight() / (double) intrinsicWidth;
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec((int) (height + .5f) + yPadding, MeasureSpec.EXACTLY));
                    }
                    else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    if (heightAspect)
                    {
                        double intrinsicHeight = d.getIntrinsicHeight();
                        if (intrinsicHeight > 0)
                        {
                            // Height flag only: the mirror case, where the width follows from the
                            // available height and the height spec passes through unchanged.
                            double width = measuredHeight * (double) d.getIntrinsicWidth() / (double) intrinsicHeight;
                            super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int) (width + .5f) + xPadding, MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                        }
                        else
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                    else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
