package dev.lone.serverbooster.strings;

/**
 * The owner the string classes of this package are built with.
 */
final class StartupTask
{
}
