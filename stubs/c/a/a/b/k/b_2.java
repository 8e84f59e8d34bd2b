package c.a.a.b.k;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;

/**
 * Stand-in for the shrunk material ripple class that c_2 builds its background with.
 */
class b_2 extends RippleDrawable {

    b_2(ColorStateList color, InsetDrawable content, GradientDrawable mask) {
        super(color, content, mask);
    }
}
