/*
 * Checks the app's small view and utility classes under Robolectric, building each widget directly
 * with a themed context and attribute sets made in code. Drawing is checked with a canvas that
 * records drawRect calls, and timing is checked by advancing the main looper by fixed amounts.
 * Private fields are read or replaced through ReflectionHelpers. The nested scrolling tests place
 * NestedScrollWebView in parents that either record what they receive or move the view. One of
 * them swaps in a WebView shadow to capture the events that reach WebView's own handling.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BuildWidgetsTest {
    /**
     * The AppTheme wrapper lets theme attributes read by the widgets resolve.
     */
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Records the rectangles drawn on it. */
    static class RectCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();
        /**
         * The rectangle is copied so that a caller reusing one Rect cannot change earlier records.
         */
        @Override public void drawRect(Rect r, Paint p) { rects.add(new Rect(r)); }
    }

    @Test
    public void periodicRunnerRunsOncePerIntervalUntilStopped() {
        int[] runs = {0};
        PeriodicRunner runner = new PeriodicRunner(() -> runs[0]++);
        runner.start();
        // The second start must not add a second chain of runs; with two chains there would
        // already be 2 runs at 500 ms.
        runner.start();
        idle(499);
        assertEquals(0, runs[0]);
        // The first run lands at exactly 500 ms. The next 1000 ms adds runs at 1000 and 1500, for
        // a total of 3.
        idle(1);
        assertEquals(1, runs[0]);
        idle(1000);
        assertEquals(3, runs[0]);
        runner.stop();
        // After stop, nothing runs during the next 2000 ms.
        idle(2000);
        assertEquals(3, runs[0]);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs the posted tasks that fall due.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scrimInsetsLayoutsDrawScrimOverInsets() {
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build();
        for (ViewGroup v : new ViewGroup[]{new ScrimInsetsFrameLayout(ctx, attrs),
                new ScrimInsetsLinearLayout(ctx, attrs), new ScrimInsetsRelativeLayout(ctx, attrs)}) {
            v.layout(0, 0, 100, 200);
            // Before any insets arrive, the layout does not draw.
            assertTrue(v.willNotDraw());
            // Insets of left 5, top 10, right 0 and bottom 20 on a 100 x 200 view.
            Rect insets = new Rect(5, 10, 0, 20);
            if (v instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) v).fitSystemWindows(insets);
            else if (v instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) v).fitSystemWindows(insets);
            else ((ScrimInsetsRelativeLayout) v).fitSystemWindows(insets);
            assertFalse(v.willNotDraw());
            RectCanvas c = new RectCanvas();
            v.draw(c);
            // Top band 0..10, bottom band 180..200, a left band 5 wide between them, and a
            // zero-width right band at x 100 because the right inset is 0.
            assertEquals(List.of(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
                    new Rect(0, 10, 5, 180), new Rect(100, 10, 100, 180)), c.rects);
        }
    }

    @Test
    public void slidingPanelReadsDurationAndFadeAndHidesOnAnimationEnd() {
        SlidingPanel panel = new SlidingPanel(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "450").build());
        // The duration attribute must be read into the private field.
        assertEquals(450, (int) ReflectionHelpers.getField(panel, "duration"));
        AlphaAnimation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertNotNull(fade);
        // Calling the listener directly, as the end of the animation would, must hide the panel.
        panel.hideListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsByDrawableState() {
        TintableImageView v = new TintableImageView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        v.setImageDrawable(new ColorDrawable(0xFFFFFFFF));
        ColorStateList list = ctx.getColorStateList(android.R.color.primary_text_dark);
        // The colour the state list gives for the view's current state, which is enabled.
        int enabled = list.getColorForState(v.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), v.getColorFilter());
        v.setEnabled(false);
        int disabled = list.getColorForState(v.getDrawableState(), 0);
        // Disabling must pick a different colour; otherwise the next check would pass without any
        // re-tint.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), v.getColorFilter());
    }

    @Test
    public void scrollingTextViewIsAlwaysFocused() {
        assertTrue(new ScrollingTextView(ctx).isFocused());
    }

    @Test
    public void nestedScrollWebViewPassesScrollsToParent() {
        int[] preDy = {0};
        List<Integer> consumed = new ArrayList<>();
        FrameLayout parent = new FrameLayout(ctx) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) { preDy[0] += dy; }
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                consumed.add(dyConsumed);
                consumed.add(dyUnconsumed);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(ctx);
        parent.addView(web);
        // DOWN at y 500 starts a nested scroll with the parent, which accepts any.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 480, 0));
        // Moving from 500 to 480 is a dy of 20, offered to the parent first.
        assertEquals(20, preDy[0]);
        // A drag down at the top scrolls nothing: all 20 px go to the parent.
        web.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 0, 500, 0));
        web.scrollTo(0, 100);
        web.onTouchEvent(MotionEvent.obtain(0, 18, MotionEvent.ACTION_MOVE, 0, 480, 0));
        // One (consumed, unconsumed) pair per move: 20 and 0; then 0 and -20 for the drag back
        // down; then 20 and 0 once scrolled to 100.
        assertEquals(List.of(20, 0, 0, -20, 20, 0), consumed);
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 480, 0));
        // UP ends the nested scroll.
        assertFalse(web.hasNestedScrollingParent());
    }

    /** Records the y of the last event that reaches WebView's own touch handling. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static float lastY;
        /**
         * Returns true so the event counts as handled without running WebView's own code.
         */
        @Implementation(methodName = "onTouchEvent") protected boolean recordTouchEvent(MotionEvent event) { lastY = event.getY(); return true; }
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void nestedScrollWebViewForwardsMovesWithTheParentsShift() {
        FrameLayout parent = new FrameLayout(ctx) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            // The parent moves the web view up by the first 10 px of the drag.
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Shifts only while the view is at its laid-out top, so the shift happens once.
                if (target.getTop() == 0) { target.offsetTopAndBottom(-10); consumed[1] = 10; }
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(ctx);
        parent.addView(web, new FrameLayout.LayoutParams(100, 1000));
        // Attaching to an activity makes layout place the web view at top 0 with height 1000.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        ShadowLooper.idleMainLooper();
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 480, 0));
        // The move to 480 arrives as 470, the raw y less the 10 px the parent moved the view.
        assertEquals(470, RecordingWebView.lastY, 0);
        // The next move keeps the shift the parent made.
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 470, 0));
        // 470 arrives as 460: the parent does not move the view again because its top is no longer
        // 0.
        assertEquals(460, RecordingWebView.lastY, 0);
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibilityProvider {
        Holder(View v) { super(v); }
        /**
         * Row 3 asks for no divider.
         */
        @Override public boolean isDividerEnabled() { return getAdapterPosition() != 3; }
    }

    /** The rectangles the decoration draws on a 200 x 200 list of six 40 px rows, first showing row first. */
    private List<Rect> dividerRects(int orientation, int first) {
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        RecyclerView rv = new RecyclerView(ctx);
        LinearLayoutManager manager = new LinearLayoutManager(ctx, orientation, false);
        rv.setLayoutManager(manager);
        rv.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup p, int t) {
                View v = new View(ctx);
                // -1 is MATCH_PARENT, so rows are 40 px along the scroll axis and fill the other
                // axis.
                v.setLayoutParams(new RecyclerView.LayoutParams(vertical ? -1 : 40, vertical ? 40 : -1));
                return new Holder(v);
            }
            @Override public void onBindViewHolder(Holder h, int pos) {}
            @Override public int getItemCount() { return 6; }
        });
        SelectiveDividerItemDecoration deco = new SelectiveDividerItemDecoration(ctx, null, orientation);
        // The constructor must have set a default divider before it is replaced.
        assertNotNull(ReflectionHelpers.getField(deco, "divider"));
        // A fixed size of 2 tall and 3 wide makes the expected rectangles computable.
        ReflectionHelpers.setField(deco, "divider", new ColorDrawable(0xFF000000) {
            @Override public int getIntrinsicHeight() { return 2; }
            @Override public int getIntrinsicWidth() { return 3; }
        });
        rv.addItemDecoration(deco);
        // Places row first 5 px from the start edge.
        manager.scrollToPositionWithOffset(first, 5);
        rv.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 200, 200);
        RectCanvas c = new RectCanvas();
        // Calls onDraw once directly, without a full RecyclerView draw pass.
        deco.onDraw(c, rv, new RecyclerView.State());
        return c.rects;
    }

    /**
     * At the top, row 0 spans 0..40, so row 1's line is at 40..42 and row 1 at 74..114, where row
     * 2's line starts. Scrolled to row 2, its line is at 5..7 and the row at 23..63, then row 3 at
     * 63..103, row 4's line at 103 and row 5's at 161. Row 1 ends at 5, so its line lies 40 + 34
     * higher, at -69.
     */
    @Test
    public void selectiveDividerDrawsAtStartOfReservedSpaceOfSelectedRows() {
        // Row 0 and row 3 get none. Row 1 reserves edge 16 + padding 16 + divider, rows 2 and 4 padding 16 + divider.
        assertEquals(List.of(new Rect(0, 40, 200, 42), new Rect(0, 114, 200, 116)),
                dividerRects(LinearLayoutManager.VERTICAL, 0));
        // Scrolled to row 2: row 1, laid out above it, is now the first child and keeps its line.
        assertEquals(List.of(new Rect(0, -69, 200, -67), new Rect(0, 5, 200, 7), new Rect(0, 103, 200, 105), new Rect(0, 161, 200, 163)),
                dividerRects(LinearLayoutManager.VERTICAL, 2));
        // Horizontal dividers are 3 wide, so row 1 reserves 35 and spans -35..5 with its line at
        // -70..-67. Row 2's line is at 5 and the row at 24..64, row 3 at 64..104, row 4's line at
        // 104 and row 5's at 163.
        assertEquals(List.of(new Rect(-70, 0, -67, 200), new Rect(5, 0, 8, 200), new Rect(104, 0, 107, 200), new Rect(163, 0, 166, 200)),
                dividerRects(LinearLayoutManager.HORIZONTAL, 2));
    }

    @Test
    public void viewUtilsSetRatioBackgroundAndBaselinePadding() {
        ConstraintLayout layout = new ConstraintLayout(ctx);
        View child = new View(ctx);
        child.setId(View.generateViewId());
        layout.addView(child, new ConstraintLayout.LayoutParams(0, 0));
        ViewUtils.setDimensionRatio(child, "16:9");
        // The ratio string must be stored exactly as given.
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) child.getLayoutParams()).dimensionRatio);

        ColorDrawable bg = new ColorDrawable(0xFF00FF00);
        ViewUtils.setBackground(child, bg);
        // The same instance, not a copy.
        assertSame(bg, child.getBackground());

        TextView text = new TextView(ctx);
        ViewUtils.setBaselinePadding(text, 20);
        Paint.FontMetricsInt fm = text.getPaint().getFontMetricsInt();
        assertFalse(text.getIncludeFontPadding());
        // The bottom padding sets the baseline 20 px above the bottom edge, but never less than
        // the font's bottom extent.
        assertEquals(Math.max(20 - fm.descent, fm.bottom), text.getPaddingBottom());
    }

    @Test
    public void glideFindsConfigurationAndDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format proves that Glide found the app's configuration and applied it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
