// A plain stand-in for the terminal host that JavatarC connects to (terminal.example, port 1212);
// the real host can't be had here. It sends each client the lines of FILE, passes on every line
// typed on standard input to all clients, and prints what each client sends. It answers nothing.
// Run as: java stubs/TerminalHost.java [FILE]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TerminalHost {
    static final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = args.length > 0 ? Files.readAllLines(Path.of(args[0])) : List.of();
        ServerSocket server = new ServerSocket(1212, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Listening on 127.0.0.1:1212");
        Thread typed = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    for (PrintWriter client : clients) client.println(line);
                }
            } catch (IOException e) {
                System.out.println("Standard input: " + e);
            }
        });
        typed.setDaemon(true);
        typed.start();
        for (int number = 1; ; number++) {
            Socket socket = server.accept();
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            System.out.println("client " + number + " connected");
            lines.forEach(out::println);
            clients.add(out);
            int client = number;
            new Thread(() -> {
                try (InputStreamReader in = new InputStreamReader(socket.getInputStream())) {
                    char[] buffer = new char[512];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        System.out.println("client " + client + ":" + new String(buffer, 0, n));
                    }
                } catch (IOException e) {
                    System.out.println("client " + client + ": " + e);
                }
                clients.remove(out);
                System.out.println("client " + client + " closed");
            }).start();
        }
    }
}
