package com.google.firebase.g;

/**
 * Stand-in for the shrunk Firebase user-agent interface that c_2 implements.
 */
public interface g {
    String a();
}
