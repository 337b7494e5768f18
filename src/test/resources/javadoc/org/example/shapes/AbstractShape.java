package org.example.shapes;

/**
 * What the shapes share: a name.
 */
public abstract class AbstractShape implements Shape
{
    /** The name of the shape */
    protected String name;

    /**
     * Create a named shape.
     * @param name the name
     */
    protected AbstractShape(String name)
    {
        this.name = name;
    }

    /**
     * Describe the shape.
     * @return its name and area
     */
    public String describe()
    {
        return name + " of area " + area();
    }
}
