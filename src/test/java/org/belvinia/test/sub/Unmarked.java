package org.belvinia.test.sub;

/**
 * Has no package annotation of its own, so the aspect walks up to org.belvinia.test.
 */
public class Unmarked {
    /**
     * Null is refused here through the parent package's Nonnull.
     */
    public String echo(String value) {
        return value;
    }
}
