/*
 * Stand-in for the YouTube Android Player API, which no package registry serves. Only the result
 * that the stand-in player gives is here.
 */
package com.google.android.youtube.player;

/**
 * Why a player could not be initialised.
 */
public enum YouTubeInitializationResult {
    /** The YouTube service is not on this device. */
    SERVICE_MISSING
}
