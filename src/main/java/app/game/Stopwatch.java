/*
 * Adds up running spans of wall-clock time in elapsed. While running, elapsed() adds the time
 * since startedAt without storing it, and stop folds that time in.
 */
package app.game;

/**
 * Game clock: elapsed seconds, counted while running and kept while stopped.
 */
public class Stopwatch
{
    private float elapsed = 0;
    private long startedAt = 0;
    private boolean running = false;

    public void reset()
    {
        elapsed = 0;
        running = false;
    }

    public void start()
    {
        // A second start would move startedAt forward and drop the time since the first start.
        if (running) {
            return;
        }
        startedAt = System.currentTimeMillis();
        running = true;
    }

    public void stop()
    {
        elapsed = elapsed();
        running = false;
    }

    public float elapsed()
    {
        if (running) {
            return elapsed + (System.currentTimeMillis() - startedAt) / 1000.0f;
        }
        return elapsed;
    }

    public void setElapsed(float seconds)
    {
        elapsed = seconds;
        // Restarting the span here keeps a running clock counting on from the new value: 30 s set
        // while running reads 32 s two seconds later.
        startedAt = System.currentTimeMillis();
    }
}
