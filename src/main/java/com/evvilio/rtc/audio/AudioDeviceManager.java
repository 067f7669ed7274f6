/*
 * Tracks which audio outputs exist and switches the route between them. The constructor reads the
 * telephony feature and the current wired-headset state, then registers one receiver for headset
 * plug and Bluetooth connection broadcasts. The receiver only updates two flags, and
 * getAvailableDevices rebuilds the set from them on each call. Call stop to unregister the
 * receiver.
 */
package com.evvilio.rtc.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches wired headsets and Bluetooth headsets, knows which audio devices are available and
 * routes the audio to the one selected.
 */
public class AudioDeviceManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
    }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final boolean hasEarpiece;
    private boolean wiredHeadset;
    private boolean bluetoothHeadset;
    /**
     * Passed to the listener as it stands; it starts as SPEAKER_PHONE before selectDevice has
     * routed anything.
     */
    private AudioDevice selectedDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDeviceListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing the set before and after the update keeps the listener to real changes.
            // With an earpiece, a plug turns {SPEAKER_PHONE, EARPIECE} into a set with
            // WIRED_HEADSET added and the listener fires; a repeated state compares equal and it
            // does not.
            Set<AudioDevice> before = getAvailableDevices();
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A missing state extra reads as 0, which counts as unplugged.
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
            } else {
                // Only the two filtered actions arrive, so this branch handles the Bluetooth one;
                // connecting or disconnecting counts as not connected.
                bluetoothHeadset = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
            }
            Set<AudioDevice> after = getAvailableDevices();
            if (!after.equals(before) && listener != null) {
                listener.onAudioDeviceChanged(selectedDevice, after);
            }
        }
    };

    private AudioDeviceManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        hasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Bluetooth has no initial query here, so it stays false until a connection broadcast
        // arrives.
        wiredHeadset = audioManager.isWiredHeadsetOn();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    public void setListener(AudioDeviceListener listener) {
        this.listener = listener;
    }

    public Set<AudioDevice> getAvailableDevices() {
        Set<AudioDevice> devices = new HashSet<AudioDevice>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (hasEarpiece) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (wiredHeadset) {
            devices.add(AudioDevice.WIRED_HEADSET);
        }
        if (bluetoothHeadset) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        return devices;
    }

    public void selectDevice(AudioDevice device) {
        selectedDevice = device;
        // Bluetooth runs over SCO with the speaker off, and returns before the SCO teardown below.
        if (device == AudioDevice.BLUETOOTH) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            return;
        }
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // EARPIECE and WIRED_HEADSET both only turn the speaker off.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }

    public void stop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered, so a second stop fails.
        context.unregisterReceiver(receiver);
    }
}
