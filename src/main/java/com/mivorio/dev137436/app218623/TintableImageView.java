/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, with
 * SRC_IN as the default mode. The tint attribute is read at construction. setTint replaces the
 * list and mode at runtime, and a null list clears the filter. drawableStateChanged reapplies the
 * color for the current state, but only when the list is stateful.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadTintAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadTintAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // If no entry matches the current drawable state, the color falls back to 0 (fully
            // transparent); with SRC_IN this makes the image draw nothing.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // A missing resource throws NotFoundException, which is caught so the view is still built,
        // just without a tint.
        try {
            if (context != null) {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources, which also handles color
                // state list files on older platforms; otherwise the attribute is read directly as
                // a color or list.
                if (resourceId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
                }
                attributes.recycle();
                // Applies the tint once at construction, because drawableStateChanged only
                // reapplies it for stateful lists.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        this.tintList = colorStateList;
        this.tintMode = mode;
        if (colorStateList != null) {
            super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0), mode);
            // invalidate forces a redraw with the new filter.
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so a state change needs no
        // reapplication.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
