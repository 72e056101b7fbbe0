// Stand-in of the Hytale server (stubs/, not the game): who typed a command, and where its answers go.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.PrintStream;

public class CommandContext {
    private final PlayerRef sender;
    private final PrintStream console;

    /** sender: the player who typed the command, or null for the console. */
    public CommandContext(PlayerRef sender, PrintStream console) {
        this.sender = sender;
        this.console = console;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public void sendMessage(Message message) {
        if (sender != null) {
            sender.sendMessage(message);
        } else {
            console.println(message);
        }
    }
}
