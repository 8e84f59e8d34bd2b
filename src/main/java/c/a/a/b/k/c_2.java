package c.a.a.b.k;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.ripple.RippleUtils;

/**
 * Builds and updates the button's background. On API 21+ it uses a ripple over an inset fill and
 * stroke; below that it uses tinted fill and ripple layers, and the stroke is drawn in drawStroke.
 */
class c_2 {
    private static final boolean IS_LOLLIPOP;
    // Button whose background is built here
    private final a_2 materialButton;
    // Stroke paint and scratch rectangles used to draw the stroke
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final RectF strokeRect = new RectF();
    // Insets: bottom, left, right, top
    private int insetBottom;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    // Fill, stroke and mask shapes of the ripple background
    private GradientDrawable fillShape;
    private GradientDrawable strokeShape;
    private GradientDrawable maskShape;
    // Tinted fill and ripple layers of the pre-Lollipop background
    private Drawable tintedFill;
    private Drawable tintedRipple;
    private GradientDrawable fillShapeCompat;
    private GradientDrawable rippleShapeCompat;
    // Corner radius and stroke width
    private int cornerRadius;
    private int strokeWidth;
    // Stroke color, background tint and tint mode
    private ColorStateList strokeColor;
    private ColorStateList backgroundTint;
    private PorterDuff.Mode backgroundTintMode;
    // Whether the tint was handed to the button itself
    private boolean backgroundOverwritten = false;
    // Ripple color
    private ColorStateList rippleColor;

