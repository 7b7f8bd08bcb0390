/*
 * Button whose XML attributes are passed to VectorViewHelper.setup, and whose
 * setCompoundDrawablesWithIntrinsicBounds call is sent to the helper. The one-argument constructor
 * skips setup.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class VectorButton extends AppCompatButton implements VectorViewHelper.IVectorCompliant {


    public VectorButton(Context context) {

        super(context);

    }


    public VectorButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        VectorViewHelper.setup(this, attrs);

    }


    public VectorButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        VectorViewHelper.setup(this, attrs);

    }


    /**
     * Resource-id drawables go through the helper rather than the platform setter.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {

        VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, left, top, right, bottom);

    }


    /**
     * Calls the superclass directly, not the overridden method, so calling it does not loop back
     * into VectorViewHelper.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds21(int left, int top, int right, int bottom) {

        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

    }


}
