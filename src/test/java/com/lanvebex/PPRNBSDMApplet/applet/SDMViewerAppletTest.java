package com.lanvebex.PPRNBSDMApplet.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvebex.PPRNBSDMApplet.CATXmlSDMViewer;

import ilog.views.IlvGrapher;

import java.awt.Image;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.AppletBrowser;

public class SDMViewerAppletTest {

    /** What the applet asked the browser for. */
    private final List<String> _asked = new ArrayList<>();

    private SDMViewerApplet start(String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        SDMViewerApplet applet = new SDMViewerApplet();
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
        applet.init();
        applet.start();
        return applet;
    }

    private static SDMViewerConnection connection(SDMViewerApplet applet) {
        return (SDMViewerConnection)applet.getComponent(0);
    }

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
        SDMViewerApplet applet = start("File", "missing.xml");
        assertTrue(grapher(applet).getNodes().isEmpty());
        assertTrue(connection(applet).isGraphActivated());
    }

    @Test
    public void imagesAreLoadedUnderResourceUriOnce() throws Exception {
        SDMViewerConnection connection = connection(start("File", "flow.xml", "ResourceURI", "file:/res/"));
        assertSame(connection.getImage("Open"), connection.getImage("Open"));
        assertEquals(List.of("getImage file:/res/resources/graphic/Open.gif"), _asked);
    }

    @Test
    public void commandPageIsShownInThisWindow() throws Exception {
        SDMViewerConnection connection = connection(start("File", "flow.xml",
            "Parameters", "Root=/cmd/graph&ID=7", "CommandURL", "http://localhost/cmd/"));
        connection.requestHTML("Open");
        assertEquals(List.of("showDocument http://localhost/cmd/null?cmd_graph=LaunchCmd_Open&ID=7 _self"), _asked);
    }
}
