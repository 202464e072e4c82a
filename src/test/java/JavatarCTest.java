import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the client as main does, through create(), against this test's own socket in the place of
 * terminal.example:1212 (stubs/hosts points the name at this machine).
 */
class JavatarCTest {
    /**
     * Alpha is masked off so this compares equal to at(), which masks the same way; it is the
     * colour expected when no colour command has been sent.
     */
    static final int ORANGE = Color.orange.getRGB() & 0xFFFFFF;
    /**
     * The unit separator control character; tests put it between commands sent on one line.
     */
    static final String SEP = "\u001F";

    ServerSocket host;
    /**
     * Every accepted socket is kept here so close() can shut it even when a test fails midway.
     */
    final List<Socket> connections = new ArrayList<>();
    final List<JFrame> windows = new ArrayList<>();

    /**
     * Runs before each test, so each test gets a fresh server on the fixed port.
     */
    @BeforeEach void listen() throws Exception {
        host = new ServerSocket();
        // Lets every test rebind port 1212 while the previous test's closed socket may still
        // linger.
        host.setReuseAddress(true);
        host.bind(new InetSocketAddress("127.0.0.1", 1212));
        // accept() then throws after 5 s rather than hanging when no client connects.
        host.setSoTimeout(5000);
    }

    @AfterEach void close() throws Exception {
        for (Socket s : connections) s.close();
        host.close();
        // Disposal runs on the Swing event thread, and invokeAndWait blocks until every window is
        // gone.
        SwingUtilities.invokeAndWait(() -> windows.forEach(JFrame::dispose));
    }

    /**
     * Unlike Runnable, this lets lambdas such as JavatarC::create throw checked exceptions.
     */
    interface Step { void run() throws Exception; }

