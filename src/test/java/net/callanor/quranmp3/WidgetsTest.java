/*
 * Checks three custom widgets by measuring and drawing them directly: how AspectRatioImageView
 * sizes a 200x100 drawable in each aspect mode, how many columns HomeActivity's grid takes at two
 * screen widths, and when ScrimInsetsFrameLayout paints over its insets. The helpers build an
 * image view around a drawable of known size, measure with chosen specs, and record the rectangles
 * a layout draws through a capturing Canvas.
 */
package net.callanor.quranmp3;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The application context from Robolectric, used to build every view here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Width-driven, height-driven, and both within a fraction of an ancestor's fixed size. */
    @Test public void aspectRatioModes() {
        AspectRatioImageView byWidth = image(Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_aspect, "width"));
        // The width is fixed at 150, and the 2:1 drawable gives a height of 150 × 100 / 200 = 75;
        // the loose height limit of 1000 does not interfere.
        measure(byWidth, MeasureSpec.EXACTLY, 150, MeasureSpec.AT_MOST, 1000);
        assertEquals(Arrays.asList(150, 75), Arrays.asList(byWidth.getMeasuredWidth(), byWidth.getMeasuredHeight()));

        AspectRatioImageView byHeight = image(Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_aspect, "height"));
        // The height is fixed at 50, so the width follows as 50 × 200 / 100 = 100.
        measure(byHeight, MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 50);
        assertEquals(Arrays.asList(100, 50), Arrays.asList(byHeight.getMeasuredWidth(), byHeight.getMeasuredHeight()));

        AspectRatioImageView limited = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_aspect, "width|height")
                .addAttribute(R.attr.ariv_parent, "@id/recycler")
                .addAttribute(R.attr.ariv_width_ratio, "0.5")
                .addAttribute(R.attr.ariv_height_ratio, "0.25"));
        // The ancestor's id is the one ariv_parent names, and its layout params fix it at 400x400,
        // so the limits are 0.5 × 400 = 200 wide and 0.25 × 400 = 100 high, which the 2:1 image
        // meets exactly.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(limited);
        // The specs allow up to 1000 each way, so the 200x100 result must come from the ancestor's
        // limits and not from the specs.
        measure(limited, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST, 1000);
        assertEquals(Arrays.asList(200, 100), Arrays.asList(limited.getMeasuredWidth(), limited.getMeasuredHeight()));

        // in a scrolling list the height is unspecified: the width alone sizes the image
        AspectRatioImageView both = image(Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_aspect, "width|height"));
        // An UNSPECIFIED height gives no bound, so only the exact width of 300 sizes the image:
        // 300 × 100 / 200 = 150.
        measure(both, MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0);
        assertEquals(Arrays.asList(300, 150), Arrays.asList(both.getMeasuredWidth(), both.getMeasuredHeight()));
    }

    /** The home grid fits its columns to the theme's ideal width (160dp): 2 at 320dp, 4 at 640dp, however often it is attached. */
    @Test public void gridSpanFollowsWidth() {
        RecyclerView grid = homeGrid();
        assertEquals(2, spanCount(grid));
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        // Detaching and reattaching the same grid must leave its span count at 2, neither reset
        // nor recomputed to another value.
        parent.addView(grid);
        assertEquals(2, spanCount(grid));
        // The new qualifiers apply to activities built afterwards, so a fresh HomeActivity is
        // built for the 640dp check.
        RuntimeEnvironment.setQualifiers("w640dp");
        assertEquals(4, spanCount(homeGrid()));
    }

    /** The scrim is drawn over the insets only when both the insets and a drawable are there. */
    @Test public void scrimNeedsInsetsAndDrawable() {
        // A half-transparent colour given as insetForeground serves as the drawable.
        AttributeSet withDrawable = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        // A top inset of 10 across a 100-wide layout covers exactly this strip.
        Rect top = new Rect(0, 0, 100, 10);
        assertTrue(scrimRects(new ScrimInsetsFrameLayout(app, withDrawable), true).contains(top));
        // Same drawable but no insets applied, so nothing may be drawn; the next line keeps the
        // insets but gives no drawable.
        assertTrue(scrimRects(new ScrimInsetsFrameLayout(app, withDrawable), false).isEmpty());
        assertTrue(scrimRects(new ScrimInsetsFrameLayout(app, Robolectric.buildAttributeSet().build()), true).isEmpty());
    }

    private RecyclerView homeGrid() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.recycler);
    }

    private static int spanCount(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /** An image of a 200x100 drawable with these attributes. */
    private AspectRatioImageView image(org.robolectric.android.AttributeSetBuilder attrs) {
        // A ShapeDrawable with intrinsic size 200x100 fixes the 2:1 ratio the measure checks above
        // rely on.
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int widthMode, int width, int heightMode, int height) {
        // makeMeasureSpec takes the size first and the mode second, the reverse of this helper's
        // parameter order.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    /** The rectangles the layout fills when drawn at 100x100, after a top inset of 10 if asked. */
    private static List<Rect> scrimRects(ScrimInsetsFrameLayout layout, boolean insets) {
        if (insets) {
            // Only a top system-window inset of 10 is set; the other sides stay 0.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 0)).build());
        }
        // Laid out at 100x100 so the view has bounds to draw within before draw is called.
        layout.layout(0, 0, 100, 100);
        List<Rect> drawn = new ArrayList<>();
        // Only the Rect overload of drawRect is recorded; other drawing calls on this canvas are
        // not captured.
        layout.draw(new Canvas() {
            @Override public void drawRect(Rect rect, Paint paint) {
                // Copied so that later changes to the passed Rect cannot alter what was recorded.
                drawn.add(new Rect(rect));
            }
        });
        return drawn;
    }
}
