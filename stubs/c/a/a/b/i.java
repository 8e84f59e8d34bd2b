package c.a.a.b;

import com.google.android.material.R;

/**
 * Stand-in for the shrunk material styleable table: the MaterialButton indexes that c_2 reads,
 * taken from material's own R.
 */
public final class i {
    public static final int MaterialButton_android_insetLeft = R.styleable.MaterialButton_android_insetLeft;
    public static final int MaterialButton_android_insetRight = R.styleable.MaterialButton_android_insetRight;
    public static final int MaterialButton_android_insetTop = R.styleable.MaterialButton_android_insetTop;
    public static final int MaterialButton_android_insetBottom = R.styleable.MaterialButton_android_insetBottom;
    public static final int MaterialButton_cornerRadius = R.styleable.MaterialButton_cornerRadius;
    public static final int MaterialButton_strokeWidth = R.styleable.MaterialButton_strokeWidth;
    public static final int MaterialButton_backgroundTintMode = R.styleable.MaterialButton_backgroundTintMode;
    public static final int MaterialButton_backgroundTint = R.styleable.MaterialButton_backgroundTint;
    public static final int MaterialButton_strokeColor = R.styleable.MaterialButton_strokeColor;
    public static final int MaterialButton_rippleColor = R.styleable.MaterialButton_rippleColor;
}
