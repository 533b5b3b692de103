/*
 * Stand-in for ksoap2's SoapPrimitive: a simple value of the answer, as text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive
{
    final String value;

    public SoapPrimitive(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
