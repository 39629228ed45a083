/*
 * Talks to an HTTP match server to create, join, leave, list and score online matches for one game
 * ID. Every operation goes through request, which builds a GET URL of the form base + command +
 * "?gid=...&udid=..." plus optional parameters, fetches it with httpGet and parses the body as one
 * JSON object. Any network, HTTP-status or parse failure comes back as null, so callers must check
 * the result before reading it.
 */
package app.game;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MatchClient {
    String gameId;

    public MatchClient(String gid) {
        gameId = gid;
    }

    /**
     * Encodes for a query string, e.g. "a b&c" becomes "a+b%26c"; the input comes back unchanged
     * if UTF-8 is reported unsupported.
     */
    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s;
        }
    }


    // reads the body up to the first empty line; failures propagate to the caller
    String httpGet(String url) throws Exception {
        // A new client is built per request, so no connection state carries over between calls.
        HttpClient client = new DefaultHttpClient();
        // The client's connections are shut down on every way out.
        try {
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(url));
            HttpResponse response = client.execute(httpGet);
            StatusLine status = response.getStatusLine();
            Logger.log("Response: " + status);
            // Any status other than 200 yields null rather than an exception.
            if (status.getStatusCode() == 200) {
                HttpEntity e = response.getEntity();
                InputStream is = e.getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder result = new StringBuilder();
                String line;
                // Lines are appended without their line breaks, so a multi-line JSON body is
                // joined into one string before parsing.
                while ((line = rd.readLine()) != null && line.length() != 0) {
                    result.append(line);
                }
                rd.close();
                is.close();

                return result.toString();
            }
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public JSONObject request(String cmd, String params) {
        String udid = AppUtil.deviceId.toString();
        String baseUrl = AppConfig.matchServer;
        // Example: with gameId "my game" and command "list", the URL is the configured base
        // followed by "list?gid=my+game&udid=" and the device ID.
        String url = String.format("%s%s?gid=%s&udid=%s", baseUrl, cmd, urlEncode(gameId), udid);
        // params must already be encoded and joined with "&"; it is appended as given.
        if (params != null) {
            url += "&" + params;
        }
        JSONObject result;
        try {
            Logger.log("fetchurl: " + url);
            String text = httpGet(url);
            Logger.log("result: " + text);
            // A null text means the server answered with a status other than 200.
            if (text == null) return null;
            result = new JSONObject(text);
            Logger.log("json: " + result);
            return result;
        } catch (Exception e) {
            // Failures are only printed, so every error path ends in the null below.
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject createMatch(String name, int limit, String category) {
        // hidden is always sent as false from this method, and the time limit is sent as a plain
        // integer.
        String params = "name=" + urlEncode(name) +
                "&timelimit=" + limit +
                "&category=" + urlEncode(category) +
                "&hidden=false";
        return request("create", params);
    }

    public JSONObject deleteMatch(String umid) {
        return request("delete", "umid=" + umid);
    }

    public JSONObject joinMatch(String umid, String playername) {
        return request("join", "umid=" + umid + "&playername=" + urlEncode(playername));
    }

    public JSONObject leaveMatch(String umid) {
        return request("leave", "umid=" + umid);
    }

    public JSONObject listMatches() {
        // Only gid and udid are sent, so the server's reply decides which matches are listed.
        return request("list", null);
    }

    public JSONObject fetchResults(String umid) {
        return request("results", "umid=" + umid);
    }

    public JSONObject fetchStatus(String umid) {
        return request("status", "umid=" + umid);
    }

    public JSONObject submitScore(String umid, int score, String extra) {
        return request("submit", "umid=" + umid + "&score=" + score + "&extra=" + urlEncode(extra));
    }
}
