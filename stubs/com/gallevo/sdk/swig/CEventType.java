package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's event type enum (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib). The SDK only switches on the constants and never stores their
 * numbers (Event keeps its own EventType), so the constants carry no SWIG value.
 */
public enum CEventType {
    Unknown,
    HardBrake,
    AggressiveAcceleration,
    OverSpeeding,
    PhoneUse,
    Collision,
    NearCollision,
    PhoneTap,
    HardTurn,
    DeviceInMount
}
