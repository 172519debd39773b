/*
 * Drives SDMViewerApplet as a browser would, through an AppletBrowser that records image and
 * navigation requests. For the servlet modes, an HTTP server on loopback logs each request and
 * answers POSTs from a reply queue. Assertions reach the connection and the viewer's grapher
 * through component order and reflection.
 */
package com.lanvebex.PPRNBSDMApplet.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvebex.PPRNBSDMApplet.CATXmlSDMViewer;
import com.lanvebex.catjsystem.CATXMLNode;
import com.sun.net.httpserver.HttpServer;

import ilog.views.IlvGrapher;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.AppletBrowser;

public class SDMViewerAppletTest {

    /** What the applet asked the browser for. */
    private final List<String> _asked = new ArrayList<>();

    private SDMViewerApplet start(String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        SDMViewerApplet applet = new SDMViewerApplet();
        // The document base is stubs/www/file.html, relative to the working directory; the
        // File-mode tests expect flow.xml beside it.
        applet.setStub(new AppletBrowser(new File("stubs/www/file.html").toURI().toURL(), map) {
            @Override
            public Image getImage(URL url) {
                _asked.add("getImage " + url);
                return super.getImage(url);
            }

            @Override
            public void showDocument(URL url, String target) {
                _asked.add("showDocument " + url + " " + target);
            }
        });
        // Same order as a browser: init, then start.
        applet.init();
        applet.start();
        return applet;
    }

    /** A reply that makes the viewer /graph with the style sheet flow.css and a diagram a - b. */
    private static final String SESSION = "<EventLog><CreateComponent><x.CATSDMViewer Name=\"graph\"><Properties>"
        + "<StyleSheets Nb=\"1\"><StyleSheet Name=\"flow.css\"/></StyleSheets><Layout/></Properties><Event Type=\"SetSDMDocument\">"
        + "&lt;diagram>&lt;node id=\"a\" label=\"Caf\u00e9\"/>&lt;node id=\"b\"/>&lt;link id=\"l\" from=\"a\" to=\"b\"/>&lt;/diagram>"
        + "</Event></x.CATSDMViewer></CreateComponent></EventLog>";

    /** The test's servlet: what it received, each "METHOD uri body", and its next replies. */
    private HttpServer _server;
    private final List<String> _received = new ArrayList<>();
    private final Deque<String> _replies = new ArrayDeque<>();
    private String _parameters = "Root=/cmd/graph";

