/*
 * Mutable label and value pair that RadarView reads on every draw; a null label draws no text.
 */
package com.valtetor.graph;

/**
 * One axis of a RadarView: its label and its value.
 */
public class RadarHolder {
    public String label;
    public int value;

    public RadarHolder(String label, int value) {
        this.label = label;
        this.value = value;
    }
}
