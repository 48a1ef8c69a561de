/*
 * Declares an empty final class with no members of its own.
 */
package app.security;

public final class NoOpHolder {
}
