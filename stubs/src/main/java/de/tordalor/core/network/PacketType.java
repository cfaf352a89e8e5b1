package de.tordalor.core.network;

/**
 * Stand-in for the cloud's core library: the kinds of packet between the wrapper and a proxy.
 */
public enum PacketType {
    SERVER_ONLINE,
    SERVER_STOP,
    PROXY_ADD_SERVER,
    PROXY_REMOVE_SERVER,
    PLAYER_JOIN,
    PLAYER_SERVER_CHANGE,
    PLAYER_QUIT,
    PLAYER_SYNC_REQUEST,
    PLAYER_KICK,
    PLAYER_SEND_MESSAGE,
    PLAYER_CHANGE_SERVER,
    SYNC_MESSAGES,
    MAINTENANCE_CHANGE,
    /** A request of the cloud API, answered by API_RESPONSE. */
    API_REQUEST,
    API_RESPONSE,
    /** The players, servers and wrappers as the wrapper knows them, for the API's cached getters. */
    CLOUD_STATE
}
