/*
 * A single shared ad settings object; PosSplash starts empty and is set by the game or by AdConfig
 * through Worker.loadConfig.
 */
package com.evrimex.libvivox.internal;

/**
 * 广告配置，由游戏直接设置，或在 com.evrimex.core.AdConfig.createConfig 中设置
 */
public final class RealConfig {
    private static RealConfig instance;
    // 闪屏广告位，为空则没有闪屏
    public String PosSplash = "";

    public static RealConfig getInstance() {
        if (instance == null) instance = new RealConfig();
        return instance;
    }

    private RealConfig() {
    }
}
