package com.evrimex.libvivox.ball;

/**
 * 悬浮球状态
 */
public enum EBallState {
    FULL, // 完整显示
    SIDE, // 正在贴边
    HALF  // 藏在边后
}
