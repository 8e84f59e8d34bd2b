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
 * stroke; below that it uses tinted fill and ripple layers, and the stroke is drawn in a(Canvas).
 */
class c_2 {
    private static final boolean w;
    // Button whose background is built here
    private final a_2 a;
    // Stroke paint and scratch rectangles used to draw the stroke
    private final Paint l = new Paint(1);
    private final Rect m = new Rect();
    private final RectF n = new RectF();
    // Insets: bottom, left, right, top
    private int e;
    private int b_4;
    private int c_4;
    private int d;
    // Fill, stroke and mask shapes of the ripple background
    private GradientDrawable s;
    private GradientDrawable t;
    private GradientDrawable u;
    // Tinted fill and ripple layers of the pre-Lollipop background
    private Drawable p;
    private Drawable r;
    private GradientDrawable o;
    private GradientDrawable q;
    // Corner radius and stroke width
    private int f_2;
    private int g;
    // Stroke color, background tint and tint mode
    private ColorStateList j;
    private ColorStateList i_3;
    private PorterDuff.Mode h;
    // Whether the tint was handed to the button itself
    private boolean v_2 = false;
    // Ripple color
    private ColorStateList k;

    static {
        // Chooses which field set is built and kept. s, t and u are used when true; o, p, q and r
        // when false.
        w = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public c_2(a_2 button) {
        this.a = button;
    }

    /**
     * InsetDrawable takes left, top, right, bottom, which maps to b_4, d, c_4, e.
     */
    private InsetDrawable a(Drawable drawable) {
        return new InsetDrawable(drawable, this.b_4, this.d, this.c_4, this.e);
    }

    /**
     * Older-platform background. It stacks two white rounded shapes, the fill tinted by i_3 and h
     * below a layer tinted by the ripple color k.
     */
    private Drawable i() {
        o = new GradientDrawable();
        // The added 1e-5f keeps the radius above zero even when f_2 is 0.
        o.setCornerRadius(f_2 + 1e-5f);
        o.setColor(Color.WHITE);
        p = DrawableCompat.wrap(o);
        DrawableCompat.setTintList(p, i_3);
        if (h != null) {
            DrawableCompat.setTintMode(p, h);
        }
        q = new GradientDrawable();
        q.setCornerRadius(f_2 + 1e-5f);
        q.setColor(Color.WHITE);
        r = DrawableCompat.wrap(q);
        DrawableCompat.setTintList(r, k);

        return a(new LayerDrawable(new Drawable[]{p, r}));
    }

    /**
     * API 21+ background. The inset layer holds fill s at index 0 and stroke t at index 1, and k()
     * and l() read them back by those indexes. u is a white mask of the same radius.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable j() {
        // Set up the background drawables
        s = new GradientDrawable();
        s.setCornerRadius(f_2 + 1e-5f);
        s.setColor(Color.WHITE);
        // Must run after s exists, because n() does nothing while s is null.
        n();
        t = new GradientDrawable();
        t.setCornerRadius(f_2 + 1e-5f);
        t.setColor(Color.TRANSPARENT);
        t.setStroke(g, j);
        InsetDrawable rippleBackground = a(new LayerDrawable(new Drawable[]{s, t}));
        u = new GradientDrawable();
        u.setCornerRadius(f_2 + 1e-5f);
        u.setColor(Color.WHITE);
        return new b_2(RippleUtils.convertToRippleDrawableColor(k), rippleBackground, u);
    }

    /**
     * Returns the fill layer of the button's current background. The casts assume the structure
     * j() builds. Returns null below API 21 or when there is no background.
     */
    private GradientDrawable k() {
        if (w && a.getBackground() != null) {
            RippleDrawable rippleDrawable = (RippleDrawable) a.getBackground();
            InsetDrawable backgroundInset = (InsetDrawable) rippleDrawable.getDrawable(0);
            LayerDrawable layerDrawable = (LayerDrawable) backgroundInset.getDrawable();
            return (GradientDrawable) layerDrawable.getDrawable(0);
        }
        return null;
    }

    private GradientDrawable l() {
        if (w && a.getBackground() != null) {
            RippleDrawable rippleDrawable = (RippleDrawable) a.getBackground();
            InsetDrawable backgroundInset = (InsetDrawable) rippleDrawable.getDrawable(0);
            LayerDrawable layerDrawable = (LayerDrawable) backgroundInset.getDrawable();
            return (GradientDrawable) layerDrawable.getDrawable(1);
        }
        return null;
    }

    /**
     * Stroke width and color are baked into t, so on API 21+ the whole background is rebuilt, but
     * only once j() has run. Below API 21 a redraw is enough.
     */
    private void m() {
        if (w && t != null) {
            a.setInternalBackground(j());
        } else if (!w) {
            a.invalidate();
        }
    }

    private void n() {
        if (s != null) {
            DrawableCompat.setTintList(s, i_3);
            if (h != null) {
                DrawableCompat.setTintMode(s, h);
            }
        }
    }

    int a() {
        return this.f_2;
    }

    /**
     * Before the background is built, neither shape exists and this does nothing.
     */
    void a(int color) {
        if (w && s != null) {
            s.setColor(color);
        } else if (!w && o != null) {
            o.setColor(color);
        }
    }

    /**
     * The mask covers the view minus the insets. Width 200, height 48, insets left 4, top 6, right
     * 4, bottom 6 give (4, 6, 196, 42).
     */
    void a(int height, int width) {
        if (u != null) {
            u.setBounds(this.b_4, this.d, width - this.c_4, height - this.e);
        }
    }

    /**
     * Uses an identity comparison, so passing the same instance again does nothing.
     */
    void a(ColorStateList color) {
        if (k != color) {
            k = color;
            if (w && (a.getBackground() instanceof RippleDrawable)) {
                ((RippleDrawable) a.getBackground()).setColor(color);
            } else if (!w && r != null) {
                DrawableCompat.setTintList(r, color);
            }
        }
    }

    /**
     * Reads style attributes, then installs the background for the current platform.
     */
    public void a(TypedArray attributes) {
        b_4 = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetLeft, 0);
        c_4 = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetRight, 0);
        d = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetTop, 0);
        e = attributes.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetBottom, 0);
        f_2 = attributes.getDimensionPixelSize(R.styleable.MaterialButton_cornerRadius, 0);
        g = attributes.getDimensionPixelSize(R.styleable.MaterialButton_strokeWidth, 0);
        // A missing attribute reads as -1, and SRC_IN is passed as the fallback.
        h = ViewUtils.parseTintMode(attributes.getInt(R.styleable.MaterialButton_backgroundTintMode, -1), PorterDuff.Mode.SRC_IN);
        i_3 = MaterialResources.getColorStateList(a.getContext(), attributes, R.styleable.MaterialButton_backgroundTint);
        j = MaterialResources.getColorStateList(a.getContext(), attributes, R.styleable.MaterialButton_strokeColor);
        k = MaterialResources.getColorStateList(a.getContext(), attributes, R.styleable.MaterialButton_rippleColor);
        l.setStyle(Paint.Style.STROKE);
        l.setStrokeWidth(g);
        // Takes the stroke color for the current drawable state, or 0 when no stroke color is set.
        l.setColor(j != null ? j.getColorForState(a.getDrawableState(), 0) : 0);
        // Padding is captured before the background is set, then reapplied with the insets added.
        // Start padding 16 with left inset 4 gives 20.
        int startPadding = ViewCompat.getPaddingStart(a);
        int topPadding = a.getPaddingTop();
        int endPadding = ViewCompat.getPaddingEnd(a);
        int bottomPadding = a.getPaddingBottom();
        a.setInternalBackground(w ? j() : i());
        ViewCompat.setPaddingRelative(a, startPadding + b_4, topPadding + d, endPadding + c_4, bottomPadding + e);
    }


    /**
     * Draws the stroke only when a canvas, a stroke color and a positive width are all present.
     */
    void a(Canvas canvas) {
        if (canvas != null && j != null && g > 0) {
            m.set(a.getBackground().getBounds());
            // Insetting by half the stroke width keeps the stroke inside the bounds. With g = 4, a
            // bounds left of 0 and a left inset of 0, the left edge is 2.
            n.set(m.left + g / 2f + b_4, m.top + g / 2f + d, m.right - g / 2f - c_4, m.bottom - g / 2f - e);
            // Radius 8 with g = 4 gives 6, so the outer edge keeps the full radius.
            float radius = f_2 - g / 2f;
            canvas.drawRoundRect(n, radius, radius, l);
        }
    }

    /**
     * Below API 21 a null mode is not applied, and p keeps its previous mode.
     */
    void a(PorterDuff.Mode tintMode) {
        if (this.h != tintMode) {
            this.h = tintMode;
            if (w) {
                n();
            } else if (p != null && this.h != null) {
                DrawableCompat.setTintMode(p, this.h);
            }
        }
    }

    ColorStateList b() {
        return k;
    }

    void b(int cornerRadius) {
        if (this.f_2 != cornerRadius) {
            this.f_2 = cornerRadius;
            // Changes the shapes only when all three exist, meaning j() has run.
            if (w && s != null && t != null && u != null) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // Also update the shapes inside the button's current ripple background
                    k().setCornerRadius(cornerRadius + 1e-5f);
                    l().setCornerRadius(cornerRadius + 1e-5f);
                }
                s.setCornerRadius(cornerRadius + 1e-5f);
                t.setCornerRadius(cornerRadius + 1e-5f);
                u.setCornerRadius(cornerRadius + 1e-5f);
            } else if (!w && o != null && q != null) {
                o.setCornerRadius(cornerRadius + 1e-5f);
                q.setCornerRadius(cornerRadius + 1e-5f);
                // The older layers are redrawn in place.
                a.invalidate();
            }
        }
    }

    void b(ColorStateList strokeColor) {
        if (this.j != strokeColor) {
            this.j = strokeColor;
            // A null stroke color makes the paint transparent.
            l.setColor(strokeColor != null ? strokeColor.getColorForState(a.getDrawableState(), 0) : Color.TRANSPARENT);
            m();
        }
    }

    ColorStateList c() {
        return this.j;
    }

    void c(int width) {
        if (g != width) {
            g = width;
            l.setStrokeWidth(width);
            m();
        }
    }

    void c(ColorStateList tint) {
        if (i_3 != tint) {
            i_3 = tint;
            if (w) {
                n();
            } else if (p != null) {
                DrawableCompat.setTintList(p, i_3);
            }
        }
    }

    int d() {
        return g;
    }

    ColorStateList e() {
        return i_3;
    }

    PorterDuff.Mode f() {
        return h;
    }

    boolean g() {
        return v_2;
    }

    /**
     * Hands the tint list and mode to the button. g() reports true from then on.
     */
    void h() {
        v_2 = true;
        a.setSupportBackgroundTintList(i_3);
        a.setSupportBackgroundTintMode(h);
    }
}
