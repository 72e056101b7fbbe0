// Stand-in of the Hytale server (stubs/, not the game): a command with aliases and sub-commands.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandBase {
    private final List<String> names = new ArrayList<>();
    private final List<CommandBase> subCommands = new ArrayList<>();

    protected CommandBase(String name, String description) {
        names.add(name);
    }

    /** Anyone may run the command; the stand-in checks no command permission of its own. */
    protected void requireNoPermission() {
    }

    protected void addAliases(String... aliases) {
        names.addAll(List.of(aliases));
    }

    protected void addSubCommand(CommandBase command) {
        subCommands.add(command);
    }

    protected abstract void executeSync(CommandContext context);

    /** Whether the typed word is this command's name or one of its aliases. */
    public boolean isCalled(String typed) {
        return names.contains(typed);
    }

    /** Runs the sub-command that the first argument names, or this command when there is none. */
    public void run(CommandContext context, List<String> args) {
        if (args.isEmpty()) {
            executeSync(context);
            return;
        }
        for (CommandBase sub : subCommands) {
            if (sub.isCalled(args.get(0))) {
                sub.run(context, args.subList(1, args.size()));
                return;
            }
        }
        context.sendMessage(Message.raw("Unknown argument '" + args.get(0) + "' for /" + names.get(0)));
    }
}
