// Paper API stand-in.
package org.bukkit.command;

import java.util.List;
import lombok.Getter;

@Getter
public abstract class Command {
    private final String name;
    private final List<String> aliases;

    /**
     * The description and usage are dropped here, while Bukkit keeps them.
     */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
