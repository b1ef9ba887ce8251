/*
 * Tests how AspectRatioImageView derives its measured size from the parent's specs and its
 * drawable's aspect ratio. The matchDimensions flag chooses the rule: with 3 the drawable is
 * fitted inside the box, with 1 the width is kept and the height derived, and with 2 the reverse.
 * ancestorId, widthRatio and heightRatio additionally cap the box at a fraction of a named
 * ancestor's size. Every case uses a ShapeDrawable whose intrinsic size sets the ratio.
 */
package com.cyvinex.iucollectionalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The drawable's intrinsic width and height fix the ratio the view keeps; for example, 200 by
     * 100 is 2:1.
     */
    private AspectRatioImageView view(AttributeSet attrs, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Width is exact and height only a maximum, so the view may end up shorter than the height
        // given.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableInTheBoxOrDerivesTheHeightFromTheWidth() {
        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "3").build(), 200, 200);
        // The box is 400 wide by at most 300 high and the drawable is square, so the height limit
        // wins and gives 300 by 300, narrower than the exact 400 offered.
        measure(both, 400, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(300, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "1").build(), 200, 100);
        // Width 400 is kept and the height is derived from the 2:1 drawable, 400 * 100 / 200 =
        // 200, well under the 1000 limit.
        measure(widthOnly, 400, 1000);
        assertEquals(400, widthOnly.getMeasuredWidth());
        assertEquals(200, widthOnly.getMeasuredHeight());
    }

    /** A view under a parent under the 800x800 ancestor whose id it names, capped at 0.5 x 0.25 of it. */
    private AspectRatioImageView capped(String flags, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, flags)
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build(), drawableWidth, drawableHeight);
        // The ancestor is never measured, so its 800 by 800 size reaches the view only through
        // these LayoutParams.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        // The intermediate parent makes the view look past its direct parent to find the ancestor
        // by id.
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        return view;
    }

    @Test
    public void capsTheBoxAtAFractionOfTheAncestorWithTheGivenId() {
        AspectRatioImageView view = capped("3", 200, 200);
        // The cap is 800 * 0.5 = 400 wide by 800 * 0.25 = 200 high; fitting the square drawable in
        // 400 by 200 gives 200 by 200, even though 1000 by 1000 was offered.
        measure(view, 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // One flag: the capped side is kept and the other derived from it.
        int exactly1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        AspectRatioImageView widthOnly = capped("1", 200, 100);
        // Both specs are exact at 1000, far above the caps, so only the caps limit the size.
        widthOnly.measure(exactly1000, exactly1000);
        // The width is capped at 400 and the height derived as 400 * 100 / 200 = 200.
        assertEquals(400, widthOnly.getMeasuredWidth());
        assertEquals(200, widthOnly.getMeasuredHeight());

        AspectRatioImageView heightOnly = capped("2", 200, 100);
        heightOnly.measure(exactly1000, exactly1000);
        // The height is capped at 200 and the width derived as 200 * 200 / 100 = 400.
        assertEquals(400, heightOnly.getMeasuredWidth());
        assertEquals(200, heightOnly.getMeasuredHeight());
    }
}
