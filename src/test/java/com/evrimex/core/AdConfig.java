package com.evrimex.core;

import com.evrimex.libvivox.internal.RealConfig;

// A game's own ad settings, which Worker.loadConfig finds by this name.
public class AdConfig {
    public void createConfig() {
        RealConfig.getInstance().PosSplash = "splash-pos";
    }
}
