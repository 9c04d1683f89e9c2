/*
 * Empty final class with no members; nothing in it is read or set.
 */
package com.tapfortap.admob;

public final class Manifest {
}
