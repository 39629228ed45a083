/*
 * Hosts the game over plain TCP. A background thread accepts sockets, numbers each one, wraps it
 * in a GameClient handler and tells the listener. Outgoing traffic is newline-terminated text
 * written straight to the stored sockets, either to one client ID or to all of them. Client IDs
 * start at 1 and are not reused while this server lives.
 */
package app.game;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    GameConnectionListener listener;
    ServerSocket serverSocket = null;
    Thread acceptThread = null;
    /**
     * Holds the requested port until the accept thread overwrites it with the port actually bound;
     * a request of 0 lets the system choose.
     */
    int port = 0;
    int lastClientId = 0;
    // Written by the accept thread while the game thread broadcasts.
    Map clients = new ConcurrentHashMap();
    /**
     * Keyed by the same client IDs as clients, holding each connection's GameClient.
     */
    Map clientHandlers = new ConcurrentHashMap();

    public GameServer(int aPort, GameConnectionListener aListener) {
        listener = aListener;
        port = aPort;
        acceptThread = new Thread(new AcceptLoop());
        acceptThread.start();
    }

    public void broadcast(String message) {
        // Iterating a ConcurrentHashMap key set does not throw if the accept thread adds a client
        // meanwhile; such a client may or may not get this message.
        for (Object obj : clients.keySet()) {
            sendTo((Integer) obj, message);
        }
    }

    public void sendTo(int clientId, String message) {
        Socket socket = (Socket)clients.get(clientId);
        if (socket != null) writeLine(socket, message);
    }

    public void writeLine(Socket socket, String line) {
        try {
            if (socket == null) {
                Log.d("GameServer", "Socket is null, wtf?");
            } else if (socket.getOutputStream() == null) {
                Log.d("GameServer", "Socket output stream is null, wtf?");
            }
            // A new autoflushing writer wraps the socket stream on every call; println ends the
            // text with the line separator, so each message arrives as one line.
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            out.println(line);
            out.flush();
        } catch (UnknownHostException e) {
            Log.d("GameServer", "Unknown Host", e);
        } catch (IOException e) {
            Log.d("GameServer", "I/O Exception", e);
        } catch (Exception e) {
            Log.d("GameServer", "Error3", e);
        }
        Log.d("GameServer", "Server sent message to " + socket + ": " + line);
    }

    void addClient(Socket socket) {
        // The pre-increment makes the first ID 1; the socket is stored before the listener is
        // told, so sendTo already works inside onClientConnected.
        clients.put(++lastClientId, socket);
        GameClient client = new GameClient(socket, listener);
        clientHandlers.put(lastClientId, client);
        // Runs on the accept thread, not on the thread that created the server.
        listener.onClientConnected(lastClientId);
    }

    class AcceptLoop implements Runnable {
        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(port);
                // Records the bound port, which differs from the requested one only when 0 was
                // requested.
                port = serverSocket.getLocalPort();
                Log.d("GameServer", "ServerSocket at port " + port + " created, awaiting connection");
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks until a client connects; the loop ends on interrupt or when an
                    // IOException leaves it.
                    Socket clientSocket = serverSocket.accept();
                    Log.d("GameServer", "Incoming connecting from " + clientSocket.getInetAddress() + ":" + clientSocket.getPort());
                    addClient(clientSocket);
                }
            } catch (IOException ex) {
                Log.e("GameServer", "Error creating ServerSocket: ", ex);
                ex.printStackTrace();
            } finally {
                // Frees the port once accepting ends.
                try { if (serverSocket != null) serverSocket.close(); } catch (IOException e) {}
            }
        }
    }
}
