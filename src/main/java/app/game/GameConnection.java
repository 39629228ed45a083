/*
 * Ties local-network play together: it advertises a game server over mDNS/DNS-SD through JmDNS,
 * browses for other hosts' advertisements, and routes outgoing text or JSON to whichever side is
 * active. The constructor tries to build the JmDNS instance on the device's Wi-Fi address; if that
 * fails, jmdns stays null and registerService and discoverServices return without doing anything.
 * A hosting device calls registerService, which creates the GameServer. A joining device calls
 * discoverServices, waits for listener.onServiceResolved, then passes that info to
 * connectToServer, which creates the GameClient. The send methods do nothing until the matching
 * side exists.
 */
package app.game;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONObject;

public class GameConnection {

    /**
     * Registering and browsing both use this one type string, so hosts and joiners find each other
     * only while it matches on both devices.
     */
    String serviceType = "_wordshaker._tcp.local.";
    /**
     * The constructor replaces this with the device's manufacturer and model, which become the
     * advertised instance name.
     */
    String serviceName = "WordShaker";
    /**
     * Used both in the advertised ServiceInfo and for the GameServer socket, so joiners learn the
     * port from the resolved info.
     */
    int port = 6500;
    JmDNS jmdns = null;
    GameServer server;
    GameClient client;
    GameConnectionListener listener;
    ServiceListener serviceListener = null;

    public GameConnection(Context context, GameConnectionListener listener) {
        this.listener = listener;
        serviceName = Build.MANUFACTURER + " " + Build.MODEL;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // Worked example: an int of 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is
            // 192.168.0.1.
            int addr = wifi.getConnectionInfo().getIpAddress();
            // the Wi-Fi address comes as a little-endian int
            byte[] addrBytes = new byte[]{
                (byte)(addr & 0xFF),
                (byte)((addr >> 8) & 0xFF),
                (byte)((addr >> 16) & 0xFF),
                (byte)((addr >> 24) & 0xFF)
            };
            jmdns = JmDNS.create(InetAddress.getByAddress(addrBytes));
        }
        catch (Exception ex) {
            Log.d("GameConnection", "jmdns create error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void sendToClient(int clientId, String message) {
        // Messages sent before registerService has created the server are dropped without notice.
        if (server != null) server.sendTo(clientId, message);
    }

    public void sendToClientJson(int clientId, JSONObject obj) {
        sendToClient(clientId, obj.toString());
    }

    public void broadcast(String message) {
        if (server != null) server.broadcast(message);
    }

    public void broadcastJson(JSONObject obj) {
        broadcast(obj.toString());
    }

    public void sendToServer(String message) {
        if (client != null) client.send(message);
    }

    public void sendToServerJson(JSONObject obj) {
        sendToServer(obj.toString());
    }

    public void registerService() {
        Log.d("GameConnection", "registerService jmdns=" + jmdns);
        if (jmdns == null) return;
        ServiceInfo serviceInfo = ServiceInfo.create(serviceType, serviceName, port, "Game server for " + serviceName);
        try {
            // The server is created before the advertisement is published; GameServer opens its
            // socket on its own background thread.
            server = new GameServer(port, listener);
            jmdns.registerService(serviceInfo);
        }
        catch (IOException ex) {
            Log.d("GameConnection", "registerServer error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void discoverServices() {
        Log.d("GameConnection", "discoverServices jmdns=" + jmdns);
        if (jmdns == null) return;
        // The listener is kept in serviceListener; every call adds one more listener to jmdns.
        jmdns.addServiceListener(serviceType, serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                Log.d("GameConnection", "Service added: " + event.getType() + " " + event.getName());
                // Asks for the full service info with a 1 ms timeout; the details arrive through
                // serviceResolved, not through a return value.
                jmdns.requestServiceInfo(event.getType(), event.getName(), 1L);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                Log.d("GameConnection", "Service removed: " + event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                Log.d("GameConnection", "Service resolved: " + event.getInfo().getQualifiedName() + " port:" + event.getInfo().getPort());
                // The app gets the resolved info here and can hand it to connectToServer.
                listener.onServiceResolved(event.getInfo());
            }
        });
    }

    public void connectToServer(ServiceInfo info) {
        Log.d("GameConnection", "connectToServer: " + info);
        // Takes the address and port from the resolved info and replaces any earlier client
        // reference.
        client = new GameClient(info.getAddress(), info.getPort(), listener);
    }
}
