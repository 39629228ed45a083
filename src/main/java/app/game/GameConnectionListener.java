/*
 * Callbacks that the networking classes use to report discovered hosts, connections and messages;
 * clientId values are the numbers GameServer assigns, starting at 1.
 */
package app.game;

import javax.jmdns.ServiceInfo;

import org.json.JSONObject;

public interface GameConnectionListener {
    public void onServiceResolved(ServiceInfo info);

    public void onConnectedToServer();

    public void onDisconnected();

    public void onClientConnected(int clientId);

    public void onClientJsonMessage(int clientId, JSONObject obj);

    public void onClientMessage(int clientId, String message);
}
