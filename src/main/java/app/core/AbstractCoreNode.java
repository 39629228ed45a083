package app.core;

/**
 * @see CoreNode
 */
public abstract class AbstractCoreNode extends CoreNode {
}
