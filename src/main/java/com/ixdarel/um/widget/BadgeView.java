/*
 * TextView subclass that adds nothing to its parent. Its three constructors pass straight through,
 * so it can be built in code or inflated from layout XML, with or without a default style
 * attribute.
 */
package com.ixdarel.um.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counter badge shown beside a tab or message: a TextView whose text is the count.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
