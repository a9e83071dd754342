/*
 * Builds AspectRatioImageViews from attribute sets and gives each a bitmap of known size. It
 * measures them with chosen specs and checks the measured size against hand-worked ratio
 * arithmetic. The cases cover both adjust flags together, each flag alone, a cap from a named
 * ancestor, an ancestor id missing from the window, and a drawable with no intrinsic size.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How AspectRatioImageView measures itself from its drawable and its ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * With adjust null the attribute is left unset. The bitmap's width and height become the
     * drawable's intrinsic size, which sets the ratio.
     */
    private static AspectRatioImageView view(String adjust, int width, int height) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.adjust, adjust);
        }
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * AT_MOST on both sides lets the view come out smaller than the space offered.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheSpace() {
        final AspectRatioImageView view = view("width|height", 400, 300);
        view.setPadding(10, 5, 10, 5);

        // Padding takes 20 across and 10 down, leaving 200 by 200 for content. The 4:3 drawable
        // fits at 200 wide and 150 high, and padding added back gives 220 by 160.
        measure(view, 220, 210);

        assertEquals(220, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagDerivesTheOtherSideFromTheRatio() {
        final AspectRatioImageView byWidth = view("width", 400, 300);
        // A width of exactly 200 gives a height of 200 * 300 / 400 = 150.
        byWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        final AspectRatioImageView byHeight = view("height", 400, 300);
        // A height of exactly 90 gives a width of 90 * 400 / 300 = 120.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(90, byHeight.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorCapsTheSpaceByItsRatios() {
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.photo_frame);
        // The ancestor is never measured, so its size here comes only from these layout params.
        // Ratios of 0.5 and 0.25 turn them into a 500 by 200 cap, and the square drawable fits
        // that at 200 by 200.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentId, "@id/photo_frame")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        ancestor.addView(view);

        measure(view, 1000, 800);

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorInTheWindowHasLeavesTheSpaceUncapped() {
        // The activity's window holds no view with the photo_frame id, so nothing caps the space.
        // The square drawable fills the 800 height and matches it in width.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentId, "@id/photo_frame")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view);

        measure(view, 1000, 800);

        assertEquals(800, view.getMeasuredWidth());
        assertEquals(800, view.getMeasuredHeight());
    }

    @Test
    public void aDrawableWithoutASizeMeasuresAsAPlainImageView() {
        final AspectRatioImageView view = view("width|height", 10, 10);
        // A ColorDrawable reports no intrinsic size, so no ratio can be formed. The view then
        // takes the exact specs as a plain ImageView would.
        view.setImageDrawable(new ColorDrawable(0xFF000000));

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
