/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by Maven Central): only what
 * cn.dalbenor.lib.network.Webservice uses. Writes a SOAP 1.2 request and reads the answer
 * with the XmlPullParser that Android has.
 */
package org.ksoap2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoapEnvelope
{
    public static final int VER12 = 120;
    /**
     * ENV here is the SOAP 1.2 envelope namespace, whereas ksoap2's ENV is the SOAP 1.1 one.
     */
    public static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

    public Object bodyOut;
    /** From the answer: a SoapFault, or the text of the Response element's first child (null where it has none). */
    public Object bodyIn;
    public int version;

    public SoapEnvelope(int version)
    {
        this.version = version;
    }

    /**
     * The version given to the constructor is ignored here: the request is always written in the
     * SOAP 1.2 namespace, unlike ksoap2, which picks the envelope namespace by version.
     */
    public void write(OutputStream out) throws IOException
    {
        XmlSerializer writer = Xml.newSerializer();
        writer.setOutput(out, "UTF-8");
        writer.startDocument("UTF-8", null);
        writer.setPrefix("soap12", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.endDocument();
        writer.flush();
    }

    protected void writeBody(XmlSerializer writer) throws IOException
    {
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, "UTF-8");
        int bodyDepth = -1;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event != XmlPullParser.START_TAG)
                continue;
            if (bodyDepth < 0 && parser.getName().equals("Body") && ENV.equals(parser.getNamespace()))
                bodyDepth = parser.getDepth();
            else if (bodyDepth > 0 && parser.getDepth() == bodyDepth + 1 && parser.getName().equals("Fault"))
            {
                bodyIn = new SoapFault(readFaultReason(parser));
                return;
            }
            else if (bodyDepth > 0 && parser.getDepth() == bodyDepth + 2)
            {
                bodyIn = parser.nextText();
                return;
            }
        }
    }

    /** SOAP 1.2 carries the reason in Fault/Reason/Text. */
    private static String readFaultReason(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int faultDepth = parser.getDepth();
        String reason = null;
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == faultDepth); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("Text") && reason == null)
                reason = parser.nextText();
        }
        return reason;
    }
}
