// Stand-in for the product's servlet, which can't be had here: see README.
package standin;

import com.lanvebex.PPRNBBaseApplet.services.AppletServices;
import com.lanvebex.catjsystem.CATXMLNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Serves a folder's files on localhost, and answers the EventLogs posted to it from those files:
 * java standin.SDMServlet PORT FOLDER
 */
public class SDMServlet {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body;
            if (exchange.getRequestMethod().equals("POST")) {
                StringWriter out = new StringWriter();
                try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    reply(CATXMLNode.createNode(in), AppletServices.extractParameters(exchange.getRequestURI().getRawQuery()), folder).streamNode(out);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
            else if (file.isFile()) body = Files.readAllBytes(file.toPath());
            else body = null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static CATXMLNode reply(CATXMLNode log, Hashtable query, File folder) throws IOException {
        CATXMLNode reply = new CATXMLNode("EventLog");
        for (Enumeration e = log.getChildren(); e.hasMoreElements();) {
            CATXMLNode event = (CATXMLNode)e.nextElement();
            boolean reconnect = event.tagIs("Connection") && event.getAttr("Session", null) == null;
            boolean session = event.tagIs("Connection") && event.getAttr("Session", "").equals("New")
                || event.tagIs("Event") && event.getAttr("Type", "").equals("needRefresh") && event.getAttr("ActiveGraph", "").equals("NO");
            if (reconnect || session) {
                CATXMLNode environment = add(reply, "Environment");
                for (Object name : query.keySet()) add(environment, "Variable", "Name", (String)name, "Value", (String)query.get(name));
                CATXMLNode theme = add(reply, "Theme");
                Properties colors = new Properties();
                try (Reader in = new FileReader(new File(folder, "theme.properties"))) {
                    colors.load(in);
                }
                for (String name : colors.stringPropertyNames()) add(theme, "Color", "Name", name, "rgb", colors.getProperty(name));
            }
            if (session) {
                String root = (String)query.getOrDefault("Root", "");
                CATXMLNode component = add(add(reply, "CreateComponent"), "PPRNBSDMApplet.CATSDMViewer", "Name", root.substring(root.lastIndexOf('/') + 1));
                String[] css = folder.list((dir, name) -> name.endsWith(".css"));
                Arrays.sort(css);
                CATXMLNode sheets = add(add(component, "Properties"), "StyleSheets", "Nb", String.valueOf(css.length));
                for (String name : css) add(sheets, "StyleSheet", "Name", name);
                add(component, "Event", "Type", "SetSDMDocument").setContent(Files.readString(new File(folder, (String)query.get("Document")).toPath()));
            }
            else if (!reconnect) System.out.println("Event received:\n" + event.toString(true, "| "));
        }
        return reply;
    }

    private static CATXMLNode add(CATXMLNode parent, String tag, String... attrs) {
        CATXMLNode node = new CATXMLNode(tag);
        for (int i = 0; i < attrs.length; i += 2) node.setAttr(attrs[i], attrs[i + 1]);
        parent.addNode(node);
        return node;
    }
}
