/*
 * Checks that, with no package-level default, an unannotated parameter lets null through while a
 * parameter marked Nonnull is still refused with IllegalArgumentException.
 */
package org.belvinia.alligator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import javax.annotation.Nonnull;

import org.junit.Test;

/**
 * org.belvinia.alligator carries no package annotation in the tests.
 */
public class AlligatorPackageTest {

    static class Plain {
        String echo(String value) {
            return value;
        }

        String strict(@Nonnull String value) {
            return value;
        }
    }

    @Test
    public void nothingIsCheckedWhereNothingIsAnnotated() {
        final Plain plain = new Plain();
        // echo has no annotation on the parameter, method or class, so null passes and comes back.
        assertNull(plain.echo(null));
        assertEquals("Null argument detected where null ones are forbidden.",
                assertThrows(IllegalArgumentException.class, () -> plain.strict(null)).getMessage());
    }
}
