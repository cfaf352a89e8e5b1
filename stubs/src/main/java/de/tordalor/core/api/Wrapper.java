package de.tordalor.core.api;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the cloud's core library: a node of the cloud with its last reported figures.
 */
@Data
public class Wrapper implements Serializable {
    private final String name;
    private boolean online;
    private final String cpuUsagePercent;
    private final String usedMemoryString;
    private final String freeMemoryString;
    private final String totalMemoryString;
}
