/*
 * Declares an empty final class in the app package with no members.
 */
package lt.peltadex.app;

public final class FileBridge$$ExternalSyntheticBackport1 {}
