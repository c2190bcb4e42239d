// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which is not served.
// The app names only the type; the stand-in's initialization always succeeds.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
