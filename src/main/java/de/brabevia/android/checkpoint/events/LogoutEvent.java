package de.brabevia.android.checkpoint.events;

/**
 * Posted on the checkpoint bus once a logout has cleared the local data.
 */
public class LogoutEvent {
}
