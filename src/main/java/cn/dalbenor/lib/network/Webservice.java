/*
 * Sends one SOAP 1.2 request and returns the reply text on the main thread. The static Call builds
 * an instance whose namespace is the URL up to its last slash. The asynchronous Call runs the
 * synchronous Call inside an AsyncTask, and the synchronous Call builds the request, posts it and
 * turns the outcome into a string. onPostExecute hands that string to the receiver, so the
 * receiver may touch the UI.
 */
package cn.dalbenor.lib.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice
{
    private String _url;
    private String _namespace;
    private Context _context;


    public static void Call(Context context,
                            String url,
                            String methodName,
                            WebServiceResultReceiver responseReceiver,
                            Object... params)
    {
        Webservice webservice = new Webservice(context, url);

        webservice.Call(methodName, responseReceiver, params);
    }


    private Webservice(Context context, String url)
    {
        _context = context;

        _url = url;

        _namespace = url.substring(0, url.lastIndexOf("/") + 1);
    }





    /**
     * Returns the reply text, null for an empty reply, a fault or exception message, or an error
     * string for an odd argument count, so the caller cannot tell success from failure by type.
     */
    private String Call(String methodName, Object... params)
    {
        SoapObject request = new SoapObject(_namespace, methodName);


        if (params != null)
        {
            // Integer division drops the remainder, so five arguments give 5/2*2 = 4, which
            // differs from 5 and rejects the call before anything is sent.
            if (params.length / 2 * 2 != params.length)
                return "error: params.length not even number";

            // Arguments pair up as name then value, so ("id", 7, "name", "x") adds id=7 and
            // name=x; a name that is not a String throws ClassCastException here.
            for (int i = 0; i < params.length / 2; i++)
            {
                Object name = params[i * 2];
                Object value = params[i * 2 + 1];

                request.addProperty((String) name, value);
            }
        }

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

        soapEnvelope.bodyOut = request;
        soapEnvelope.dotNet = true;

        HttpTransportSE httpTransport = new HttpTransportSE(_url);


        try
        {
            httpTransport.call(null, soapEnvelope);
        }
        catch (HttpResponseException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }


        try
        {
            // A reply that is not a SoapPrimitive fails this cast and falls into the general
            // catch, which returns that exception's message.
            SoapPrimitive response = (SoapPrimitive) soapEnvelope.getResponse();

            if (response != null)
            {
                Log.d("DalbenorLib", response.toString());

                return response.toString();
            }
            else
                return null;
        }
        catch (SoapFault fault)
        {
            Log.e("----发生错误---", fault.getMessage());

            fault.printStackTrace();

            return fault.getMessage();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return e.getMessage();
        }
    }



    private void Call(final String methodName, final WebServiceResultReceiver responseReceiver, Object... params)
    {
        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object,String>()
        {
            @Override
            protected String doInBackground(Object... p)
            {
                return Call(methodName, p);
            }

            @Override
            protected void onPostExecute(String result)
            {
                if (responseReceiver != null)
                    responseReceiver.onResult(result);
            }
        };

        task.execute(params);
    }
}
