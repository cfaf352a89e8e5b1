/*
 * Binds the coordinator and sender mapper under keys parameterized with the sender type, so Guice
 * can inject them.
 */
package org.incendo.cloud.velocity;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.util.Types;
import com.velocitypowered.api.command.CommandSource;

import org.incendo.cloud.SenderMapper;
import org.incendo.cloud.execution.ExecutionCoordinator;

/**
 * Stand-in for cloud-velocity: binds the coordinator and sender mapper for the sender type, so that
 * Guice can build {@link VelocityCommandManager} for it.
 */
public final class CloudInjectionModule<C> extends AbstractModule {

    private final Class<C> senderType;
    private final ExecutionCoordinator<C> coordinator;
    private final SenderMapper<CommandSource, C> senderMapper;

    public CloudInjectionModule(Class<C> senderType, ExecutionCoordinator<C> coordinator, SenderMapper<CommandSource, C> senderMapper) {
        this.senderType = senderType;
        this.coordinator = coordinator;
        this.senderMapper = senderMapper;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void configure() {
        bind((Key<ExecutionCoordinator<C>>) Key.get(Types.newParameterizedType(ExecutionCoordinator.class, senderType)))
                .toInstance(coordinator);
        bind((Key<SenderMapper<CommandSource, C>>) Key.get(Types.newParameterizedType(SenderMapper.class, CommandSource.class, senderType)))
                .toInstance(senderMapper);
    }
}
