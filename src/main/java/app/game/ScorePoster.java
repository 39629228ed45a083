/*
 * Sends one score as a UTF-8 form POST to the score server's score path: the caller's fields, then
 * gid and sig. sign builds sig from the caller's fields only, so gid is outside the signature. The
 * reply is read as JSON and its rank becomes the ScoreResult; any failure yields null instead.
 */
package app.game;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts one score to the score server, signed with the signing key. Runs the request on the
 * calling thread, so callers post from a background task.
 */
public class ScorePoster {
    String appId;
    String signingHash;

    public static class ScoreResult {
        /** The day's rank of the posted score in its category, 1 for the best. */
        public int rank;
    }

    public ScorePoster(String appId, String signingHash) {
        this.appId = appId;
        this.signingHash = signingHash;
    }

    /** Hex SHA-256 of the fields' values in key order followed by the signing key. */
    String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts by key, so the signature does not depend on the caller's map order. For
        // example, {score=120, name=ann} gives ann then 120, and the signing key is appended after
        // them.
        for (String value : new TreeMap<String, String>(params).values()) {
            sb.append(value);
        }
        sb.append(signingHash);
        // SHA-256 and UTF-8 are present on every Java platform; any exception is still taken by
        // the caller's catch.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lower-case hex digits, and a negative byte is printed as its
            // unsigned value (-1 gives ff), so the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Returns null when the post fails or the server refuses it. */
    public ScoreResult postScore(Map<String, String> params) {
        // A fresh client for each post; nothing is reused between calls.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(AppConfig.scoreServer + "/score");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                nameValuePairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
            // Added after signing, so gid is sent but not signed.
            nameValuePairs.add(new BasicNameValuePair("gid", appId));
            nameValuePairs.add(new BasicNameValuePair("sig", sign(params)));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            String body = EntityUtils.toString(response.getEntity());
            Logger.log("Score post=" + body);
            ScoreResult result = new ScoreResult();
            // a refusal carries no rank and ends here
            result.rank = new JSONObject(body).getInt("rank");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
