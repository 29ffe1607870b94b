// Stand-in for the nimx engine's activity, which the game's Nim side runs in.
package io.github.yglukhov.nimx;

import org.libsdl.app.SDLActivity;

public class NimxActivity extends SDLActivity {
}
