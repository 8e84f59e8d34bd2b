/*
 * Accepts one constructor argument and discards it, keeping no state.
 */
package com.google.android.gms.measurement.a;

import c.a.a.a.c.e.vc;

public class a_2
{
    public a_2(final vc measurementSink) {

    }
}
