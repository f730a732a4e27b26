package com.mivorio.dev137436.app218623;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Static helpers for view backgrounds, constraint ratios and text padding.
 */
public final class ViewUtils {
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from API 16; older devices use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /** Copies the constraints of all siblings, sets the view's dimension ratio and applies them again. */
    public static void setDimensionRatio(View view, String ratio) {
        ViewParent parent;
        // No-op unless a ratio is given and the view sits directly in a ConstraintLayout.
        if (ratio != null && (parent = view.getParent()) != null && (parent instanceof ConstraintLayout)) {
            ConstraintLayout constraintLayout = (ConstraintLayout) parent;
            ConstraintSet constraintSet = new ConstraintSet();
            // Copies the constraints of every child; each child must have an id.
            constraintSet.clone(constraintLayout);
            constraintSet.setDimensionRatio(view.getId(), ratio);
            // Reapplies the whole set, so every child is rebuilt from the copied values.
            constraintSet.applyTo(constraintLayout);
        }
    }

    /** Sets the bottom padding so the text sits the given distance above the bottom edge. */
    public static void setBaselinePadding(TextView textView, int baselineToBottom) {
        // Font padding is turned off so no extra space is added below the padding set here.
        textView.setIncludeFontPadding(false);
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        // Example: baselineToBottom 20 and descent 5 give 15; with 10 and descent 5, the 5 is
        // raised to a bottom metric of 7.
        int bottomPadding = baselineToBottom - fontMetricsInt.descent;
        if (bottomPadding < fontMetricsInt.bottom) {
            bottomPadding = fontMetricsInt.bottom;
        }
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), bottomPadding);
    }
}
