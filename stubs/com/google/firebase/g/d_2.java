package com.google.firebase.g;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the shrunk Firebase global library-version registrar: one process-wide set of
 * entries.
 */
public class d_2 {
    private static final d_2 instance = new d_2();
    private final Set<e> entries = new HashSet<>();

    public static d_2 b() {
        return instance;
    }

    public Set<e> a() {
        synchronized (entries) {
            return Collections.unmodifiableSet(new HashSet<>(entries));
        }
    }
}
