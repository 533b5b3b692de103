/*
 * Stand-in for ksoap2's HttpTransportSE: posts the envelope with HttpURLConnection (so the JVM's
 * http.proxyHost / http.proxyPort apply) and hands the answer to the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE
{
    final String url;

    public HttpTransportSE(String url)
    {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws HttpResponseException, IOException, XmlPullParserException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            String contentType = "application/soap+xml;charset=utf-8";
            if (soapAction != null)
                contentType += ";action=\"" + soapAction + "\"";
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream())
            {
                envelope.write(out);
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answerType = connection.getContentType();
            // A SOAP fault comes with status 500 and an envelope; any other error has none.
            if (in == null || (status >= 400 && (answerType == null || !answerType.contains("xml"))))
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            try (InputStream answer = in)
            {
                envelope.parse(answer);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
