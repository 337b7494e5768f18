/*
 * Orders methods by their simple name, which is the qualified name without the containing class
 * prefix, in plain String order.
 */
package org.daltalia.tools.doc.javadoc;

import com.sun.javadoc.MethodDoc;

import java.util.Comparator;

class MethodDocComparator implements Comparator<MethodDoc>
{
    @Override
    public int compare(MethodDoc o1, MethodDoc o2)
    {
        return o1.qualifiedName().substring(o1.containingClass().qualifiedName().length() + 1).compareTo(o2.qualifiedName().substring(o2.containingClass().qualifiedName().length() + 1));
    }
    
}
