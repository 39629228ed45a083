/*
 * Declares one step that receives an argument and a continuation callback, returning an object.
 */
package app.flow;

import async.ResultCallback;

public abstract class AsyncStep {
    public abstract Object process(Object arg, ResultCallback continuation);
}
