/**
 * Sets the Nonnull default here, which org.belvinia.test.sub also falls back to.
 */
@Nonnull
package org.belvinia.test;

import javax.annotation.Nonnull;
