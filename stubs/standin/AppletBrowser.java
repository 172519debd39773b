// Stand-in for a web browser's applet runtime, which no browser here has: see README.
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the first applet of each page in a window: java standin.AppletBrowser PAGE-URL...
 */
public class AppletBrowser implements AppletStub, AppletContext {

    public static void main(String[] args) throws Exception {
        // The pages open one after another in this Java VM, as the browser's session would load them.
        for (String page : args) open(new URL(page)).await();
        System.exit(0);
    }

    private static CountDownLatch open(URL page) throws Exception {
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        Matcher tag = Pattern.compile("(?is)<applet(.*?)>(.*?)</applet>").matcher(html);
        tag.find();
        Map<String, String> applet = attributes(tag.group(1));
        Map<String, String> params = new HashMap<>();
        for (Matcher param = Pattern.compile("(?i)<param(.*?)>").matcher(tag.group(2)); param.find();) {
            Map<String, String> attrs = attributes(param.group(1));
            params.put(attrs.get("name"), attrs.get("value"));
        }
        Applet app = (Applet)Class.forName(applet.get("code").replaceAll("\\.class$", ""))
            .getDeclaredConstructor().newInstance();
        app.setStub(new AppletBrowser(page, params));
        Frame frame = new Frame(page.toString());
        frame.add(app);
        frame.setSize(Integer.parseInt(applet.get("width")), Integer.parseInt(applet.get("height")));
        app.init();
        app.start();
        CountDownLatch closed = new CountDownLatch(1);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                app.stop();
                app.destroy();
                frame.dispose();
                closed.countDown();
            }
        });
        frame.setVisible(true);
        return closed;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<>();
        for (Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(tag); m.find();) {
            attrs.put(m.group(1).toLowerCase(), m.group(2));
        }
        return attrs;
    }

    public AppletBrowser(URL page, Map<String, String> params) {
        _page = page;
        _params = params;
    }

    /**
     * Always true in this stub, while a browser reports an applet active only between its start
     * and stop.
     */
    public boolean isActive() { return true; }

    public URL getDocumentBase() { return _page; }

    public URL getCodeBase() {
        try {
            return new URL(_page, ".");
        } catch (Exception e) {
            return _page;
        }
    }

    public String getParameter(String name) { return _params.get(name); }

    public AppletContext getAppletContext() { return this; }

    public void appletResize(int width, int height) { }

    /**
     * Gives null here, where a browser returns a playable clip.
     */
    public AudioClip getAudioClip(URL url) { return null; }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

    /**
     * Finds no applet by name and lists none, while a browser's context returns the applets of the
     * same page.
     */
    public Applet getApplet(String name) { return null; }

    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }

    /** It can't navigate: prints where the page asked to go. */
    public void showDocument(URL url) { showDocument(url, "_self"); }

    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }

    public void showStatus(String status) { System.out.println(status); }

    /**
     * Drops the stream, and getStream gives null, while AppletContext keeps streams by key.
     */
    public void setStream(String key, InputStream stream) { }

    public InputStream getStream(String key) { return null; }

    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

    private final URL _page;
    private final Map<String, String> _params;
}
