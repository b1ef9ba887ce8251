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

    private AspectRatioImageView view(AttributeSet attrs, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableInTheBoxOrDerivesTheHeightFromTheWidth() {
        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "3").build(), 200, 200);
        measure(both, 400, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(300, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "1").build(), 200, 100);
        measure(widthOnly, 400, 1000);
        assertEquals(400, widthOnly.getMeasuredWidth());
        assertEquals(200, widthOnly.getMeasuredHeight());
    }

    @Test
    public void capsTheBoxAtAFractionOfTheAncestorWithTheGivenId() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, "3")
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build(), 200, 200);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        measure(view, 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
