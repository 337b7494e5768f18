package org.example.shapes;

/**
 * A shape of the plane.
 */
public interface Shape
{
    /**
     * The area of the shape.
     * @return the area, in square units
     */
    double area();
}
