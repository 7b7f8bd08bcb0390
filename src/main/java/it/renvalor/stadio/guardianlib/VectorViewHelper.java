/*
 * Loads compound drawables and their tint for views that implement IVectorCompliant, choosing a
 * path by API level. setup runs from a view constructor: it reads the drawable and tint
 * attributes, loads the drawables directly on API 21 and up or by resource id through
 * AppCompatResources below 21, tints them through the view's own tint calls on 23 and up or with a
 * color filter below 23, and finally installs all four sides. The int overload makes the same API
 * split for drawables set later from code.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

class VectorViewHelper {

    /**
     * Gives the helper both the view's Drawable setter and its superclass int setter, the latter
     * exposed under the 21 name so the view's own int override is not re-entered.
     */
    interface IVectorCompliant {
        void setCompoundDrawablesWithIntrinsicBounds(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom);
        void setCompoundDrawablesWithIntrinsicBounds21(int left, int top, int right, int bottom);
        void setCompoundDrawableTintList(@Nullable ColorStateList list);
        void setCompoundDrawableTintMode(@Nullable PorterDuff.Mode mode);
    }

    static <T extends View & IVectorCompliant> void setup(T view, AttributeSet attrs) {
        // Without attributes nothing is read, and the view keeps whatever drawables its superclass
        // set.
        if (attrs == null) {
            return;
        }
        Context ctx = view.getContext();

        // Check if view tint should be applied
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.VectorEditText);
        // The VectorEditText styleable is read whatever the type of the view passed in.
        ColorStateList tintList = a.getColorStateList(R.styleable.VectorEditText_drawableTintCompat);
        // Passes -1 when the mode attribute is absent, with SRC_IN given as the fallback.
        PorterDuff.Mode tintMode = Utility.parseTintMode(a.getInt(R.styleable.VectorEditText_drawableTintModeCompat, -1), PorterDuff.Mode.SRC_IN);

        // Retrieve drawables, through compat techniques before API 21
        Drawable left = null;
        Drawable right = null;
        Drawable bottom = null;
        Drawable top = null;
        if (Build.VERSION.SDK_INT >= 21) {
            left = a.getDrawable(R.styleable.VectorEditText_drawableLeftCompat);
            right = a.getDrawable(R.styleable.VectorEditText_drawableRightCompat);
            bottom = a.getDrawable(R.styleable.VectorEditText_drawableBottomCompat);
            top = a.getDrawable(R.styleable.VectorEditText_drawableTopCompat);
        } else {
            // Here -1 marks an attribute that is not set, so only the ids that are actually given
            // get loaded.
            int leftId = a.getResourceId(R.styleable.VectorEditText_drawableLeftCompat, -1);
            int rightId = a.getResourceId(R.styleable.VectorEditText_drawableRightCompat, -1);
            int bottomId = a.getResourceId(R.styleable.VectorEditText_drawableBottomCompat, -1);
            int topId = a.getResourceId(R.styleable.VectorEditText_drawableTopCompat, -1);
            left = (leftId != -1) ? AppCompatResources.getDrawable(ctx, leftId) : null;
            right = (rightId != -1) ? AppCompatResources.getDrawable(ctx, rightId) : null;
            bottom = (bottomId != -1) ? AppCompatResources.getDrawable(ctx, bottomId) : null;
            top = (topId != -1) ? AppCompatResources.getDrawable(ctx, topId) : null;
        }

        // On 23 and up the tint list and mode are set even when they are null, so a view without
        // the attribute has its drawable tint set to null.
        if (Build.VERSION.SDK_INT >= 23) {
            view.setCompoundDrawableTintList(tintList);
            view.setCompoundDrawableTintMode(tintMode);
        } else if (tintList != null) {
            // Only the list's default color is used, so below 23 the tint does not follow view
            // state, and one filter object is shared by every drawable.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(tintList.getDefaultColor(), tintMode);
            Utility.debug(VectorViewHelper.class, "COLOR FILTER %s %s", tintList.getDefaultColor(), tintMode);
            if (left != null) {
                left.setColorFilter(filter);
            }
            if (right != null) {
                right.setColorFilter(filter);
            }
            if (bottom != null) {
                bottom.setColorFilter(filter);
            }
            if (top != null) {
                top.setColorFilter(filter);
            }
        }
        // All four sides are set, so a side with no attribute ends up null rather than keeping an
        // earlier drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        a.recycle();
    }

    static <T extends View & IVectorCompliant> void setCompoundDrawablesWithIntrinsicBounds(
            T view,
            int left,
            int top,
            int right,
            int bottom) {
        // On 21 and up the superclass resolves the ids itself; the 21 method reaches it without
        // going through the view's overridden int setter.
        if (Build.VERSION.SDK_INT >= 21) {
            view.setCompoundDrawablesWithIntrinsicBounds21(left, top, right, bottom);
        } else {
            // Retrieve drawable through compat techniques
            Context ctx = view.getContext();
            // An id of zero means no drawable on that side, so that side is set to null.
            Drawable leftDrawable = (left != 0) ? AppCompatResources.getDrawable(ctx, left) : null;
            Drawable rightDrawable = (right != 0) ? AppCompatResources.getDrawable(ctx, right) : null;
            Drawable bottomDrawable = (bottom != 0) ? AppCompatResources.getDrawable(ctx, bottom) : null;
            Drawable topDrawable = (top != 0) ? AppCompatResources.getDrawable(ctx, top) : null;
            view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        }
    }

}
