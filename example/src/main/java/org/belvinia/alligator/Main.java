/*
 * Runs four calls through show, which prints each returned value or, when the woven null check
 * throws IllegalArgumentException, that exception's message instead.
 */
package org.belvinia.alligator;

import java.util.function.Supplier;

/**
 * Calls methods of the Nonnull package org.belvinia.alligator, woven with the aspect.
 */
public class Main {

    static String greet(String name) {
        return "Hello, " + name + "!";
    }

    static String lookUp(String name) {
        return "alligator".equals(name) ? "Alligator mississippiensis" : null;
    }

    static void show(Supplier<String> call) {
        try {
            System.out.println(call.get());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }

    public static void main(String[] args) {
        show(() -> greet("alligator"));
        show(() -> lookUp("alligator"));
        show(() -> greet(null));
        // lookUp returns null for any name but "alligator", so this call prints the result check's
        // message.
        show(() -> lookUp("crocodile"));
    }
}
