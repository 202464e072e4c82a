// A plain stand-in for the applet host (a browser with its applet plug-in), which is not on these
// machines. It does the host's part only: it makes the applet, puts it in a frame sized for the
// terminal and the message area, calls init() and start(), and stop() and destroy() on closing.
// Run as: java -Djdk.net.hosts.file=stubs/hosts -cp target/classes stubs/AppletHost.java
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AppletHost {
    public static void main(String[] args) {
        JavatarC applet = new JavatarC();
        Frame frame = new Frame(applet.getAppletInfo());
        frame.add(applet);
        applet.init();
        frame.addNotify();
        // The terminal fills the applet's top 512x512; its layout's own height is the message area's.
        applet.setPreferredSize(new Dimension(512, 512 + applet.getPreferredSize().height));
        frame.pack();
        applet.start();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        // As a browser does, the host hands the keyboard to the applet.
        applet.requestFocus();
    }
}
