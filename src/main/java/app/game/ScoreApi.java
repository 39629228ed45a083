/*
 * Builds a GET for the score server's scores query from the game id and the caller's scope, paging
 * and board-size arguments. It runs the request synchronously with a fresh Apache HTTP client and
 * parses the body as one JSON object. Any failure along the way, from network to parse, is logged
 * and turned into a null result.
 */
package app.game;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reads top scores from the score server. Runs the request on the calling thread, so callers
 * fetch from a background task.
 */
public class ScoreApi {
    String appId;

    public ScoreApi(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the reply with "scores" (best first, at most count rows) and "category", or null
     * when the request fails.
     */
    public JSONObject fetchScores(int timeScope, int count, int offset, int boardSize, String category) {
        // Only the two strings go through MatchClient.urlEncode; the four ints need no escaping.
        // offset pages through the list and count caps its length.
        String url = AppConfig.scoreServer + "/scores?gid=" + MatchClient.urlEncode(appId) + "&scope=" + timeScope + "&count=" + count
                + "&offset=" + offset + "&size=" + boardSize + "&category=" + MatchClient.urlEncode(category);
        try {
            Logger.log("fetchurl: " + url);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(url));
            String text = EntityUtils.toString(response.getEntity());
            Logger.log("result: " + text);
            // A body that is not a JSON object throws here and ends in the null return.
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
