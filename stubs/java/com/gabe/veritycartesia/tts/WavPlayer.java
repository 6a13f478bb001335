/*
 * Stand-in for the cloud-voice add-on's player. The mod's mixin cancels both methods at their
 * start, so these bodies only say that the original player ran.
 */
package com.gabe.veritycartesia.tts;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.custom.VerityEntity;

public class WavPlayer {

    public static void playAudioStream(AudioInputStream stream, Player entity, VerityEntity bloon,
            Integer segmentIndex, long speechId) {
        throw new IllegalStateException("the original player ran");
    }

    public static void playPcmStream(InputStream pcmStream, AudioFormat audioFormat, Player entity,
            VerityEntity bloon, Integer segmentIndex, long speechId) {
        throw new IllegalStateException("the original player ran");
    }
}