    /**
     * Replies join the queue even if the server already exists, so a second call in one test
     * reuses its server and port.
     */
    private SDMViewerApplet startServer(String... replies) throws Exception {
        _replies.addAll(List.of(replies));
        if (_server == null) {
            _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            _server.createContext("/", exchange -> {
                // Strips XML declarations and CRLF so that each body compares as one exact string.
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").replaceAll("<\\?.*?\\?>|\r\n", "");
                _received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                // GETs, such as style sheets, always get the body x and consume no reply. POSTs
                // take the queued replies in order, then an empty EventLog.
                byte[] reply = (exchange.getRequestMethod().equals("GET") ? "x" : _replies.isEmpty() ? "<EventLog/>" : _replies.poll())
                    .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            _server.start();
        }
        String url = "http://localhost:" + _server.getAddress().getPort() + "/";
        // No Command parameter is given, and the expected URIs below show null right after /s/.
        return start("Servlet", url + "s/", "Parameters", _parameters, "ResourceURI", url + "res/");
    }

    @After
    public void stopServer() {
        if (_server != null) _server.stop(0);
    }

    private static SDMViewerConnection connection(SDMViewerApplet applet) {
        return (SDMViewerConnection)applet.getComponent(0);
    }

    /**
     * grapher is private in CATXmlSDMViewer and is read here from the connection's first child.
     */
    private static IlvGrapher grapher(SDMViewerApplet applet) throws Exception {
        Field grapher = CATXmlSDMViewer.class.getDeclaredField("grapher");
        grapher.setAccessible(true);
        return (IlvGrapher)grapher.get(connection(applet).getComponent(0));
    }

    @Test
    public void fileModeDrawsTheFileNextToThePage() throws Exception {
        IlvGrapher grapher = grapher(start("File", "flow.xml"));
        assertEquals("Check stock", grapher.getNodes().get("check"));
        assertEquals(5, grapher.getNodes().size());
        assertEquals(5, grapher.getLinks().size());
    }

    @Test
    public void missingFileLeavesAnEmptyView() throws Exception {
        // A missing file still counts as an activated graph, so start asks for no refresh.
        SDMViewerApplet applet = start("File", "missing.xml");
        assertTrue(grapher(applet).getNodes().isEmpty());
        assertTrue(connection(applet).isGraphActivated());
    }

    @Test
    public void imagesAreLoadedUnderResourceUriOnce() throws Exception {
        SDMViewerConnection connection = connection(start("File", "flow.xml", "ResourceURI", "file:/res/"));
        // One browser call for two lookups shows that images are kept by name. The URL is
        // ResourceURI + resources/graphic/ + name + .gif.
        assertSame(connection.getImage("Open"), connection.getImage("Open"));
        assertEquals(List.of("getImage file:/res/resources/graphic/Open.gif"), _asked);
    }

    @Test
    public void commandPageIsShownInThisWindow() throws Exception {
        SDMViewerConnection connection = connection(start("File", "flow.xml",
            "Parameters", "Root=/cmd/graph&ID=7", "CommandURL", "http://localhost/cmd/"));
        // Expected: CommandURL, null for the absent Command, cmd_graph=LaunchCmd_Open from root
        // /cmd/graph and name Open, the ID=7 kept from Parameters, and target _self.
        connection.requestHTML("Open");
        assertEquals(List.of("showDocument http://localhost/cmd/null?cmd_graph=LaunchCmd_Open&ID=7 _self"), _asked);
    }

    @Test
    public void serverSessionCreatesTheViewerThenSendsItsCommandId() throws Exception {
        // Requests in order: the session POST, the GET of the style sheet the reply names under
        // ResourceURI, then the event POST with ID=graph, the viewer's Name. The accented Text
        // checks UTF-8 in both directions.
        SDMViewerApplet applet = startServer(SESSION);
        CATXMLNode event = new CATXMLNode("Event");
        event.setAttr("Text", "\u00e9t\u00e9");
        connection(applet).sendEvent(event);
        assertEquals(List.of("POST /s/null?Root=/cmd/graph <EventLog><Connection Session=\"New\"></Connection></EventLog>",
            "GET /res/flow.css ", "POST /s/null?Root=/cmd/graph&ID=graph <EventLog><Event Text=\"\u00e9t\u00e9\"></Event></EventLog>"),
            _received);
        assertEquals("/graph", ((CATXmlSDMViewer)connection(applet).getComponent(0)).getPath());
        // The diagram arrives as escaped text in Event and gives two nodes and one link, with the
        // label Café intact.
        assertEquals(1, grapher(applet).getLinks().size());
        assertEquals("Caf\u00e9", grapher(applet).getNodes().get("a"));
    }

    @Test
    public void themeAndEnvironmentAreKeptAndBackgroundApplied() throws Exception {
        // A Color with no rgb reads back as null; FF8000 becomes the background of both the
        // connection and the applet.
        SDMViewerApplet applet = startServer("<EventLog><Environment><Variable Name=\"User\" Value=\"ann\"/></Environment>"
            + "<Theme><Color Name=\"Background\" rgb=\"FF8000\"/><Color Name=\"Text\"/></Theme></EventLog>");
        SDMViewerConnection connection = connection(applet);
        assertEquals("FF8000", connection.getColor("Background"));
        assertNull(connection.getColor("Text"));
        assertEquals(new Color(255, 128, 0), connection.getBackground());
        assertEquals(new Color(255, 128, 0), applet.getBackground());
        Field env = SDMViewerConnection.class.getDeclaredField("_env");
        env.setAccessible(true);
        assertEquals("ann", ((Hashtable)env.get(connection)).get("User"));
    }

    @Test
    public void startAsksForARefreshWhenNoViewerWasMade() throws Exception {
        // The first reply makes no viewer, so start sends needRefresh with ActiveGraph NO as the
        // second request. The second reply names the viewer cmd/graph.
        SDMViewerApplet applet = startServer("<EventLog/>", SESSION.replace("\"graph\"", "\"cmd/graph\""));
        assertEquals("POST /s/null?Root=/cmd/graph <EventLog><Event Source=\"/graph\" Type=\"needRefresh\" ActiveGraph=\"NO\">"
            + "</Event></EventLog>", _received.get(1));
        assertEquals(2, grapher(applet).getNodes().size());
        // The refresh went out once; the command id is the viewer path's first segment.
        connection(applet).sendEvent(new CATXMLNode("Event"));
        assertEquals("POST /s/null?Root=/cmd/graph&ID=cmd <EventLog><Event></Event></EventLog>", _received.get(3));
    }

    @Test
    public void loggedEventsGoOutWithTheSentOneAndRepliesAreApplied() throws Exception {
        // logEvent only queues A; sendEvent then carries A and B in one EventLog, the third
        // request after the connect POST and the style sheet GET.
        SDMViewerConnection connection = connection(startServer(SESSION, "<EventLog><Unknown/></EventLog>"));
        connection.logEvent(new CATXMLNode("A"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output to find the line for the unknown reply tag, and restores it in
        // finally even if sendEvent throws.
        System.setOut(new PrintStream(printed));
        try {
            connection.sendEvent(new CATXMLNode("B"));
        } finally {
            System.setOut(out);
        }
        assertEquals("POST /s/null?Root=/cmd/graph&ID=graph <EventLog><A></A><B></B></EventLog>", _received.get(2));
        assertTrue(printed.toString().contains("Unknown tag: Unknown"));
        // The queue is empty, so the reply is an empty EventLog. Once the server is stopped,
        // request gives null instead of throwing.
        assertTrue(connection.request(new CATXMLNode("C")).tagIs("EventLog"));
        _server.stop(0);
        assertNull(connection.request(new CATXMLNode("D")));
    }

    @Test
    public void stoppedViewerIsRebuiltFromTheCacheWithoutANewSession() throws Exception {
        // This test uses its own root because the static cache outlives each test in the JVM, and
        // tests on /cmd/graph must not find this saved viewer.
        _parameters = "Root=/saved/graph";
        startServer(SESSION).stop();
        // Only the rebuilt applet's traffic is checked: it fetches the style sheet again and posts
        // a Connection without Session, so no new session starts.
        _received.clear();
        SDMViewerApplet applet = startServer("<EventLog><Theme><Color Name=\"Background\" rgb=\"000080\"/></Theme></EventLog>");
        assertEquals(List.of("GET /res/flow.css ", "POST /s/null?Root=/saved/graph <EventLog><Connection></Connection></EventLog>"),
            _received);
        assertEquals("/graph", ((CATXmlSDMViewer)connection(applet).getComponent(0)).getPath());
        assertEquals(2, grapher(applet).getNodes().size());
        assertEquals(new Color(0, 0, 128), applet.getBackground());
    }
}
