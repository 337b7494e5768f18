package org.example.shapes;

import java.util.List;
import java.util.Map;

/**
 * A circle, given by its radius.
 */
public class Circle extends AbstractShape
{
    /** An approximation of "pi" */
    public static final double PI_APPROX = 3.14;

    /** The radius */
    private double radius;

    /**
     * Create a unit circle.
     */
    public Circle()
    {
        this(1);
    }

    /**
     * Create a circle.
     * @param radius the radius
     */
    public Circle(double radius)
    {
        super("circle");
        this.radius = radius;
    }

    @Override
    public double area()
    {
        return PI_APPROX * radius * radius;
    }

    /**
     * Scale the circle.
     * @param factor the factor
     * @return a new circle
     */
    public Circle scale(double factor)
    {
        return new Circle(radius * factor);
    }

    /**
     * The circles of some radii.
     * @param radii the radii
     * @return the circles by name
     */
    public static Map<String, Circle> of(double[] radii)
    {
        return Map.of();
    }

    /**
     * The tags.
     * @return the tags
     */
    public List<String> getTags()
    {
        return List.of("round");
    }

    /**
     * Builds circles.
     */
    public static class Builder
    {
        private double _radius;

        /**
         * Set the radius.
         * @param radius the radius
         * @return this builder
         */
        public Builder radius(double radius)
        {
            _radius = radius;
            return this;
        }

        /**
         * Build the circle.
         * @return the circle
         * @throws ShapeException if the radius is negative
         */
        public Circle build() throws ShapeException
        {
            if (_radius < 0)
            {
                throw new ShapeException();
            }
            return new Circle(_radius);
        }
    }
}
