// Stand-in for magicutils.
package dev.ua.theroer.magicutils.commands;

import java.util.List;

public record CommandManager(List<MagicCommand> getCommands) { }
