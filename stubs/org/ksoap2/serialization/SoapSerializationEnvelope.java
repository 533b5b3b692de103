/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes bodyOut (a SoapObject) as the method
 * element, one child element per property, and gives the answer back through getResponse.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope
{
    /** .NET services want the properties in the method's namespace too. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version)
    {
        super(version);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException
    {
        SoapObject method = (SoapObject) bodyOut;
        String propertyNamespace = dotNet ? method.namespace : "";
        if (dotNet)
            writer.setPrefix("", method.namespace);
        writer.startTag(method.namespace, method.name);
        for (int i = 0; i < method.propertyNames.size(); i++)
        {
            writer.startTag(propertyNamespace, method.propertyNames.get(i));
            writer.text(String.valueOf(method.propertyValues.get(i)));
            writer.endTag(propertyNamespace, method.propertyNames.get(i));
        }
        writer.endTag(method.namespace, method.name);
    }

    public Object getResponse() throws SoapFault
    {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        return bodyIn == null ? null : new SoapPrimitive((String) bodyIn);
    }
}
