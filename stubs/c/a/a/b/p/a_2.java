package c.a.a.b.p;

import android.content.res.ColorStateList;

import com.google.android.material.ripple.RippleUtils;

/**
 * Stand-in for the shrunk material ripple helper; hands on to material's RippleUtils.
 */
public class a_2 {

    public static ColorStateList a(ColorStateList rippleColor) {
        return RippleUtils.convertToRippleDrawableColor(rippleColor);
    }
}
