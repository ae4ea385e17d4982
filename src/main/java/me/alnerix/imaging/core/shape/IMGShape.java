/*
 * The three shape kinds that IMGShapeTrackTest draws and scales.
 */
package me.alnerix.imaging.core.shape;

/**
 * The shapes an {@link IMGShapeTrack} can draw.
 */
public enum IMGShape {
    ARROW, OVAL, RECT
}
