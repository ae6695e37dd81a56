// Stand-in for LightCompressor's com.abedelazizshe.lightcompressorlibrary.VideoQuality.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
