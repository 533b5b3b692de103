/*
 * Stand-in for the maker's firmware web service, which can't be had here: a SOAP 1.2 service on the
 * JDK's HTTP server that answers from a folder of firmware files, named by publish ID ("7.zip"),
 * each with an optional notes file ("7.txt": English notes on the first line, Chinese on the second).
 *
 *   GetFirmwareLatestPublishInfo(uid, pwd, publishID)
 *       -> "<asked publishID>;<newest publishID>|<English notes>[|<Chinese notes>]"
 *   GetFirmwareIfNewVersionAvaible(uid, pwd, publishID)
 *       -> the base64 of the newest file when it is newer than the asked publishID, else no result
 *   anything else -> a SOAP fault
 *
 * Run it alone with: java firmware_webservice.FirmwareWebService <folder> <port>
 */
package firmware_webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class FirmwareWebService
{
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    final File folder;
    final HttpServer server;

    /** Serves the folder on this machine's loopback; port 0 takes a free one. */
    public FirmwareWebService(File folder, int port) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException
    {
        String answer;
        int status = 200;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element method = firstChild((Element) request.getElementsByTagNameNS(SOAP12, "Body").item(0));
            Map<String, String> params = new HashMap<>();
            for (Element param = firstChild(method); param != null; param = nextSibling(param))
                params.put(param.getLocalName(), param.getTextContent());

            String result = call(method.getLocalName(), Integer.parseInt(params.get("publishID")));
            answer = "<" + method.getLocalName() + "Response xmlns=\"" + method.getNamespaceURI() + "\">"
                    + (result == null ? "" : "<" + method.getLocalName() + "Result>" + escape(result) + "</" + method.getLocalName() + "Result>")
                    + "</" + method.getLocalName() + "Response>";
        }
        catch (Exception e)
        {
            status = 500;
            answer = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                    + "<soap:Reason><soap:Text xml:lang=\"en\">" + escape(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>";
        }

        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    String call(String method, int askedPublishID) throws IOException
    {
        int newest = newestPublishID();
        switch (method)
        {
            case "GetFirmwareLatestPublishInfo":
                File notesFile = new File(folder, newest + ".txt");
                List<String> notes = notesFile.exists() ? Files.readAllLines(notesFile.toPath(), StandardCharsets.UTF_8) : List.of("");
                return askedPublishID + ";" + newest + "|" + String.join("|", notes.subList(0, Math.min(2, notes.size())));
            case "GetFirmwareIfNewVersionAvaible":
                if (newest <= askedPublishID)
                    return null;
                return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(folder, newest + ".zip").toPath()));
            default:
                throw new IOException("No such method: " + method);
        }
    }

    /** The highest publish ID among the folder's "<id>.zip" files; -1 when there are none. */
    int newestPublishID()
    {
        int newest = -1;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names)
        {
            if (name.matches("\\d+\\.zip"))
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
        }
        return newest;
    }

    static Element firstChild(Element parent)
    {
        Node node = parent.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    static Element nextSibling(Element element)
    {
        Node node = element.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException
    {
        FirmwareWebService service = new FirmwareWebService(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Firmware web service on http://127.0.0.1:" + service.port() + "/default.asmx, serving " + args[0]);
    }
}
