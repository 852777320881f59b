package com.evrimex.libvivox.inter;

/**
 * 游戏实现的回调，交给 Kite.fly
 */
public interface IFlyer {
    void passPrivacy(); // 同意了隐私协议

    void allGetPMS(); // 必要权限已获取

    void checkSpl(); // 有闪屏广告位

    void turn2App(); // 进入游戏
}
