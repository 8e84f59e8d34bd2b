package com.google.firebase.g;

import com.google.firebase.components.ComponentFactory;

/**
 * Stand-in for the shrunk factory of c_2's component: it builds c_2 from the container.
 */
public class b_2 {

    public static ComponentFactory<g> a() {
        return c_2::create;
    }
}
