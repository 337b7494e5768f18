package org.example.shapes;

/**
 * A shape that cannot be.
 */
public class ShapeException extends Exception
{
    private static final long serialVersionUID = 1L;
}
