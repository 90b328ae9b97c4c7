package app.proto;

/**
 * The value a Payload carries (field 1); it has no fields of its own here.
 */
public final class PayloadValue {
}
