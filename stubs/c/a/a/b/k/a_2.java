package c.a.a.b.k;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Stand-in for the shrunk material button class that the first commit's background helper c_2
 * styles: a button whose background the helper sets.
 */
public class a_2 extends AppCompatButton {

    public a_2(Context context) {
        super(context);
    }

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setInternalBackground(Drawable background) {
        super.setBackgroundDrawable(background);
    }
}
