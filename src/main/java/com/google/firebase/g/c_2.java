package com.google.firebase.g;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements g
{
    private final String userAgent;
    private final d_2 registrar;

    c_2(final Set<e> set, final d_2 registrar) {
        // The injected set is formatted once here. Only the registrar's entries are formatted
        // again on each call to a().
        this.userAgent = toUserAgent(set);
        this.registrar = registrar;
    }

    static g create(final ComponentContainer componentContainer) {
        return new c_2(componentContainer.setOf(e.class), d_2.b());
    }

    // Joins the entries as "first/second" pairs separated by spaces.
    private static String toUserAgent(final Set<e> set) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<e> iterator = set.iterator();
        while (iterator.hasNext()) {
            final e libraryVersion = iterator.next();
            sb.append(libraryVersion.a());
            sb.append('/');
            sb.append(libraryVersion.b());
            // No trailing space. Entries ("x","1") and ("y","2") give "x/1 y/2", and an empty set
            // gives "".
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public static Component<g> b() {
        final Component.Builder builder = Component.builder(g.class);
        builder.add(Dependency.setOf(e.class));
        builder.factory(b_2.a());
        return builder.build();
    }

    @Override
    public String a() {
        // With no registrar entries the cached string is returned as is, so no stray trailing
        // space is added.
        if (this.registrar.a().isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + toUserAgent(this.registrar.a());
    }
}
