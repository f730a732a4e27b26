/*
 * A LinearLayout that reads an animation duration from its SlidingPanel_duration attribute and
 * loads a fade animation when it is built. hideListener sets the panel to GONE when an animation
 * it is attached to ends. SavedState carries a visibility int through a Parcel after the base view
 * state.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration;
    private boolean hidden;
    private Animation fadeAnimation;
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // View.GONE removes the panel from layout rather than only hiding it.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Defaults are set before reading attributes; without the attribute, the getInt call below
        // also yields 300.
        this.duration = 300;
        this.hidden = false;
        this.fadeAnimation = null;
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        this.duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is pooled, so it must be recycled once the duration has been read.
        attributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Parcelable requires a public static CREATOR field to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        /**
         * Fields must be read in the order writeToParcel writes them: base state first, then
         * visibility.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }
}
