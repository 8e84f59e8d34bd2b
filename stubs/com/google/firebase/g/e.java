package com.google.firebase.g;

/**
 * Stand-in for the shrunk Firebase library-version entry: a() is the name, b() the version.
 */
public interface e {
    String a();

    String b();
}
