package app.game;

/**
 * The game's id and signing key as the game servers know them, and the servers' addresses. The
 * addresses are settings: a test or the start may point them at another server.
 */
public abstract class AppConfig {
    /** Sent to the servers as the game id (gid). */
    public static final String packageName = "com.soltenix.WordShakerAndroidFree";
    /** Key that signs each score post. */
    public static final String signingHash = "c0ffee5eed0f5ac5a1d6b8e2f4937a10";

    /** Match server; MatchClient appends the command. */
    public static String matchServer = "http://match.example:9000/match/";
    /** Score server; ScorePoster appends /score, ScoreApi /scores. */
    public static String scoreServer = "http://scores.example";
    /** Install registration; RegisterTask posts to it once. */
    public static String registerServer = "https://misc.studio.example/srv/reg";
}
