package com.google.firebase.g;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the shrunk Firebase global library-version registrar. Nothing here registers a
 * library, so its set of entries is empty.
 */
public class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 b() {
        return instance;
    }

    public Set<e> a() {
        return Collections.emptySet();
    }
}
