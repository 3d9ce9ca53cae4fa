/*
 * Drives woven methods through the aspect and pins down its rules: a null argument is refused
 * before the body runs, a null result from a non-void method is refused, and the nearest Nullable
 * or Nonnull on parameter, method, class or superclass decides over the package default. An
 * unannotated subpackage falls back to its parent package's default. Every refusal is an
 * IllegalArgumentException whose message is compared with ARGUMENT or RESULT. Further tests check
 * that advice doesn't block threads waiting on each other and that the aspect is reachable as a
 * singleton.
 */
package org.belvinia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.belvinia.NullDetectionAspect;
import org.belvinia.test.sub.Unmarked;
import org.junit.Test;

/**
 * Runs woven code of the Nonnull package org.belvinia.test through the aspect.
 */
public class NullDetectionAspectTest {

    private static final String ARGUMENT = "Null argument detected where null ones are forbidden.";
    private static final String RESULT = "Null result detected where null is forbidden.";

    /** Takes the package's Nonnull, but where its own annotations say otherwise. */
    static class Service {
        /**
         * Counts echo bodies that actually ran, so a test can tell that a refused call never
         * entered the method.
         */
        int calls;

        String echo(String value) {
            calls++;
            return value;
        }

        String lose(String value) {
            return null;
        }

        void store(String value) {
        }

        String nullableArgument(@Nullable String value) {
            return "taken";
        }

        @Nullable
        String nullableResult(String value) {
            return null;
        }

        boolean meet(CountDownLatch both) throws InterruptedException {
            both.countDown();
            return both.await(5, TimeUnit.SECONDS);
        }
    }

    @Nullable
    static class Lenient {
        String echo(String value) {
            return value;
        }

        String strict(@Nonnull String value) {
            return value;
        }
    }

    static class LenientChild extends Lenient {
        String own(String value) {
            return value;
        }
    }

    @Test
    public void nullArgumentIsRefusedBeforeTheMethodRuns() {
        final Service service = new Service();
        assertEquals("good", service.echo("good"));
        assertEquals(ARGUMENT, assertThrows(IllegalArgumentException.class,
                () -> service.echo(null)).getMessage());
        // Only the "good" call ran the body; the refused null call left the count at 1.
        assertEquals(1, service.calls);
        // org.belvinia.test.sub has no annotation: its parent package's Nonnull applies
        assertEquals(ARGUMENT, assertThrows(IllegalArgumentException.class,
                () -> new Unmarked().echo(null)).getMessage());
    }

    @Test
    public void nullResultIsRefusedButVoidIsNotChecked() {
        final Service service = new Service();
        assertEquals(RESULT, assertThrows(IllegalArgumentException.class,
                () -> service.lose("lost")).getMessage());
        // store returns void, so it completes without any result check.
        service.store("kept");
    }

    @Test
    public void nearestAnnotationWins() {
        final Service service = new Service();
        assertEquals("taken", service.nullableArgument(null));
        assertNull(service.nullableResult("none"));
        final Lenient lenient = new Lenient();
        assertNull(lenient.echo(null));
        // LenientChild carries no annotation itself, so null passing here means Lenient's
        // class-level Nullable reaches its subclass.
        assertNull(new LenientChild().own(null));
        // The parameter's own Nonnull outranks the class's Nullable, so this null is still
        // refused.
        assertEquals(ARGUMENT, assertThrows(IllegalArgumentException.class,
                () -> lenient.strict(null)).getMessage());
    }

    @Test
    public void threadsWaitingOnEachOtherInsideAdvisedMethodsBothGoOn() throws Exception {
        final Service service = new Service();
        final CountDownLatch both = new CountDownLatch(2);
        final FutureTask<Boolean> other = new FutureTask<>(() -> service.meet(both));
        new Thread(other).start();
        // Each thread counts down once and then waits; await returns true only if both counts
        // arrive within five seconds, so true from both shows neither was held inside the advice.
        assertTrue(service.meet(both));
        assertTrue(other.get());
    }

    @Test
    public void wovenCodeReachesTheSingletonAspect() {
        assertTrue(NullDetectionAspect.hasAspect());
        // aspectOf must hand back the very instance kept in the aspect's static singleton field.
        assertSame(NullDetectionAspect.ajc$perSingletonInstance, NullDetectionAspect.aspectOf());
    }
}
