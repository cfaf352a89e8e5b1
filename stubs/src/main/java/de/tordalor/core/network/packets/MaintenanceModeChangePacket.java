package de.tordalor.core.network.packets;

import java.io.Serializable;

/**
 * Stand-in for the cloud's core library: MAINTENANCE_CHANGE, maintenance switched on or off.
 */
public record MaintenanceModeChangePacket(boolean value) implements Serializable {
}
