/*
 * Declares an empty package-private class g in package b.c, with no fields or methods.
 */
package b.c;

class g {
}