    static {
        // Chooses which field set is built and kept: the shapes when true, the compat shapes and
        // tinted layers when false.
        IS_LOLLIPOP = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public c_2(a_2 button) {
        this.materialButton = button;
    }

    /**
     * InsetDrawable takes left, top, right, bottom.
     */
    private InsetDrawable wrapDrawableWithInset(Drawable drawable) {
        return new InsetDrawable(drawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
    }

    /**
     * Older-platform background. It stacks two white rounded shapes, the fill tinted by the background
     * tint and mode below a layer tinted by the ripple color.
     */
    private Drawable createBackgroundCompat() {
        fillShapeCompat = new GradientDrawable();
        // The added 1e-5f keeps the radius above zero even when cornerRadius is 0.
        fillShapeCompat.setCornerRadius(cornerRadius + 1e-5f);
        fillShapeCompat.setColor(Color.WHITE);
        tintedFill = DrawableCompat.wrap(fillShapeCompat);
        DrawableCompat.setTintList(tintedFill, backgroundTint);
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(tintedFill, backgroundTintMode);
        }
        rippleShapeCompat = new GradientDrawable();
        rippleShapeCompat.setCornerRadius(cornerRadius + 1e-5f);
        rippleShapeCompat.setColor(Color.WHITE);
        tintedRipple = DrawableCompat.wrap(rippleShapeCompat);
        DrawableCompat.setTintList(tintedRipple, rippleColor);

        return wrapDrawableWithInset(new LayerDrawable(new Drawable[]{tintedFill, tintedRipple}));
    }

    /**
     * API 21+ background. The inset layer holds the fill at index 0 and the stroke at index 1, and
     * getFillFromBackground and getStrokeFromBackground read them back by those indexes. The mask
     * is white with the same radius.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable createBackgroundLollipop() {
        // Set up the background drawables
        fillShape = new GradientDrawable();
        fillShape.setCornerRadius(cornerRadius + 1e-5f);
        fillShape.setColor(Color.WHITE);
        // Must run after fillShape exists, because updateTint does nothing while it is null.
        updateTint();
        strokeShape = new GradientDrawable();
        strokeShape.setCornerRadius(cornerRadius + 1e-5f);
        strokeShape.setColor(Color.TRANSPARENT);
        strokeShape.setStroke(strokeWidth, strokeColor);
        InsetDrawable rippleBackground = wrapDrawableWithInset(new LayerDrawable(new Drawable[]{fillShape, strokeShape}));
        maskShape = new GradientDrawable();
        maskShape.setCornerRadius(cornerRadius + 1e-5f);
        maskShape.setColor(Color.WHITE);
        return new b_2(RippleUtils.convertToRippleDrawableColor(rippleColor), rippleBackground, maskShape);
    }

    /**
     * Returns the fill layer of the button's current background. The casts assume the structure
     * createBackgroundLollipop builds. Returns null below API 21 or when there is no background.
     */
    private GradientDrawable getFillFromBackground() {
        if (IS_LOLLIPOP && materialButton.getBackground() != null) {
            RippleDrawable rippleDrawable = (RippleDrawable) materialButton.getBackground();
            InsetDrawable backgroundInset = (InsetDrawable) rippleDrawable.getDrawable(0);
            LayerDrawable layerDrawable = (LayerDrawable) backgroundInset.getDrawable();
            return (GradientDrawable) layerDrawable.getDrawable(0);
        }
        return null;
    }

    private GradientDrawable getStrokeFromBackground() {
        if (IS_LOLLIPOP && materialButton.getBackground() != null) {
            RippleDrawable rippleDrawable = (RippleDrawable) materialButton.getBackground();
            InsetDrawable backgroundInset = (InsetDrawable) rippleDrawable.getDrawable(0);
            LayerDrawable layerDrawable = (LayerDrawable) backgroundInset.getDrawable();
            return (GradientDrawable) layerDrawable.getDrawable(1);
        }
        return null;
    }

    /**
     * Stroke width and color are baked into strokeShape, so on API 21+ the whole background is rebuilt, but
     * only once createBackgroundLollipop has run. Below API 21 a redraw is enough.
     */
    private void updateStroke() {
        if (IS_LOLLIPOP && strokeShape != null) {
            materialButton.setInternalBackground(createBackgroundLollipop());
        } else if (!IS_LOLLIPOP) {
            materialButton.invalidate();
        }
    }

    private void updateTint() {
        if (fillShape != null) {
            DrawableCompat.setTintList(fillShape, backgroundTint);
            if (backgroundTintMode != null) {
                DrawableCompat.setTintMode(fillShape, backgroundTintMode);
            }
        }
    }

    int getCornerRadius() {
        return this.cornerRadius;
    }

    /**
     * Before the background is built, neither shape exists and this does nothing.
     */
    void setBackgroundColor(int color) {
        if (IS_LOLLIPOP && fillShape != null) {
            fillShape.setColor(color);
        } else if (!IS_LOLLIPOP && fillShapeCompat != null) {
            fillShapeCompat.setColor(color);
        }
    }

    /**
     * The mask covers the view minus the insets. Width 200, height 48, insets left 4, top 6, right
     * 4, bottom 6 give (4, 6, 196, 42).
     */
    void updateMaskBounds(int height, int width) {
        if (maskShape != null) {
            maskShape.setBounds(this.insetLeft, this.insetTop, width - this.insetRight, height - this.insetBottom);
        }
    }

    /**
     * Uses an identity comparison, so passing the same instance again does nothing.
     */
    void setRippleColor(ColorStateList color) {
        if (rippleColor != color) {
            rippleColor = color;
            if (IS_LOLLIPOP && (materialButton.getBackground() instanceof RippleDrawable)) {
                ((RippleDrawable) materialButton.getBackground()).setColor(color);
            } else if (!IS_LOLLIPOP && tintedRipple != null) {
                DrawableCompat.setTintList(tintedRipple, color);
            }
        }
    }

    /**
     * Reads style attributes, then installs the background for the current platform.
     */
    public void loadFromAttributes(TypedArray attributes) {
        insetLeft = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetLeft, 0);
        insetRight = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetRight, 0);
        insetTop = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetTop, 0);
        insetBottom = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetBottom, 0);
        cornerRadius = attributes.getDimensionPixelSize(R.styleable.MaterialButton_cornerRadius, 0);
        strokeWidth = attributes.getDimensionPixelSize(R.styleable.MaterialButton_strokeWidth, 0);
        // A missing attribute reads as -1, and SRC_IN is passed as the fallback.
        backgroundTintMode = ViewUtils.parseTintMode(attributes.getInt(R.styleable.MaterialButton_backgroundTintMode, -1), PorterDuff.Mode.SRC_IN);
        backgroundTint = MaterialResources.getColorStateList(materialButton.getContext(), attributes, R.styleable.MaterialButton_backgroundTint);
        strokeColor = MaterialResources.getColorStateList(materialButton.getContext(), attributes, R.styleable.MaterialButton_strokeColor);
        rippleColor = MaterialResources.getColorStateList(materialButton.getContext(), attributes, R.styleable.MaterialButton_rippleColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        // Takes the stroke color for the current drawable state, or 0 when no stroke color is set.
        strokePaint.setColor(strokeColor != null ? strokeColor.getColorForState(materialButton.getDrawableState(), 0) : 0);
        // Padding is captured before the background is set, then reapplied with the insets added.
        // Start padding 16 with left inset 4 gives 20.
        int startPadding = ViewCompat.getPaddingStart(materialButton);
        int topPadding = materialButton.getPaddingTop();
        int endPadding = ViewCompat.getPaddingEnd(materialButton);
        int bottomPadding = materialButton.getPaddingBottom();
        materialButton.setInternalBackground(IS_LOLLIPOP ? createBackgroundLollipop() : createBackgroundCompat());
        ViewCompat.setPaddingRelative(materialButton, startPadding + insetLeft, topPadding + insetTop, endPadding + insetRight, bottomPadding + insetBottom);
    }


    /**
     * Draws the stroke only when a canvas, a stroke color and a positive width are all present.
     */
    void drawStroke(Canvas canvas) {
        if (canvas != null && strokeColor != null && strokeWidth > 0) {
            bounds.set(materialButton.getBackground().getBounds());
            // Insetting by half the stroke width keeps the stroke inside the bounds. With a stroke width of 4, a
            // bounds left of 0 and a left inset of 0, the left edge is 2.
            strokeRect.set(bounds.left + strokeWidth / 2f + insetLeft, bounds.top + strokeWidth / 2f + insetTop, bounds.right - strokeWidth / 2f - insetRight, bounds.bottom - strokeWidth / 2f - insetBottom);
            // Radius 8 with stroke width 4 gives 6, so the outer edge keeps the full radius.
            float radius = cornerRadius - strokeWidth / 2f;
            canvas.drawRoundRect(strokeRect, radius, radius, strokePaint);
        }
    }

    /**
     * Below API 21 a null mode is not applied, and tintedFill keeps its previous mode.
     */
    void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (this.backgroundTintMode != tintMode) {
            this.backgroundTintMode = tintMode;
            if (IS_LOLLIPOP) {
                updateTint();
            } else if (tintedFill != null && this.backgroundTintMode != null) {
                DrawableCompat.setTintMode(tintedFill, this.backgroundTintMode);
            }
        }
    }

    ColorStateList getRippleColor() {
        return rippleColor;
    }

    void setCornerRadius(int cornerRadius) {
        if (this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;
            // Changes the shapes only when all three exist, meaning createBackgroundLollipop has run.
            if (IS_LOLLIPOP && fillShape != null && strokeShape != null && maskShape != null) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // Also update the shapes inside the button's current ripple background
                    getFillFromBackground().setCornerRadius(cornerRadius + 1e-5f);
                    getStrokeFromBackground().setCornerRadius(cornerRadius + 1e-5f);
                }
                fillShape.setCornerRadius(cornerRadius + 1e-5f);
                strokeShape.setCornerRadius(cornerRadius + 1e-5f);
                maskShape.setCornerRadius(cornerRadius + 1e-5f);
            } else if (!IS_LOLLIPOP && fillShapeCompat != null && rippleShapeCompat != null) {
                fillShapeCompat.setCornerRadius(cornerRadius + 1e-5f);
                rippleShapeCompat.setCornerRadius(cornerRadius + 1e-5f);
                // The older layers are redrawn in place.
                materialButton.invalidate();
            }
        }
    }

    void setStrokeColor(ColorStateList strokeColor) {
        if (this.strokeColor != strokeColor) {
            this.strokeColor = strokeColor;
            // A null stroke color makes the paint transparent.
            strokePaint.setColor(strokeColor != null ? strokeColor.getColorForState(materialButton.getDrawableState(), 0) : Color.TRANSPARENT);
            updateStroke();
        }
    }

    ColorStateList getStrokeColor() {
        return this.strokeColor;
    }

    void setStrokeWidth(int width) {
        if (strokeWidth != width) {
            strokeWidth = width;
            strokePaint.setStrokeWidth(width);
            updateStroke();
        }
    }

    void setSupportBackgroundTintList(ColorStateList tint) {
        if (backgroundTint != tint) {
            backgroundTint = tint;
            if (IS_LOLLIPOP) {
                updateTint();
            } else if (tintedFill != null) {
                DrawableCompat.setTintList(tintedFill, backgroundTint);
            }
        }
    }

    int getStrokeWidth() {
        return strokeWidth;
    }

    ColorStateList getSupportBackgroundTintList() {
        return backgroundTint;
    }

    PorterDuff.Mode getSupportBackgroundTintMode() {
        return backgroundTintMode;
    }

    boolean isBackgroundOverwritten() {
        return backgroundOverwritten;
    }

    /**
     * Hands the tint list and mode to the button. isBackgroundOverwritten reports true from then on.
     */
    void setBackgroundOverwritten() {
        backgroundOverwritten = true;
        materialButton.setSupportBackgroundTintList(backgroundTint);
        materialButton.setSupportBackgroundTintMode(backgroundTintMode);
    }
}
