/*
 * Empty final class that carries the static helpers inherited from h and i; getOrNull in i reaches
 * getLastIndex through it.
 */
package b.c;

public final class a_2 extends i {
}
