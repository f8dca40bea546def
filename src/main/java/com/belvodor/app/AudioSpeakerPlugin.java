/*
 * Switches Android speakerphone routing through the system AudioManager when the page calls, then
 * resolves with the state the manager reports after the switch instead of echoing the requested
 * value, so the page sees the resulting state.
 */
package com.belvodor.app;

import android.content.Context;
import android.media.AudioManager;

import unnamed.CapacitorPlugin;
import unnamed.JSObject;
import unnamed.Plugin;
import unnamed.PluginCall;
import unnamed.PluginMethod;

/**
 * AudioSpeaker — routes the app's audio to the loudspeaker or back.
 */
@CapacitorPlugin(name = "AudioSpeaker")
public class AudioSpeakerPlugin extends Plugin {

    /**
     * Turn the speakerphone on ("enabled" true, the default) or off, and resolve with its state.
     */
    @PluginMethod
    public void setSpeakerOn(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", true);
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(enabled);
        JSObject result = new JSObject();
        result.k("speakerOn", audioManager.isSpeakerphoneOn());
        call.resolve(result);
    }
}
