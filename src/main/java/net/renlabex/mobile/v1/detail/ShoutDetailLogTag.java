package net.renlabex.mobile.v1.detail;

/**
 * Names the log tag of the shout detail screens.
 */
public final class ShoutDetailLogTag {
}
