package de.tordalor.core.network.packets;

import de.tordalor.core.api.Player;
import de.tordalor.core.api.Server;
import de.tordalor.core.api.Wrapper;

import java.io.Serializable;

import lombok.Value;

/**
 * Stand-in for the cloud's core library: CLOUD_STATE, the cloud as the wrapper knows it.
 */
@Value
public class CloudStatePacket implements Serializable {
    Player[] players;
    Server[] servers;
    Wrapper[] wrappers;
}
