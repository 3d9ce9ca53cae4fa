/**
 * Makes null arguments and null non-void results refused by default throughout this package.
 */
@Nonnull
package org.belvinia.alligator;

import javax.annotation.Nonnull;
