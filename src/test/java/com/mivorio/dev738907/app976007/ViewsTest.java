/*
 * Exercises three custom views under Robolectric against one activity: a grid layout manager whose
 * column count must follow screen width, inset layouts that paint a scrim over system-window
 * insets, and a text view whose marquee must outlive focus loss. Each test builds its view in
 * code, drives layout or drawing by hand, and checks the outcome through the public API, a
 * recording canvas or reflection into framework fields. The main looper is idled before reading
 * anything computed during layout.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new instance per test method, so each test gets its own activity and content
     * views never carry over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Starts the manager at 2 columns; idling the main looper runs the pending measure and layout,
     * so the count read afterwards reflects that pass.
     */
    private int spanCountAfterLayout() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void columnCountFollowsAWideScreenAndStaysOnReattach() {
        // At 720dp wide, twice the 360dp reference width, the starting count of 2 is expected to
        // become 4.
        assertEquals(4, spanCountAfterLayout());

        // Detaching and re-adding the same RecyclerView checks that the count stays 4 rather than
        // being reset or scaled again on a second attach.
        RecyclerView recyclerView = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        FrameLayout parent = (FrameLayout) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void columnCountStaysOnTheReferenceScreen() {
        // On the reference width the starting count of 2 is expected to stay unchanged.
        assertEquals(2, spanCountAfterLayout());
    }

    @Test
    public void scrimIsDrawnOverTheInsetsAndTheChildren() {
        // Three layout types get the scrim attribute; the fourth, a frame layout without it, is
        // the control that must draw only its child.
        AttributeSet withScrim = Robolectric.buildAttributeSet().addAttribute(R.attr.scrim, "#ff0000").build();
        AttributeSet without = Robolectric.buildAttributeSet().build();
        List<ViewGroup> layouts = Arrays.asList(
                new ScrimInsetsFrameLayout(activity, withScrim), new ScrimInsetsLinearLayout(activity, withScrim),
                new ScrimInsetsRelativeLayout(activity, withScrim), new ScrimInsetsFrameLayout(activity, without));
        for (ViewGroup layout : layouts) {
            View child = new View(activity);
            child.setBackground(new ColorDrawable(Color.BLUE));
            layout.addView(child, new ViewGroup.LayoutParams(200, 300));
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 300);
            // Insets are passed reflectively as left 10, top 20, right 30, bottom 40 on a layout
            // sized 200 by 300.
            ReflectionHelpers.callInstanceMethod(layout, "fitSystemWindows",
                    ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(10, 20, 30, 40)));

            final List<String> drawn = new ArrayList<>();
            // The canvas records each drawRect as ARGB hex plus rectangle, so both order and
            // geometry are checked; the child's blue background must come first.
            layout.draw(new Canvas() {
                @Override
                public void drawRect(Rect rect, Paint paint) {
                    drawn.add(Integer.toHexString(paint.getColor()) + " " + rect.toShortString());
                }
            });
            List<String> expected = new ArrayList<>(Arrays.asList("ff0000ff [0,0][200,300]"));
            boolean withScrimAttribute = layout != layouts.get(3);
            if (withScrimAttribute) {
                // From the insets: top strip is full width down to 20, bottom strip starts at
                // 300-40=260, left strip is 10 wide between 20 and 260, right strip starts at
                // 200-30=170.
                expected.addAll(Arrays.asList("ffff0000 [0,0][200,20]", "ffff0000 [0,260][200,300]",
                        "ffff0000 [0,20][10,260]", "ffff0000 [170,20][200,260]"));
            }
            assertEquals(layout.getClass().getSimpleName(), expected, drawn);
            // Only scrim layouts should clear willNotDraw, because a view with it set gets no
            // onDraw call in a normal draw pass.
            assertEquals(withScrimAttribute, !layout.willNotDraw());
        }
    }

    @Test
    public void scrollingTextKeepsItsMarqueeWithoutFocus() {
        ScrollingTextView textView = new ScrollingTextView(activity);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setText("A title far too long to fit in the width of this text view, so it scrolls");
        // A 20-pixel width makes the text overflow so the marquee applies; the view is expected to
        // take focus by itself once laid out.
        activity.setContentView(textView, new ViewGroup.LayoutParams(20, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textView.isFocused());

        // The view is reported visible and the marquee started directly; then both window focus
        // and view focus are withdrawn.
        textView.onVisibilityAggregated(true);
        ReflectionHelpers.callInstanceMethod(textView, "startMarquee");
        textView.onWindowFocusChanged(false);
        textView.onFocusChanged(false, View.FOCUS_DOWN, null);
        // mMarquee is the framework's private marquee object, and it must still report running
        // after both focus losses.
        Object marquee = ReflectionHelpers.getField(textView, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }
}
