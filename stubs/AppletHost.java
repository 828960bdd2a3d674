package stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.JFXPanel;

import ru.od.print.FXApplet;

/**
 * Stand-in for the browser's Java plug-in that hosted FXApplet: hands it the page's
 * &lt;param&gt;s, given here as name=value arguments, and calls init().
 */
public class AppletHost {

    public static void main(String[] args) {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        new JFXPanel(); // the plug-in's JavaFX runtime is up before the applet is made
        FXApplet applet = new FXApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return parameters.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        // Only init() runs here, unlike the plug-in, which then calls start() and supplies a real
        // document base, code base and context.
        applet.init();
    }
}
