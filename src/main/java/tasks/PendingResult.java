package tasks;

/**
 * Result of an asynchronous operation, completed later.
 */
public abstract class PendingResult<T> {
}
