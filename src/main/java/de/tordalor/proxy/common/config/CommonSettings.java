/*
 * Shared maintenance flag, set at startup and by packets, read when choosing the MOTD.
 */
package de.tordalor.proxy.common.config;

import lombok.Getter;
import lombok.Setter;

@Getter
public class CommonSettings {

    @Getter
    private static final CommonSettings instance = new CommonSettings();
    @Setter
    private boolean maintenance;

    public CommonSettings() {}
}
