/*
 * Robolectric tests of AspectRatioImageView's measuring with a 2:1 drawable. The aspect attribute
 * picks which side is taken from the measure spec and which is derived from it, and widthRatio
 * with parentId caps the width at a fraction of an ancestor's width.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private static AspectRatioImageView view(String aspect, String widthRatio, String parentId)
  {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect);
    if (widthRatio != null) {
      attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
    }
    AttributeSet set = attrs.build();
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
    GradientDrawable drawable = new GradientDrawable();
    // 200 by 100 makes the ratio exactly 2:1, so each derived side is exactly half or double the
    // other.
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static int exactly(int size)
  {
    return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
  }

  @Test
  public void sizesOneSideFromTheOtherOrFitsBoth()
  {
    AspectRatioImageView byWidth = view("width", null, null);
    // "width": the width of 300 is kept and the height becomes 300 / 2 = 150, ignoring the spec's
    // 50.
    byWidth.measure(exactly(300), exactly(50));
    assertEquals(300, byWidth.getMeasuredWidth());
    assertEquals(150, byWidth.getMeasuredHeight());

    AspectRatioImageView byHeight = view("height", null, null);
    // "height": the height of 150 is kept and the width becomes 150 × 2 = 300, ignoring the spec's
    // 10.
    byHeight.measure(exactly(10), exactly(150));
    assertEquals(300, byHeight.getMeasuredWidth());
    assertEquals(150, byHeight.getMeasuredHeight());

    // With both flags, the 2:1 image fits into the 300 by 300 box at 300 by 150.
    AspectRatioImageView fit = view("width|height", null, null);
    fit.measure(exactly(300), exactly(300));
    assertEquals(300, fit.getMeasuredWidth());
    assertEquals(150, fit.getMeasuredHeight());
  }

  @Test
  public void capsTheWidthAtAFractionOfTheNamedAncestor()
  {
    FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
    outer.setId(android.R.id.content);
    // The outer frame is 400 wide and carries the id that parentId names, so a ratio of 0.5 caps
    // the width at 200.
    outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
    outer.addView(inner);
    // parentId is given as a resource reference string and resolved to android.R.id.content.
    AspectRatioImageView capped = view("width", "0.5", "@android:id/content");
    inner.addView(capped);

    capped.measure(exactly(300), exactly(300));
    assertEquals(300, capped.getMeasuredWidth());
    // the height follows the capped width of 200, not the spec's 300
    assertEquals(100, capped.getMeasuredHeight());
  }
}
