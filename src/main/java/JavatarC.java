/*
 * Connects to a drawing server over a socket, draws what it sends on a 512x512 offscreen image,
 * and sends key presses back. A background reader thread reads one line at a time, splits it into
 * commands on the character with code 31, and finds two-letter codes such as text, lines, boxes,
 * cursor and colour. Each code reads its arguments at fixed offsets and draws into bufferGraphics.
 * paint only copies that image to the screen, so launch must build the image before any paint or
 * reader work. Position (x, y), saved cursor position (cx, cy) and fontColor are shared by the
 * reader thread, the menu handlers and the parsing branches.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class JavatarC extends Applet implements Runnable, 
                                            KeyListener {
    /**
     * Standalone entry point; it opens the first window, and the rest of the program runs on the
     * event thread and on the reader thread that launch starts.
     */
    public static void main(String[] args) {
        JavatarC.create();
    }

    /**
     * Each call builds a separate client with its own frame, socket and reader thread. Calling it
     * again from the menu opens another window, and the windows share nothing except the static
     * window count.
     */
    public static void create() {
        JavatarC javatar = new JavatarC();

        JFrame jf = new JFrame("Javatar");
        // The panel has no drawing of its own; it hands painting to the client, which copies the
        // offscreen image at the origin. update goes straight to paint, so the panel is not
        // cleared first.
        JPanel jp = new JPanel() {
            public void paint(Graphics g) {
                javatar.paint(g);
            }
            public void update(Graphics g) {
                javatar.update(g);
            }
        };

        // f must be set before launch, because launch adds the message area and the key listener
        // to f and shows it.
        javatar.f = jf;
        javatar.launch();

        // Counts every frame opened through create, so that closing the last one ends the JVM. It
        // is changed only in event handlers and here.
        numWindows++;
        jf.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent arg0) {
                            // Closing the socket makes the reader thread's blocked readLine throw.
                            // The reader then ends through its IOException branch.
                            numWindows--;
                            try {
                                if (javatar.connection != null)
                                    javatar.connection.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Closing other windows only hides them, since the frame keeps the
                            // default close operation; the program exits only after the last open
                            // window is closed.
                            if(numWindows < 1)
                                System.exit(0);
                        }
                });
        JMenuBar frameMenuBar = new JMenuBar();
        JMenu optionsMenu = new JMenu("Options");
        JMenuItem newConnectionItem = new JMenuItem("New connection");
        optionsMenu.add(newConnectionItem);
        newConnectionItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        // Opens a new, separate window and connection; the current window keeps
                        // its own.
                        JavatarC.create();
                    }
                    });
        JMenu colorMenu = new JMenu("Color");
        optionsMenu.add(colorMenu);
        JMenuItem orangeItem = new JMenuItem("Plasma Orange");
        orangeItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        // Changes the colour for later drawing only; pixels already in the
                        // offscreen image keep their colour. A server cl command can set it again.
                        javatar.fontColor = Color.orange;
                    }
                    });
        JMenuItem greenItem = new JMenuItem("CRT Green");
        greenItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        javatar.fontColor = Color.green;
                    }
                    });
        JMenuItem cyanItem = new JMenuItem("80s Cyan");
        cyanItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        javatar.fontColor = Color.cyan;
                    }
                    });
        JMenuItem whiteItem = new JMenuItem("Black and White");
        whiteItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        javatar.fontColor = Color.white;
                    }
                    });
        JMenuItem yellowItem = new JMenuItem("Mellow Yellow");
        yellowItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        javatar.fontColor = Color.yellow;
                    }
                    });
        colorMenu.add(orangeItem);
        colorMenu.add(greenItem);
        colorMenu.add(cyanItem);
        colorMenu.add(whiteItem);
        colorMenu.add(yellowItem);
        frameMenuBar.add(optionsMenu);
        jf.setJMenuBar(frameMenuBar);
        jf.getContentPane().add(jp);
        // The frame is 8 pixels wider than the 512-pixel image. The extra height holds the
        // three-row message area, whose preferred height is added to the fixed part.
        jf.setSize(520, 569 + javatar.messages.getPreferredSize().height);
        jf.invalidate();
        jf.setVisible(true);
    }
    /**
     * Shared by all windows of this JVM; create increments it and the close handler decrements it.
     */
    static int numWindows = 0;
    /**
     * In the applet path, the applet itself is the container: launch puts the message area and the
     * key listener on it.
     */
    @Override public void init() {
        f = this;
        launch();
    }

    Graphics bufferGraphics;
    /**
     * The colour used for text, shapes and filled boxes. It is reapplied to bufferGraphics before
     * each line and before most drawing codes, so a change takes effect on the next command.
     */
    Color fontColor = Color.orange;
    Image offscreen;
    Dimension dim;
    String sendout;
    String readserve = "";
    String newdata = "";
    String[] commands;
    Integer cmd;
    /**
     * Commands within one server line are separated by the character with code 31. split takes
     * this as a one-character regex with no special meaning.
     */
    char cdelimiter = 31;
    String delimiter = String.valueOf(cdelimiter);
    Integer complete = 0;
    Integer shifted = 0;
    Integer bytesTotal = 0;
    /**
     * Glyphs received through cd: the first index is the glyph number (0 to 39), then column 1 to
     * 16, then row 1 to 33. Index 0 in the second and third dimensions is never written.
     */
    int[][][] charset;
    /**
     * The current drawing position in offscreen pixels, with y growing downward. lc, cu and bs
     * move it; text and shapes read it.
     */
    private int x = 100;
    private int y = 100;
    /**
     * The cursor position saved by the last cu with numeric fields. cu with XXX, cc and bs use it
     * as their anchor.
     */
    private int cx = 100;
    private int cy = 100;
    private int curlocx = 100;
    private int curlocy = 100;
    /**
     * The field length from the last cu. cc uses it to size the area it clears.
     */
    Integer clength = 10;
    private char keyChar='A';
    /**
     * Cached ROM glyph images, indexed by write mode (0 to 3), character set, and character code.
     */
    private BufferedImage[][][] ptermChars=null;
    /**
     * The colours used to build the cached ROM glyphs in loadChar; they do not change with
     * fontColor.
     */
    private Color fgColor = new Color(255, 102,   0, 255);
    private Color bgColor = new Color(  0,   0,   0, 255);
    private int charHeight = 16;
    private int charWidth = 8;
    private GraphicsConfiguration gc;

    /**
     * Sets up rendering, UI and network in a fixed order. The offscreen image and its Graphics
     * come first, because the reader thread draws into them. The message area comes before the
     * connection attempt, so connect errors can be shown. The reader thread starts last, and only
     * if the streams were opened.
     */
    private void launch() {
        dim = new Dimension(512, 512);
        offscreen = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
        bufferGraphics = offscreen.getGraphics();
        // The size fixes limits: cd and cw glyph numbers must be below 40, and columns up to 16
        // and rows up to 33 must fit inside this array.
        charset = new int[40][26][43];
        // Builds every cached ROM glyph once at startup, for each of the four write modes.
        ptermLoadRomChars();
        // Connection errors are shown below the terminal area; keys still go to f.
        messages = new TextArea(3, 0);
        // Keeps keyboard focus off the text area, so key presses go to the container's listener
        // and not into the message text.
        messages.setFocusable(false);
        f.setLayout(new BorderLayout());
        f.add(messages, BorderLayout.SOUTH);

        // Attach the keyListener
        f.addKeyListener(this);
        try {
            // Connects on the calling thread, which is the event thread when the New connection
            // menu item is used, so the UI waits until the connect succeeds or fails.
            connection = new Socket("terminal.example", 1212);
            inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // autoflush only acts on println. keyPressed uses print, so it calls flush itself.
            outputWriter = new PrintWriter(connection.getOutputStream(), true);
        } catch (UnknownHostException e) {
            messages.append("No Host.");
        } catch (IOException e) {
            messages.append("Startup I/O Error: " + e);
        }
        // When the connection failed, the stream stays null, no reader thread starts, and
        // keyPressed sends nothing because outputWriter is also null.
        if (inputStream != null)
            new Thread(this,"socket reader").start();
        // Shows the container. In the standalone path, create then adds the menu and panel, sets
        // the size and shows the frame again.
        f.setVisible(true);
    }
    
    /**
     * Applet lifecycle hook: shows the container again if it was hidden.
     */
    @Override public void start() {
        if(!f.isVisible())
            f.setVisible(true);
    }

    /*
     * @param wemode 0, 1, 2, 3 for Write-Erase, Write, Overstrike, and 
     * Inverse-Overstrike, respectively
     */
    private BufferedImage loadChar(int[] raw, int off, int wemode) {
        int w = charWidth;
        int h = charHeight;

        int bg = bgColor.getRGB();
        int fg = fgColor.getRGB();

        // The swap changes which colour the fill and the glyph bits use: mode 0 gives a
        // foreground-coloured cell with glyph bits in the background colour.
        if (wemode == 0 || wemode == 2) {
            // Swap foreground and background
            int t = bg;
            bg = fg;
            fg = t;
        }

        // A 4-byte ABGR image starts with every pixel zero, so areas not drawn stay transparent.
        BufferedImage _rtn = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);

        if (wemode == 1 || wemode == 0) {
            // Fill the whole cell with the background color
            int[] tst = _rtn.getRGB(0,0,w, h, null, 0, w);
            for(int i = 0; i < tst.length; i++) {
                tst[i] = bg;
            }

            _rtn.setRGB(0, 0, w, h, tst, 0, w);
        }

        // Bit 0 goes to the bottom row 15, so a column
        // value of 1 sets only the bottom pixel.
        for (int column=0; column<w; column++) {
            // Each glyph takes eight consecutive ints, one per column; off is the character index
            // times 8.
            int col = raw[off+column];

            for (int bit=0; bit<h; bit++) {
                // Only the low 16 bits are checked, since h is 16. For example, a column value of
                // 6 (binary 110) sets rows 14 and 13 and leaves row 15 empty.
                if ((col&0x01) > 0) _rtn.setRGB(column, 15-bit, fg);
                col>>=1;
            }
        }

        return _rtn;
    }

    /**
     * Copies the whole offscreen image. All drawing happens on the reader thread into that image,
     * so paint never works through the command stream.
     */
    @Override public void paint(Graphics g) {
        g.drawImage(offscreen, 0, 0, f);
    }


    /**
     * Calling paint directly skips the AWT default update, which first clears the area to the
     * background colour; this avoids a blank frame between repaints.
     */
    public void update(Graphics g){
        paint(g);
    }

    public Dimension setSize() {
        return new Dimension(600, 400);
    }

    private Socket connection;
    private BufferedReader inputStream;
    private PrintWriter outputWriter;
    private TextField entry;
    private Container f;
    private Button send;
    private TextArea messages;
    /**
     * Holds the last pause length, in milliseconds, read by a pz command.
     */
    public int pzint;

    /**
     * Reader loop. For each server line it appends a newline, splits the line into commands, and
     * scans each command one character at a time into databuff. When the buffer (trimmed) equals a
     * known two-letter code, stringcount is the index of the code's second letter, and the
     * arguments are read at fixed offsets after it. The buffer is then reset, so a code is only
     * recognised as the first non-space characters since the last reset. Only IOException is
     * caught, so a non-numeric or too-short argument throws and ends this thread.
     */
    public void run() {
        try {
            String fromServer;
            while ((fromServer = inputStream.readLine()) != null) {
                // The added newline goes to the end of the last command. The trim in each code
                // test ignores it, and pt/po use it as the non-quote character after a bare code.
                fromServer = fromServer + '\n';
                System.out.println("server output:#" + fromServer + "#");
                readserve = fromServer;
                bytesTotal = fromServer.length();
                bufferGraphics.setColor(fontColor);
                if (readserve != null) {
                    newdata = readserve;
                    String databuff;
                    databuff = "";
                    // split drops trailing empty strings. Two delimiters in a row give an empty
                    // command, whose scan loop runs zero times.
                    commands = newdata.split(delimiter);
                    cmd = 0;
                    while (cmd < commands.length) {
                        System.out.println("#" + commands[cmd] + "#");
                        int stringcount = 0;
                        databuff = "";
                        // Builds the buffer one character at a time. For "lc100,200" the buffer
                        // becomes "l" and then "lc" with stringcount 1, and that branch reads x
                        // from indices 2 to 4 and y from 6 to 8.
                        for (int datacount = 0; datacount < commands[cmd].length(); datacount++) {
                            databuff = databuff + commands[cmd].substring(datacount, datacount + 1);
                            stringcount = datacount;
                            // A buffer that is exactly one or two spaces is reset, so spaces
                            // before a code do not stop it from matching.
                            if (databuff.equals(" ")) {
                                databuff = "";
                                continue;
                            } else if (databuff.equals("  ")) {
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("pz")) {

                                // pz takes exactly four digits after the code. For example,
                                // "pz0500" pauses the reader thread for 500 ms.
                                String pztime = commands[cmd].substring(stringcount + 1, stringcount + 5);

                                System.out.println("Pause time (ms): " + pztime);
                                pzint = Integer.parseInt(pztime);
                                // Resets the interrupt flag so the thread's interrupted state is
                                // kept. The repaint that follows shows everything drawn so far
                                // during the pause.
                                try {Thread.sleep(pzint);} catch (InterruptedException ex) {Thread.currentThread().interrupt();}
                                f.repaint();
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("cs")) {
                                //clear screen
                                bufferGraphics.setColor(Color.black);
                                // Clears the whole 512x512 image to black, then restores the
                                // drawing colour for later commands.
                                bufferGraphics.fillRect (0, 0, 512, 512);
                                bufferGraphics.setColor(fontColor);
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("lc")) {
                                // The two three-digit fields sit at offsets 1 to 3 and 5 to 7
                                // after the code, with any single character between them. "XXX" in
                                // a field keeps that coordinate: "lcXXX,040" leaves x and sets y
                                // to 40.
                                String xloc = commands[cmd].substring(stringcount + 1, stringcount + 4);
                                String yloc = commands[cmd].substring(stringcount + 5, stringcount + 8);
                                boolean nox = false;
                                boolean noy = false;
                                if (xloc.equals("XXX")) {
                                    nox = true;
                                }
                                if (yloc.equals("XXX")) {
                                    noy = true;
                                }
                                if (nox == false) {
                                    x = Integer.parseInt(xloc);
                                }
                                if (noy == false) {
                                    y = Integer.parseInt(yloc);
                                }

                                System.out.println("location: " + x + "," + y);
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("cl")) {
                                // Two digits pick a colour from a fixed table. Values outside 0 to
                                // 13 leave fontColor unchanged, and "cl06", for example, selects
                                // green. The new colour reaches bufferGraphics at the next pt, po
                                // or shape code.
                                String qstring = commands[cmd].substring(stringcount + 1, stringcount + 3);
                                int qint = Integer.parseInt(qstring);
                                switch (qint) {
                                    case 0:
                                        fontColor = Color.black;
                                        break;
                                    case 1:
                                        fontColor = Color.orange;
                                        break;
                                    case 2:
                                        fontColor = Color.blue;
                                        break;
                                    case 3:
                                        fontColor = Color.cyan;
                                        break;
                                    case 4:
                                        fontColor = Color.darkGray;
                                        break;
                                    case 5:
                                        fontColor = Color.gray;
                                        break;
                                    case 6:
                                        fontColor = Color.green;
                                        break;
                                    case 7:
                                        fontColor = Color.yellow;
                                        break;
                                    case 8:
                                        fontColor = Color.lightGray;
                                        break;
                                    case 9:
                                        fontColor = Color.magenta;
                                        break;
                                    case 10:
                                        fontColor = Color.orange;
                                        break;
                                    case 11:
                                        fontColor = Color.pink;
                                        break;
                                    case 12:
                                        fontColor = Color.red;
                                        break;
                                    case 13:
                                        fontColor = Color.white;
                                        break;
                                }
                                databuff = "";
                                continue;


                            }
                            else {if(databuff.trim().equals("pv")) {
                            
                        
                                // A version query with two digits. The current command is replaced
                                // by a po command with a quoted reply, and databuff is set to
                                // "po", so the text branch just below draws it. stringcount still
                                // points at the code's second letter, so the quote comes next.
                                // "pv12" is above 11 and gets the update message.
                                String qstring = commands[cmd].substring(stringcount + 1,stringcount + 3);

                        
                                int pvint = Integer.parseInt(qstring);
                                if(pvint > 11) {
                                    commands[cmd] = "po" + Character.toString('"') + "Please update client" + Character.toString('"');
                                    databuff = "po";
                                 }
                                 else {commands[cmd] = "po" + Character.toString('"') + "Client Version:  1.1" + Character.toString('"');
                                       databuff = "po";}
                            }
                              
                                // pt draws text at the current position. po first blanks a black
                                // strip under the text, then draws the same way.
                                if (databuff.trim().equals("pt") || databuff.trim().equals("po")) {

                                bufferGraphics.setColor(fontColor);

                                // The text must begin with a quote right after the code. If it
                                // does not (for example "pt" followed only by the newline), the
                                // code moves y down one line instead.
                                String qstring = commands[cmd].substring(stringcount + 1, stringcount + 2);
                                char qchar = qstring.charAt(0);
                                if (qchar == '"') {
                                    String pbuffer = "";
                                    char pchar= ' ';
                                    // stringcount now points at the first text character. Each
                                    // pass looks at the next character and appends the current
                                    // one, so the loop stops before the closing quote. For pt"hi",
                                    // it appends 'h' (the next is 'i') and 'i' (the next is the
                                    // quote), giving "hi".
                                    stringcount += 2;
                                    do {String pullchar = commands[cmd].substring(
                                            stringcount + 1,
                                            stringcount + 2);
                                    pchar = pullchar.charAt(0);
                                    pbuffer += commands[cmd].substring(
                                            stringcount, stringcount + 1);
                                    stringcount++;
                                    } while (pchar != '"');
                                    // left is the horizontal start, and top =
                                    // y - 2 is the top of the 16-pixel glyph cell.
                                    int top = y - 2;
                                     // x is not advanced after the text, so two pt commands in a
                                     // row start at the same x unless lc or cu moves it.
                                     int left = x;
                                    int letsf = pbuffer.length();
                                        if (databuff.trim().equals("po")) {
                                            bufferGraphics.setColor(Color.black);              
                                            // The erase strip covers 8 pixels per character, 12
                                            // rows high, starting one row below y, in black.
                                            bufferGraphics.fillRect (x, y+1, letsf*8, 12);
                                            bufferGraphics.setColor(fontColor);

                                        }
                                    for (int lets = 0; lets < letsf; lets++) {
                                        char c = pbuffer.charAt(lets);
                                        // The character code indexes the ROM table directly: glyph
                                        // j uses the ints at j*8 through j*8+7. Codes past the end
                                        // of the table draw nothing but still take an 8-pixel
                                        // step.
                                        int j = c;
                                       
                                        for (int column = 0; column < 8; column++) {
                                            int fontindex = (j*8)+column;
                                            if (fontindex < plato_m0.length) {
                                            int col = plato_m0[(j*8)+column];
                                            for (int bit = 0; bit < 16; bit++) {
                    
                                                // Each set bit becomes one pixel, drawn as a line
                                                // with equal endpoints. As in loadChar, bit 0 lands
                                                // on the bottom row, so a column value of 3 marks
                                                // rows top+15 and top+14.
                                                if ((col&0x01) > 0) bufferGraphics.drawLine(column+left, 15-bit+top, column+left, 15-bit+top);
                                                col>>=1;
                                            }
                    
                    
                        
                                            }
                                        }
                    
                                      // Fixed 8-pixel advance per character; the po erase width
                                      // uses the same width.
                                      left+=8;
                                    }
                                    databuff = "";
                                    continue;
                                }
                                databuff = "";
                                    // Advance to the next text line
                                    y = y + 15;



                            }
                            else {
                            // The shape and cursor codes all draw in fontColor, set here once
                            // before the codes are tested.
                            bufferGraphics.setColor(fontColor);
                            if (databuff.trim().equals("pc")) {
                                // Draws an outline circle in a fixed 25x25 box at (100, 100); it
                                // takes no arguments.
                                bufferGraphics.drawOval(100, 100, 25, 25);
                                databuff = "";
                            } else if (databuff.trim().equals("ln")) {
                                // Four three-digit fields, each followed by one separator
                                // character. "ln010,020,300,400" draws a line from (10, 20) to
                                // (300, 400).
                                Integer linex = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                Integer liney = Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                Integer linex2 = Integer.parseInt(commands[cmd].substring(stringcount + 9, stringcount + 12));
                                Integer liney2 = Integer.parseInt(commands[cmd].substring(stringcount + 13, stringcount + 16));
                                bufferGraphics.drawLine(linex, liney, linex2, liney2);
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("ce")) {
                                // The first two fields are the top-left corner of the bounding
                                // box, and the third is used as both width and height.
                                // "ce100,100,050" draws a circle inside the box from 100 to 150 on
                                // both axes.
                                Integer xc = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                Integer yc = Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                Integer rc = Integer.parseInt(commands[cmd].substring(stringcount + 9, stringcount + 12));
                                bufferGraphics.drawOval(xc, yc, rc, rc);
                                databuff = "";
                                continue;

                            } else if (databuff.trim().equals("pz")) {
                                Integer pzt = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                databuff = "";
                                try {Thread.sleep(pzt);} catch (InterruptedException ex) {}
                                continue;

                            } else if (databuff.trim().equals("ps")) {
                                // Draws a single pixel at the two three-digit coordinates.
                                Integer xp = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                Integer yp = Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                bufferGraphics.drawLine(xp, yp, xp, yp);
                                databuff = "";
                                continue;

                            } else if (databuff.trim().equals("cu")) {
                                // Cursor code. "XXX" in the x field sends the position back to the
                                // saved cursor (cx, cy). Any other value sets a new position and
                                // field length. The y field must still be present in both cases,
                                // because it is read before the check.
                                boolean cox = false;
                                String cxloc = commands[cmd].substring(stringcount + 1, stringcount + 4);
                            
                                String cyloc = commands[cmd].substring(stringcount + 5, stringcount + 8);
                            
                            
                                if (cxloc.equals("XXX")) {
                                    cox = true;
                                }
                                if (cox == true) {
                                    x = cx;
                                    y = cy;
                                    }

                                if (cox == false) {
                                    Integer cursx = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                    // The y field is shifted down by 10 before it is stored. The
                                    // marker drawing below then moves up 10, so after
                                    // "cu100,200,20" the next text starts at (110, 200), while cx
                                    // = 100, cy = 210 and clength = 20.
                                    Integer cursy = 10 + Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                    clength = Integer.parseInt(commands[cmd].substring(stringcount + 9, stringcount + 11));
                                    x = cursx;
                                    y = cursy;
                                    cx = cursx;
                                    cy = cursy;
                                    
                                    }
                            
                                // Draws an arrow-shaped marker pointing right, 11 pixels tall,
                                // from (x, y-10) to (x, y), with its tip at (x+6, y-5).
                                bufferGraphics.drawLine(x, y, x, y);
                                bufferGraphics.drawLine(x+1, y, x+6, y-5);
                                bufferGraphics.drawLine(x+6, y-5, x+1, y-10);
                                bufferGraphics.drawLine(x, y-10, x, y-10);
                                bufferGraphics.drawLine(x, y-1, x, y-1);
                                bufferGraphics.drawLine(x, y-9, x, y-9);
                                bufferGraphics.drawLine(x, y-2, x+3, y-5);
                                bufferGraphics.drawLine(x, y-8, x+3, y-5);
                                // Moves the position past the marker, so the next text starts 10
                                // pixels to the right and 10 pixels higher.
                                x=x+10;
                                y=y-10;
                                databuff = "";
                                continue;
                            





                            } else if (databuff.trim().equals("cw")) {

                                // Draws stored glyph number glyph (two digits, below 40) from
                                // charset: every cell with a value above 0 becomes a pixel at
                                // (x+column, y+row). The top-left pixel lands at (x+1, y+1).
                                Integer glyph = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 3));
                                System.out.println("drawing character:");
                                System.out.println(glyph);
                                for (int column = 1; column < 17; column++) {
                                    for (int row = 1; row < 34; row++) {
                                        if (charset[glyph][column][row] > 0) {
                                            bufferGraphics.drawLine(x+column, y+row, x+column, y+row);
                                    }

                                    }
                                }
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("cd")) {
                                // Character cell data: one digit per pixel, 16 columns by 33 rows
                                System.out.println("Receiving character set");
                                Integer cst = 1;
                                // One separator character follows the code, then the two-digit
                                // glyph number. The pixel digits start at the next character.
                                Integer currentchar = Integer.parseInt(commands[cmd].substring(stringcount + 2, stringcount + 4));
                                System.out.println(currentchar);
                                // Rows are the outer loop, so the 528 digits (33 rows of 16) are
                                // read row by row. A short command makes substring throw.
                                for (Integer stry = 1; stry < 34; stry++) {
                                    for (Integer strx = 1; strx < 17; strx++) {
                                        Integer pixelval = Integer.parseInt(commands[cmd].substring(stringcount + 4 + cst, stringcount + 5 + cst));
                                        charset[currentchar][strx][stry] = pixelval;
                                        cst++;
                                    }
                                }
                                databuff = "";
                                continue;
                            } else if (databuff.trim().equals("bx")) {
                                // The fields are left, top, right and bottom, and the last two
                                // become width and height. "bx010,020,110,070" gives drawRect(10,
                                // 20, 100, 50), which covers one pixel more than width and height
                                // on each axis.
                                Integer left = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                Integer top = Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                Integer width = Integer.parseInt(commands[cmd].substring(stringcount + 9, stringcount + 12));
                                width = width - left;
                                Integer height = Integer.parseInt(commands[cmd].substring(stringcount + 13, stringcount + 16));
                                height = height - top;
                                bufferGraphics.drawRect(left, top, width, height);
                                databuff = "";

                            } else if (databuff.trim().equals("cr")) {
                                // Same fields as bx, but the area is filled black, which erases
                                // it. fillRect covers exactly width by height pixels.
                                Integer left = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                Integer top = Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                Integer width = Integer.parseInt(commands[cmd].substring(stringcount + 9, stringcount + 12));
                                width = width - left;
                                Integer height = Integer.parseInt(commands[cmd].substring(stringcount + 13, stringcount + 16));
                                height = height - top;
                                bufferGraphics.setColor(Color.black);
                                bufferGraphics.fillRect(left, top, width, height);
                                bufferGraphics.setColor(fontColor);
                                databuff = "";
                            
                            
                                } else if (databuff.trim().equals("cc")) {
                                // Blanks the input field at the saved cursor: a 16-row strip whose
                                // top is 14 pixels above cy, 10 + clength*10 pixels wide. With
                                // clength 20, that is 210 pixels.
                                bufferGraphics.setColor(Color.black); 
                                Integer yout = cy - 14;
                                Integer xout = 10 + clength*10;
                                bufferGraphics.fillRect (cx, cy-14, xout, 16);
                                bufferGraphics.setColor(fontColor);
                                databuff = "";
                            
                        
                            
                                } else if (databuff.trim().equals("bs")) {
                                // One separator character, then a two-digit cell index counted
                                // from the cursor. "bs,03" erases the 9x17 cell starting at cx+25
                                // and sets x to cx+40; y is unchanged.
                                Integer bscur = Integer.parseInt(commands[cmd].substring(stringcount + 2, stringcount + 4));
                                bufferGraphics.setColor(Color.black);
                                bufferGraphics.fillRect (cx+1+(bscur*8), cy-14, 9, 17);
                                x=cx+8+((bscur+1)*8);
                                bufferGraphics.setColor(fontColor);
                                databuff = "";

                                } else if (databuff.trim().equals("fx")) {
                                // Same fields as bx, but filled in fontColor instead of drawn as
                                // an outline.
                                Integer left = Integer.parseInt(commands[cmd].substring(stringcount + 1, stringcount + 4));
                                Integer top = Integer.parseInt(commands[cmd].substring(stringcount + 5, stringcount + 8));
                                Integer width = Integer.parseInt(commands[cmd].substring(stringcount + 9, stringcount + 12));
                                width = width - left;
                                Integer height = Integer.parseInt(commands[cmd].substring(stringcount + 13, stringcount + 16));
                                height = height - top;
                                bufferGraphics.fillRect(left, top, width, height);
                                databuff = "";
                            
                                }
                            }
                            }
                        }
                        cmd++;
                    }
                }
                // One repaint per server line, so all commands in a line appear together. The only
                // exception is pz, which repaints before it sleeps.
                f.repaint();
            }
        } catch (IOException e) {
            // The socket is closed when its window closes, so this branch also runs then.
            messages.append("Fetch Error: " + e);
        }
    }

    public String getAppletInfo() {
        return ("Javatar Client");
    }

    /**
     * Applet lifecycle hook: sends a "BYE" line, which println flushes at once, and then closes
     * the socket.
     */
    public void destroy() {
        try {
            if (connection == null)
                return;
            outputWriter.println("BYE");
            connection.close();
        } catch (IOException e) {

        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Sends each key press as a space, the key code, a comma and a modifier number. For example,
     * Shift+A is sent as " 65, 1". Keys with no character are sent too, since only the key code is
     * used.
     */
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Enter is sent as a carriage return
        if (keyCode == KeyEvent.VK_ENTER) {
            // Java's VK_ENTER is 10; the server is sent 13 instead.
            keyCode = 13;
        }

            // Shift and Ctrl state are sent as 1 and 2, both as 3
            int modifiers = e.getModifiersEx();
            // Stays ", 0" for any modifier mix not listed in the switch, because getModifiersEx
            // must match a case exactly.
            String modifierText = ", 0";
            // Any other combination, such as one including Alt, is sent as 0.
            switch (modifiers) {
                case 0:
                    modifierText = ", 0";
                    break;
                case KeyEvent.SHIFT_DOWN_MASK:
                    modifierText = ", 1";
                    break;
                case KeyEvent.CTRL_DOWN_MASK:
                    modifierText = ", 2";
                    break;
                case KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK:
                    modifierText = ", 3";
                    break;
            }
            // The Shift key alone is not sent
            if (keyCode != KeyEvent.VK_SHIFT && outputWriter != null) {
                String message = " " + String.valueOf(keyCode) + modifierText;
                outputWriter.print(message);
                outputWriter.flush();
            }
            // Consuming the event stops other listeners or default handling of the key in this
            // container.
            e.consume();
    }

    // Draws a cached ROM character glyph at the given position.
    public void drawChar(int x, int y, int charSet, int c, int wemode) {
        bufferGraphics.drawImage(getPtermChar(charSet, c, wemode), x, y, null);
    }

    /**
     * Copies an image into a new one made by gc in that device's native pixel format, with the
     * same transparency, by drawing the source into it.
     */
    private BufferedImage getOptimizedImage(BufferedImage im) {
        int transparency = im.getColorModel().getTransparency();
        BufferedImage copy = gc.createCompatibleImage(im.getWidth(), im.getHeight(), transparency);
        Graphics g2d = copy.createGraphics();
            g2d.drawImage(im, 0, 0, null);
            g2d.dispose();
        return copy;
    }

    /**
     * Fills the cache for all four write modes. Set 0 gets every glyph in plato_m0 and set 1 gets
     * only as many as plato_m1 holds. The remaining set-1 slots, and sets 2 to 4, stay null.
     */
    private void ptermLoadRomChars() {
        ptermChars = new BufferedImage[4][5][plato_m0.length/8];
        for (int m=0; m<4; m++) {
            for (int i=0; i<plato_m0.length/8; i++) {
                ptermChars[m][0][i] = loadChar(plato_m0, i*8, m);
                if (i < plato_m1.length/8) ptermChars[m][1][i] = loadChar(plato_m1, i*8, m);
            }
        }
    }

    /**
     * Returns the cached image without checking; an index out of range throws, and a slot that was
     * not filled returns null.
     */
    private BufferedImage getPtermChar(int charSet, int chr, int wemode) {
        return ptermChars[wemode][charSet][chr];
    }

    private Font platofont2;
    private Font platofont;
    
    /**
     * ROM glyph table: eight ints per character code, one per column from left to right. In each
     * int, bit 0 is the bottom of a 16-row cell, as both loadChar and the pt text path read it.
     */
    public static final int plato_m0[] = {0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 10, 6, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 8080, 0, 0, 0, 0,
        0, 0, 7168, 0, 7168, 0, 0, 0,
        1280, 1280, 8128, 1280, 8128, 1280, 1280, 0,
        1600, 2336, 2336, 8176, 2336, 2336, 1216, 0,
        3104, 4672, 3200, 256, 608, 1168, 2144, 0,
        224, 3344, 4880, 3216, 96, 96, 400, 0,
        0, 0, 0, 7168, 0, 0, 0, 0,
        0, 0, 0, 0, 2016, 2064, 4104, 0,
        4104, 2064, 2016, 0, 0, 0, 0, 0,
        0, 576, 384, 1632, 384, 576, 0, 0,
        0, 128, 128, 992, 128, 128, 0, 0,
        0, 0, 52, 56, 0, 0, 0, 0,
        0, 128, 128, 128, 128, 128, 0, 0,
        0, 0, 48, 48, 0, 0, 0, 0,
        16, 32, 64, 128, 256, 512, 1024, 0,
        16, 2016, 2128, 2448, 2576, 2016, 2048, 0,
        0, 0, 1040, 4080, 16, 0, 0, 0,
        0, 1072, 2128, 2192, 2320, 1552, 0, 0,
        0, 1056, 2064, 2320, 2320, 1760, 0, 0,
        0, 128, 384, 640, 1152, 4080, 128, 0,
        0, 3856, 2320, 2320, 2336, 2240, 0, 0,
        0, 992, 1296, 2320, 2320, 224, 0, 0,
        0, 2048, 2096, 2240, 2816, 3072, 0, 0,
        0, 1760, 2320, 2320, 2320, 1760, 0, 0,
        0, 1792, 2192, 2192, 2208, 1984, 0, 0,
        0, 0, 816, 816, 0, 0, 0, 0,
        0, 0, 820, 824, 0, 0, 0, 0,
        0, 128, 320, 544, 1040, 0, 0, 0,
        0, 320, 320, 320, 320, 320, 0, 0,
        0, 0, 1040, 544, 320, 128, 0, 0,
        0, 3072, 4096, 4304, 4352, 3584, 0, 0,
        480, 528, 1224, 1320, 1512, 544, 448, 0,
        2032, 2304, 4352, 4352, 4352, 2304, 2032, 0,
        8176, 4624, 4624, 4624, 4624, 3600, 480, 0,
        1984, 2080, 4112, 4112, 4112, 4112, 2080, 0,
        8176, 4112, 4112, 4112, 4112, 2080, 1984, 0,
        8176, 4368, 4368, 4368, 4112, 4112, 4112, 0,
        8176, 4352, 4352, 4352, 4096, 4096, 4096, 0,
        1984, 2080, 4112, 4112, 4240, 4240, 2272, 0,
        8176, 256, 256, 256, 256, 256, 8176, 0,
        0, 4112, 4112, 8176, 4112, 4112, 0, 0,
        32, 16, 4112, 4112, 8160, 4096, 4096, 0,
        8176, 128, 256, 640, 1088, 2080, 4112, 0,
        8176, 16, 16, 16, 16, 16, 16, 0,
        8176, 2048, 1024, 512, 1024, 2048, 8176, 0,
        8176, 2048, 1536, 256, 192, 32, 8176, 0,
        1984, 2080, 4112, 4112, 4112, 2080, 1984, 0,
        8176, 4352, 4352, 4352, 4352, 4352, 3584, 0,
        1984, 2080, 4112, 4120, 4116, 2084, 1984, 0,
        8176, 4352, 4352, 4480, 4416, 4384, 3600, 0,
        3616, 4368, 4368, 4368, 4368, 4368, 2272, 0,
        4096, 4096, 4096, 8176, 4096, 4096, 4096, 0,
        8160, 16, 16, 16, 16, 16, 8160, 0,
        6144, 1792, 192, 48, 192, 1792, 6144, 0,
        8160, 16, 32, 960, 32, 16, 8160, 0,
        6192, 1088, 640, 256, 640, 1088, 6192, 0,
        6144, 1024, 512, 496, 512, 1024, 6144, 0,
        6192, 4176, 4240, 4368, 4624, 5136, 6192, 0,
        0, 0, 0, 0, 8184, 4104, 4104, 0,
        1024, 512, 256, 128, 64, 32, 16, 0,
        4104, 4104, 8184, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        4, 4, 4, 4, 4, 4, 4, 4,
        0, 0, 0, 0, 0, 0, 0, 0,
        96, 656, 656, 656, 656, 480, 16, 0,
        8176, 288, 528, 528, 528, 288, 192, 0,
        192, 288, 528, 528, 528, 528, 288, 0,
        192, 288, 528, 528, 528, 288, 8176, 0,
        192, 416, 656, 656, 656, 656, 400, 0,
        0, 0, 528, 4080, 4624, 4096, 2048, 0,
        424, 596, 596, 596, 596, 404, 520, 0,
        4096, 8176, 256, 512, 512, 512, 496, 0,
        0, 0, 528, 5104, 16, 0, 0, 0,
        0, 2, 514, 5116, 0, 0, 0, 0,
        4112, 8176, 128, 320, 544, 528, 16, 0,
        0, 0, 4112, 8176, 16, 0, 0, 0,
        1008, 512, 512, 496, 512, 512, 496, 0,
        512, 1008, 256, 512, 512, 512, 496, 0,
        192, 288, 528, 528, 528, 288, 192, 0,
        1022, 288, 528, 528, 528, 288, 192, 0,
        192, 288, 528, 528, 528, 288, 1022, 0,
        512, 1008, 256, 512, 512, 512, 256, 0,
        288, 656, 656, 656, 656, 656, 96, 0,
        512, 512, 8160, 528, 528, 528, 0, 0,
        992, 16, 16, 16, 16, 992, 16, 0,
        512, 768, 192, 48, 192, 768, 512, 0,
        992, 16, 32, 448, 32, 16, 992, 0,
        512, 528, 288, 192, 192, 288, 528, 0,
        898, 68, 40, 16, 32, 64, 896, 0,
        784, 560, 592, 656, 784, 560, 0, 0,
        0, 0, 0, 128, 3960, 4100, 4100, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        4100, 4100, 3960, 128, 0, 0, 0, 0,
        0, 4096, 8192, 8192, 4096, 4096, 8192, 0,
        0, 128, 128, 672, 128, 128, 0, 0,
        0, 0, 576, 384, 384, 576, 0, 0,
        128, 320, 544, 1904, 320, 320, 320, 0,
        7196, 4644, 2376, 1168, 544, 320, 128, 0,
        0, 0, 0, 10, 6, 0, 0, 0};

    /**
     * Second ROM set, with the same eight-ints-per-glyph layout as plato_m0 but fewer glyphs;
     * ptermLoadRomChars stops at its length.
     */
    public static final int plato_m1[] = {0, 0, 4096, 0, 4096, 0, 0, 0,
        0, 4096, 8192, 16384, 8192, 4096, 0, 0,
        0, 0, 0, 4096, 8192, 16384, 0, 0,
        0, 16384, 8192, 4096, 0, 0, 0, 0,
        0, 256, 768, 2032, 768, 256, 0, 0,
        128, 128, 128, 128, 992, 448, 128, 0,
        0, 64, 96, 2032, 96, 64, 0, 0,
        128, 448, 992, 128, 128, 128, 128, 0,
        0, 128, 256, 256, 128, 128, 256, 0,
        4112, 6192, 5200, 4752, 4368, 4112, 4112, 0,
        48, 208, 784, 3088, 784, 208, 48, 0,
        0, 896, 64, 64, 64, 896, 0, 0,
        0, 448, 512, 512, 512, 448, 0, 0,
        336, 352, 320, 448, 320, 832, 1344, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 8176, 0, 0, 0, 0,
        0, 3072, 4608, 4608, 3072, 0, 0, 0,
        0, 672, 672, 672, 672, 672, 0, 0,
        480, 528, 528, 416, 96, 144, 784, 0,
        2, 1020, 1296, 2320, 2320, 1680, 96, 0,
        0, 3296, 4880, 4368, 2192, 1120, 0, 0,
        0, 4144, 3264, 768, 192, 48, 0, 0,
        2, 2, 1020, 16, 16, 992, 16, 0,
        256, 512, 1008, 512, 1008, 512, 1024, 0,
        6, 56, 224, 272, 528, 544, 448, 0,
        224, 272, 528, 784, 736, 512, 512, 0,
        480, 528, 16, 224, 16, 528, 480, 0,
        544, 544, 1312, 1312, 2208, 2208, 0, 0,
        0, 2208, 2208, 1312, 1312, 544, 544, 0,
        1984, 2336, 4368, 4368, 4368, 2336, 1984, 0,
        480, 528, 528, 480, 656, 656, 416, 0};
}
