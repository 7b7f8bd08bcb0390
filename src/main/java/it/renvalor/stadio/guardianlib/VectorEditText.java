/*
 * EditText counterpart of VectorButton. Its one-argument constructor calls this(context, null), so
 * VectorViewHelper.setup runs with null attributes.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class VectorEditText extends AppCompatEditText implements VectorViewHelper.IVectorCompliant {


    public VectorEditText(Context context) {

        this(context, null);

    }


    public VectorEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
        VectorViewHelper.setup(this, attrs);

    }


    public VectorEditText(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        VectorViewHelper.setup(this, attrs);

    }


    /**
     * Resource-id drawables go through VectorViewHelper rather than the platform setter.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {

        VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, left, top, right, bottom);

    }


    /**
     * Calls the superclass directly, not the overridden method, so calling it does not loop back
     * into the helper.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds21(int left, int top, int right, int bottom) {

        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

    }


}