    /** Runs the step and returns the window it opened. */
    JFrame opened(Step step) throws Exception {
        // The snapshot is taken before the step, so a frame that already existed is never mistaken
        // for the new one.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        step.run();
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> !before.contains(f) && f.isShowing()));
        // Picks the first frame absent from the snapshot and casts it, so the step must open a
        // JFrame.
        JFrame window = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().get();
        windows.add(window);
        return window;
    }

    static JavatarC terminal(JFrame window) {
        // Takes the window's first key listener to be the JavatarC that runs it.
        return (JavatarC) window.getKeyListeners()[0];
    }

    /** Takes the client's connection, with a 5 s limit on reading from it. */
    Socket connection() throws Exception {
        // Blocks for at most 5 s because of the timeout set in listen().
        Socket s = host.accept();
        connections.add(s);
        s.setSoTimeout(5000);
        return s;
    }

    PrintWriter accept() throws Exception {
        // Autoflush makes each println reach the client at once.
        return new PrintWriter(connection().getOutputStream(), true);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        // The condition is checked once more, so a result reached in the last poll still passes.
        assertTrue(condition.getAsBoolean(), "condition not reached in 5 s");
    }

    static int at(JavatarC t, int x, int y) {
        return ((BufferedImage) t.offscreen).getRGB(x, y) & 0xFFFFFF;
    }

    /** True when glyph code of table stands at left,top as loadChar lays it out: set bits on, the rest off. */
    static boolean glyph(JavatarC t, int[] table, int code, int left, int top, int on, int off) {
        // Each glyph takes 8 ints in the table, one per column. Bit b of a column lies at y =
        // top+15-b. For 'A' (65), column 0 is table[520], and its bit 15 is the top row.
        for (int col = 0; col < 8; col++) {
            for (int bit = 0; bit < 16; bit++) {
                // Each pixel must be on or off exactly; a mismatch anywhere fails the whole glyph.
                if (at(t, left + col, top + 15 - bit) != ((table[code * 8 + col] >> bit & 1) == 1 ? on : off)) return false;
            }
        }
        return true;
    }

    /** True when the text stands in colour on black at left,top, drawn with the plato_m0 glyphs. */
    static boolean text(JavatarC t, String s, int left, int top, int colour) {
        for (int i = 0; i < s.length(); i++) {
            // Characters advance 8 pixels, so "AB" at 100 puts B at 108.
            if (!glyph(t, JavatarC.plato_m0, s.charAt(i), left + i * 8, top, colour, 0)) return false;
        }
        return true;
    }

    static boolean blank(JavatarC t, int x0, int y0, int x1, int y1) {
        // The upper bounds x1 and y1 are exclusive.
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if (at(t, x, y) != 0) return false;
        return true;
    }

    static void click(JFrame window, String... path) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // path[0] must be the first menu's title; each later entry picks an item by its text.
            JMenu menu = window.getJMenuBar().getMenu(0);
            assertEquals(path[0], menu.getText());
            for (int i = 1; i < path.length; i++) {
                for (int j = 0; j < menu.getItemCount(); j++) {
                    if (menu.getItem(j).getText().equals(path[i])) {
                        // Only the last path entry is clicked; the earlier ones descend into
                        // submenus.
                        if (i == path.length - 1) menu.getItem(j).doClick();
                        else menu = (JMenu) menu.getItem(j);
                        break;
                    }
                }
            }
        });
    }

    @Test void startOpensTheWindowAndShowsWhatTheHostDraws() throws Exception {
        JFrame window = opened(JavatarC::create);
        PrintWriter out = accept();
        assertEquals("Javatar", window.getTitle());
        assertEquals("Options", window.getJMenuBar().getMenu(0).getText());
        out.println("ln010,020,200,020");
        JavatarC t = terminal(window);
        // The image is checked first, then the screen, to show the repaint reached the window.
        waitFor(() -> at(t, 100, 20) == ORANGE);
        Point p = window.getContentPane().getLocationOnScreen();
        Robot robot = new Robot();
        waitFor(() -> (robot.getPixelColor(p.x + 100, p.y + 20).getRGB() & 0xFFFFFF) == ORANGE);
    }

    @Test void textIsPlacedAndDrawnWithTheGlyphTable() throws Exception {
        JavatarC t = terminal(opened(JavatarC::create));
        PrintWriter out = accept();
        out.println("lc100,100" + SEP + "pt\"AB\"");
        // The glyph's top is two pixels above the lc y: 100 gives 98.
        waitFor(() -> text(t, "AB", 100, 98, ORANGE));
        // XXX keeps x; pt without a quote moves the text down 15.
        out.println("lcXXX,200");
        out.println("pt");
        out.println("pt\"C\"");
        // 200 plus 15 gives 215, so the top of C is at 213.
        waitFor(() -> text(t, "C", 100, 213, ORANGE));
        // po blanks its strip first: the line through it is gone but for the glyph's own pixels.
        out.println("ln000,310,511,310" + SEP + "lc300,300" + SEP + "po\"D\"");
        // The glyph covers x 300 to 307, so the line survives at 299 and 308, just outside the
        // blanked strip.
        waitFor(() -> text(t, "D", 300, 298, ORANGE) && at(t, 299, 310) == ORANGE && at(t, 308, 310) == ORANGE);
        out.println("cs" + SEP + "lc010,400" + SEP + "pv12");
        waitFor(() -> text(t, "Please update client", 10, 398, ORANGE));
        out.println("lc010,450" + SEP + "pv11");
        waitFor(() -> text(t, "Client Version:  1.1", 10, 448, ORANGE));
    }

    @Test void drawingCommandsFollowTheirFormats() throws Exception {
        JavatarC t = terminal(opened(JavatarC::create));
        PrintWriter out = accept();
        out.println("ln000,005,511,005");
        waitFor(() -> at(t, 300, 5) == ORANGE);
        out.println(String.join(SEP, "cs", "ln010,020,100,020", "bx200,200,220,220", "fx300,300,320,320",
                "cr305,305,315,315", "ce400,100,050", "pc", "ps050,450"));
        // Waiting on the last command's pixel lets the following asserts assume all earlier
        // commands on the line have run.
        waitFor(() -> at(t, 50, 450) == ORANGE);
        assertEquals(ORANGE, at(t, 50, 20));
        // cs cleared the line drawn before it.
        assertEquals(0, at(t, 300, 5));
        assertEquals(ORANGE, at(t, 200, 210));
        assertEquals(ORANGE, at(t, 220, 210));
        // bx draws only the outline, so its centre stays black.
        assertEquals(0, at(t, 210, 210));
        assertEquals(ORANGE, at(t, 302, 302));
        assertEquals(0, at(t, 320, 320));
        // The cr inside the filled fx area leaves 310,310 black, and 320,320 is outside the fill.
        assertEquals(0, at(t, 310, 310));
        assertEquals(ORANGE, at(t, 425, 100));
        assertEquals(0, at(t, 425, 125));
        assertTrue(at(t, 112, 100) == ORANGE || at(t, 113, 100) == ORANGE);
    }

    @Test void hostAndMenuColoursApplyToWhatIsDrawnNext() throws Exception {
        JFrame window = opened(JavatarC::create);
        JavatarC t = terminal(window);
        PrintWriter out = accept();
        out.println("cl06" + SEP + "ps010,010");
        // cl06 draws green.
        waitFor(() -> at(t, 10, 10) == 0x00FF00);
        click(window, "Options", "Color", "Mellow Yellow");
        out.println("ps020,010");
        // A menu colour overrides the host's colour for later drawing.
        waitFor(() -> at(t, 20, 10) == 0xFFFF00);
        out.println("cl99" + SEP + "ps030,010");
        // cl99 leaves the menu's yellow in place.
        waitFor(() -> at(t, 30, 10) == 0xFFFF00);
        // Colour changes never repaint earlier pixels.
        assertEquals(0x00FF00, at(t, 10, 10));
    }

    @Test void inputLinePromptClearAndBackspace() throws Exception {
        JavatarC t = terminal(opened(JavatarC::create));
        PrintWriter out = accept();
        // cu100,200,05 saves 100,210: the prompt's tip is at 106,205 and the text starts at 110,200.
        out.println("cu100,200,05");
        out.println("pt\"AB\"");
        waitFor(() -> at(t, 106, 205) == ORANGE && text(t, "AB", 110, 198, ORANGE));
        // cc blanks 10 + 5*10 pixels from cx, cy-14 to cy+1.
        out.println("cc");
        waitFor(() -> blank(t, 100, 196, 160, 212));
        // bs 02 blanks the 9 by 17 cell at cx+17 and puts x at cx+32.
        out.println("fx100,190,200,220" + SEP + "bs 02");
        waitFor(() -> at(t, 116, 200) == ORANGE && blank(t, 117, 196, 126, 213));
        // The cell runs from 117 up to, but not including, 126, and from 196 to 212, so the pixels
        // at 116, 126, 195 and 213 keep the fill.
        assertEquals(ORANGE, at(t, 126, 200));
        assertEquals(ORANGE, at(t, 120, 195));
        assertEquals(ORANGE, at(t, 120, 213));
        out.println("cs" + SEP + "pt\"C\"");
        // After bs 02, x is 100+32 = 132.
        waitFor(() -> text(t, "C", 132, 198, ORANGE));
        // XXX brings back the saved position.
        out.println("lc300,300" + SEP + "cuXXX,000,00");
        waitFor(() -> at(t, 106, 205) == ORANGE);
    }

    @Test void customCharacterIsStoredAndDrawn() throws Exception {
        JavatarC t = terminal(opened(JavatarC::create));
        PrintWriter out = accept();
        // 528 digits, all off except two.
        StringBuilder digits = new StringBuilder("0".repeat(528));
        digits.setCharAt(3 * 16 + 2, '1');   // column 3, row 4
        digits.setCharAt(32 * 16 + 15, '1'); // column 16, row 33
        out.println("cd,07," + digits);
        out.println("lc200,200" + SEP + "cw07");
        // From lc 200,200, digit 50 lands at offset 3,4 and digit 527 at 16,33.
        waitFor(() -> at(t, 203, 204) == ORANGE && at(t, 216, 233) == ORANGE);
        int lit = 0;
        for (int x = 195; x < 225; x++) for (int y = 195; y < 240; y++) if (at(t, x, y) != 0) lit++;
        // Exactly two lit pixels across a 30 by 45 area shows that no other digit drew.
        assertEquals(2, lit);
    }

    @Test void pauseSleepsThenShowsWhatTheLineDrewSoFar() throws Exception {
        JFrame window = opened(JavatarC::create);
        JavatarC t = terminal(window);
        PrintWriter out = accept();
        Point p = window.getContentPane().getLocationOnScreen();
        Robot robot = new Robot();
        out.println("ps010,010");
        // Waits until the window is on screen before any timing starts.
        waitFor(() -> (robot.getPixelColor(p.x + 10, p.y + 10).getRGB() & 0xFFFFFF) == ORANGE);
        // The first pause's repaint shows the first point on screen during the second pause.
        out.println("ps050,050" + SEP + "pz0800" + SEP + "pz0800" + SEP + "ps060,050");
        long start = System.currentTimeMillis();
        waitFor(() -> (robot.getPixelColor(p.x + 50, p.y + 50).getRGB() & 0xFFFFFF) == ORANGE);
        // The second point is not yet drawn while the first is visible, so the pause is still
        // running.
        assertEquals(0, at(t, 60, 50));
        waitFor(() -> at(t, 60, 50) == ORANGE);
        // Two 800 ms pauses take at least 1600 ms; 1500 leaves a margin.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test void keyPressesAreSentWithTheirModifiers() throws Exception {
        JFrame window = opened(JavatarC::create);
        Socket s = connection();
        Robot robot = new Robot();
        // Puts 30 ms between synthetic events so the window keeps up.
        robot.setAutoDelay(30);
        robot.waitForIdle();
        // Key events go only to the focused window.
        waitFor(window::isFocused);
        int[][] keys = {{KeyEvent.VK_A}, {KeyEvent.VK_SHIFT, KeyEvent.VK_A}, {KeyEvent.VK_ENTER},
                {KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_C}};
        for (int[] chord : keys) {
            for (int k : chord) robot.keyPress(k);
            // Keys are released in reverse order, as a person would.
            for (int i = chord.length - 1; i >= 0; i--) robot.keyRelease(chord[i]);
        }
        // Each press is sent as " code, modifiers". A lone Shift sends nothing. Ctrl in the last
        // chord is sent as 17 with 3, which is Shift's 1 plus Ctrl's 2 in the old InputEvent
        // masks.
        String expected = " 65, 0 65, 1 13, 0 17, 3 67, 3";
        InputStream in = s.getInputStream();
        // Blocks until all bytes arrive or the 5 s socket timeout throws.
        byte[] got = in.readNBytes(expected.length());
        assertEquals(expected, new String(got));
    }

    @Test void newConnectionOpensASecondWindowAndTheFirstStaysConnected() throws Exception {
        JFrame first = opened(JavatarC::create);
        PrintWriter out1 = accept();
        JFrame second = opened(() -> click(first, "Options", "New connection"));
        PrintWriter out2 = accept();
        assertTrue(terminal(first) != terminal(second));
        out2.println("ps020,020");
        out1.println("ps030,030");
        waitFor(() -> at(terminal(second), 20, 20) == ORANGE && at(terminal(first), 30, 30) == ORANGE);
        // Each window draws only what its own connection sends.
        assertEquals(0, at(terminal(first), 20, 20));
        assertEquals(0, at(terminal(second), 30, 30));
    }

    @Test void closingAWindowClosesOnlyItsConnection() throws Exception {
        JFrame kept = opened(JavatarC::create);
        PrintWriter keptOut = accept();
        JFrame closed = opened(JavatarC::create);
        Socket closedSocket = connection();
        SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        // -1 means the client closed its end of the socket.
        assertEquals(-1, closedSocket.getInputStream().read());
        keptOut.println("ps040,040");
        waitFor(() -> at(terminal(kept), 40, 40) == ORANGE);
        assertTrue(kept.isShowing());
    }

    @Test void refusedConnectionIsShownBelowTheTerminalAndItsWindowCloses() throws Exception {
        // A connected window stays open, so that closing the other one does not end the tests' JVM.
        opened(JavatarC::create);
        accept();
        // With the server gone, the next client's connection is refused.
        host.close();
        List<Throwable> uncaught = new ArrayList<>();
        // Catches exceptions on any thread, including the Swing event thread, during the key press
        // and the close.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            JFrame window = opened(JavatarC::create);
            TextArea messages = (TextArea) Arrays.stream(window.getContentPane().getComponents())
                    .filter(c -> c instanceof TextArea).findFirst().get();
            assertTrue(messages.getText().startsWith("Startup I/O Error: java.net.ConnectException"), messages.getText());
            waitFor(messages::isShowing);
            // The message area sits below the 512-pixel terminal.
            assertTrue(messages.getY() >= 512);
            // A key press in a window with no connection must not throw.
            terminal(window).keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
            SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            assertEquals(List.of(), uncaught);
        } finally {
            // Restores the default so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test void romGlyphsAreDrawnFromTheCacheInTheirWriteMode() throws Exception {
        JavatarC t = terminal(opened(JavatarC::create));
        PrintWriter out = accept();
        // The box gives mode 3 an orange background to show through.
        out.println("fx200,200,300,300");
        waitFor(() -> at(t, 299, 299) == ORANGE);
        // The colour these checks expect drawChar to use for ROM glyphs.
        int rom = 0xFF6600;
        // Mode 0 fills the cell with the foreground and draws the glyph in the background colour.
        t.drawChar(10, 10, 0, 'A', 0);
        assertTrue(glyph(t, JavatarC.plato_m0, 'A', 10, 10, 0, rom));
        // Mode 3 draws only the glyph's pixels: the box shows through the rest. 30 is set 1's last glyph.
        t.drawChar(210, 210, 1, 30, 3);
        assertTrue(glyph(t, JavatarC.plato_m1, 30, 210, 210, rom, ORANGE));
    }

    @Test void appletInitConnectsAndDestroySaysBye() throws Exception {
        JavatarC applet = new JavatarC();
        // As an applet, init() connects to the same host as create().
        applet.init();
        Socket s = connection();
        new PrintWriter(s.getOutputStream(), true).println("ps010,010");
        waitFor(() -> at(applet, 10, 10) == ORANGE);
        applet.destroy();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // destroy() sends BYE, then closes, so the next read returns null.
        assertEquals("BYE", in.readLine());
        assertNull(in.readLine());
        host.close();
        JavatarC unconnected = new JavatarC();
        // init() and destroy() must not throw when the connection was refused.
        unconnected.init();
        unconnected.destroy();
    }
}
