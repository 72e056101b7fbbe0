// Stand-in of the Hytale server (stubs/, not the game): a command that only a player can run; it runs on
// that player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends CommandBase {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    @Override
    protected final void executeSync(CommandContext context) {
        PlayerRef player = context.getSender();
        if (player == null) {
            context.sendMessage(Message.raw("This command can only be run by a player."));
            return;
        }
        World world = player.getWorld();
        world.execute(() -> execute(context, world.getEntityStore().getStore(), player.getReference(), player, world));
    }
}
