package org.example.util;

import java.util.HashMap;
import java.util.Map;

import org.example.shapes.Shape;

/**
 * Named shapes.
 * @param <T> the shapes
 */
public class Registry<T extends Shape>
{
    /** The shapes by name */
    protected Map<String, T> shapes = new HashMap<>();

    /**
     * Register a shape.
     * @param name its name
     * @param shape the shape
     */
    public void register(String name, T shape)
    {
        shapes.put(name, shape);
    }

    /**
     * The first shape.
     * @return its name and the shape
     */
    public Map.Entry<String, T> first()
    {
        return shapes.entrySet().iterator().next();
    }
}
