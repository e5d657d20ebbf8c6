/*
 * Stand-in for a value type of the co.mobiwise.materialintro tour library, which no registry here serves.
 */
package co.mobiwise.materialintro.shape;

public enum ShapeType {
    CIRCLE
}
