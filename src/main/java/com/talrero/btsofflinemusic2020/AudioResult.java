package com.talrero.btsofflinemusic2020;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a playlist request: the locations found for an item. The first one is played.
 */
public class AudioResult
{
    public final List<String> locations = new ArrayList<>();
}
