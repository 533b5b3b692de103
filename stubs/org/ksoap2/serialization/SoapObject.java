/*
 * Stand-in for ksoap2's SoapObject: a method call with its named properties, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject
{
    final String namespace;
    final String name;
    final ArrayList<String> propertyNames = new ArrayList<>();
    final ArrayList<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value)
    {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }
}
