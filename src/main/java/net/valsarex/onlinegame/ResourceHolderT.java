/*
 * Declares an empty abstract class with no fields or methods in this package.
 */
package net.valsarex.onlinegame;

public abstract class ResourceHolderT {
}
