/*
 * Stand-in for the Nuance SpeechKit (NMDP) library, which no registry serves. A prompt is a sound
 * played around the recording; nothing is played here.
 */
package com.nuance.nmdp.speechkit;

/**
 * A sound made by SpeechKit.defineAudioPrompt.
 */
public class Prompt {

	Prompt() {
	}
}
