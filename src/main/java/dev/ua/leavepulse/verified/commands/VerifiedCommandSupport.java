/*
 * Adds help and diagnostics subcommands to a root command. Both resolve their supplier each time
 * they run, so the command manager and the diagnostics service only need to exist by then.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.theroer.magicutils.commands.CommandManager;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

public final class VerifiedCommandSupport {
    private VerifiedCommandSupport() {
    }

    public static void attachRootUtilitySubCommands(MagicCommand root,
                                                    LoggerCore logger,
                                                    Supplier<CommandManager> commandManager,
                                                    Supplier<DiagnosticsService> diagnostics) {
        root.addSubCommand("help", (sender, args) -> {
            for (MagicCommand command : commandManager.get().getCommands()) {
                // For example, a command with subcommands on and off and no aliases prints
                // "/maintenance <on|off>", in the map's key order.
                String subCommands = command.subCommands().isEmpty() ? "" : " <" + String.join("|", command.subCommands().keySet()) + ">";
                String aliases = command.aliases().isEmpty() ? "" : " (" + String.join(", ", command.aliases()) + ")";
                sender.send(Component.text("/" + command.name() + subCommands + aliases));
            }
        });
        // Each report line goes to the sender as its own plain-text component.
        root.addSubCommand("diagnostics", (sender, args) -> diagnostics.get().report().forEach(line -> sender.send(Component.text(line))));
    }
}
