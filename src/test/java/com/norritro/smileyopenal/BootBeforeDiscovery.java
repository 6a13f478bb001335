package com.norritro.smileyopenal;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import standin.StandInGame;

/**
 * Boots the stand-in start before JUnit looks into any test class, because looking in loads the
 * companion mod's classes that the tests name, and those must load after the mixins are in place.
 */
public class BootBeforeDiscovery implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            StandInGame.boot();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in start did not boot", e);
        }
    }
}
