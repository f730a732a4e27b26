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
        if (Build.VERSION.SDK_INT >= 16) {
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
            int childCount = constraintLayout.getChildCount();
            // Starts empty so the set holds only the layout's current children.
            constraintSet.a_4.clear();
            for (int i = 0; i < childCount; i++) {
                View childAt = constraintLayout.getChildAt(i);
                // Every child must carry ConstraintLayout.LayoutParams, or this cast throws
                // ClassCastException.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) childAt.getLayoutParams();
                int id = childAt.getId();
                // Children without an id all share View.NO_ID, so they collapse into one entry,
                // and the last one copied wins.
                if (!constraintSet.a_4.containsKey(id)) {
                    constraintSet.a_4.put(id, new ConstraintSet.Constraint((byte) 0));
                }
                ConstraintSet.Constraint constraint = constraintSet.a_4.get(Integer.valueOf(id));
                constraint.d = id;
                constraint.h = params.d;
                constraint.i = params.e;
                constraint.j = params.f;
                constraint.k = params.g;
                constraint.l = params.h;
                constraint.m = params.i;
                constraint.n = params.j;
                constraint.o = params.k;
                constraint.p = params.l;
                constraint.q = params.m;
                constraint.r = params.n;
                constraint.s = params.o;
                constraint.t = params.p;
                constraint.u = params.w;
                constraint.v = params.x;
                constraint.w = params.y;
                constraint.x = params.L;
                constraint.y = params.M;
                constraint.z = params.N;
                constraint.g = params.c;
                constraint.e = params.a_4;
                constraint.f = params.b_3;
                constraint.b = params.width;
                constraint.c = params.height;
                constraint.A = params.leftMargin;
                constraint.B = params.rightMargin;
                constraint.C = params.topMargin;
                constraint.D = params.bottomMargin;
                constraint.N = params.C;
                constraint.O = params.B;
                constraint.Q = params.E;
                constraint.P = params.D;
                constraint.ad = params.F;
                constraint.ae = params.G;
                constraint.af = params.J;
                constraint.ag = params.K;
                constraint.ah = params.H;
                constraint.ai = params.I;
                // Start and end margins are read only on API 17 and above.
                if (Build.VERSION.SDK_INT >= 17) {
                    constraint.E = params.getMarginEnd();
                    constraint.F = params.getMarginStart();
                }
                constraint.G = childAt.getVisibility();
                if (Build.VERSION.SDK_INT >= 17) {
                    constraint.R = childAt.getAlpha();
                    constraint.U = childAt.getRotationX();
                    constraint.V = childAt.getRotationY();
                    constraint.W = childAt.getScaleX();
                    constraint.X = childAt.getScaleY();
                    constraint.Y = childAt.getPivotX();
                    constraint.Z = childAt.getPivotY();
                    constraint.aa = childAt.getTranslationX();
                    constraint.ab = childAt.getTranslationY();
                    if (Build.VERSION.SDK_INT >= 21) {
                        constraint.ac = childAt.getTranslationZ();
                        // Elevation is copied only when constraint.S is set.
                        if (constraint.S) {
                            constraint.T = childAt.getElevation();
                        }
                    }
                }
            }
            int viewId = view.getId();
            // An entry is created if the view was not found among the children.
            if (!constraintSet.a_4.containsKey(viewId)) {
                constraintSet.a_4.put(viewId, new ConstraintSet.Constraint((byte) 0));
            }
            // Overwrites the value copied from params.y in the loop for this view only.
            constraintSet.a_4.get(Integer.valueOf(viewId)).w = ratio;
            // Reapplies the whole set, so every child is rebuilt from the copied values.
            constraintSet.a(constraintLayout);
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
