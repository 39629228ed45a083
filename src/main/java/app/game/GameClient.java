/*
 * Carries newline-separated messages over a TCP socket in both directions. The address constructor
 * connects on the single writer thread, then starts a ReadLoop and tells the listener on the UI
 * thread. The socket constructor wraps a socket that is already accepted and starts reading at
 * once. send queues each line on the same writer thread, so lines go out in call order and only
 * after the connection exists. ReadLoop hands each line to the listener as JSON when it parses and
 * as raw text otherwise, and reports the disconnect when the stream ends or fails.
 */
package app.game;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One end of a party connection, one message a line. A joining device connects to the host with
 * it; on the host GameServer makes one for each player it accepts. Lines are read on a thread of
 * their own and written on another, so neither blocks the UI thread.
 */
public class GameClient {
    /**
     * GameServer stores each accepted socket under ++lastClientId and then makes its GameClient,
     * so counting here gives the same ids.
     */
    static int lastClientId = 0;

    /**
     * Messages and read-side disconnects reach it on the reading thread and a failed connect on
     * the writer thread; only onConnectedToServer is posted to the UI thread.
     */
    GameConnectionListener listener;
    /**
     * Stays null until the connect succeeds; while it is null, send drops each line with a log
     * entry.
     */
    Socket socket = null;
    // 0 on a joining device: its one connection is the host
    int clientId = 0;
    /**
     * One thread, so queued work runs strictly in submit order.
     */
    ExecutorService writer = Executors.newSingleThreadExecutor();

    public GameClient(final InetAddress address, final int port, GameConnectionListener aListener) {
        listener = aListener;
        // connecting first on the writer thread keeps lines sent meanwhile until it is done
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket(address, port);
                } catch (IOException ex) {
                    Log.e("GameClient", "Error connecting to " + address + ":" + port, ex);
                    // The reader is never started on this path, so this is the only disconnect
                    // report for a failed connect.
                    listener.onDisconnected();
                    return;
                }
                Log.d("GameClient", "Connected to " + address + ":" + port);
                // Reading gets its own thread because readLine blocks until a line or the end of
                // the stream arrives.
                new Thread(new ReadLoop()).start();
                // told on the UI thread, where connectToServer has kept this client by then
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectedToServer();
                    }
                });
            }
        });
    }

    public GameClient(Socket aSocket, GameConnectionListener aListener) {
        listener = aListener;
        socket = aSocket;
        // Pre-increment, so the first accepted player gets 1 and 0 stays with the host side of a
        // joining device.
        clientId = ++lastClientId;
        new Thread(new ReadLoop()).start();
    }

    public void send(final String line) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (socket == null) {
                    Log.d("GameClient", "Not connected, dropped: " + line);
                    return;
                }
                try {
                    // Auto-flush is on, so println pushes the line out at once; a new writer wraps
                    // the same socket stream on each send and carries nothing between sends.
                    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    out.println(line);
                } catch (IOException e) {
                    Log.d("GameClient", "I/O Exception", e);
                }
            }
        });
    }

    class ReadLoop implements Runnable {
        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                // readLine returns null when the peer closes the stream, which ends the loop
                // without an error.
                while ((line = in.readLine()) != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(line);
                    } catch (JSONException ex) {
                    }
                    // A line that is not JSON is not an error: json stays null and the line goes
                    // out as text.
                    if (json != null)
                        listener.onClientJsonMessage(clientId, json);
                    else
                        listener.onClientMessage(clientId, line);
                }
            } catch (IOException ex) {
                Log.d("GameClient", "Read error: " + ex.getMessage());
            }
            try {
                // Reached after either a clean end of stream or a read error, so both paths close
                // the socket before the listener is told.
                socket.close();
            } catch (IOException ex) {
            }
            Log.d("GameClient", "Disconnected " + clientId);
            listener.onDisconnected();
        }
    }
}
