package c.a.a.a.c.e;

/**
 * Stand-in for the shrunk measurement sink class that a_2 of the first commit takes.
 */
public class vc {
}
