/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves: a
 * silent sound with only the members PlayCanvas uses.
 */
package com.nokia.mid.sound;

public class Sound {
 public static final int SOUND_STOPPED = 1;

 /**
  * Does nothing here; Nokia's Sound.stop stops playback.
  */
 public void stop() {
 }

 public void release() {
 }
}
