/*
 * Wraps the AudioFocusRequest.Builder constructor, returning a new builder for the given
 * focus-gain value.
 */
package com.miberen.mapapp;

import android.media.AudioFocusRequest;

public abstract class AudioFocusBuilders {
   public static AudioFocusRequest.Builder createBuilder(int focusGain) {
      return new AudioFocusRequest.Builder(focusGain);
   }
}
