// Stand-in for Paper's API (see README.md): a command declared in plugin.yml.
package org.bukkit.command;

public class Command {

    private final String usage;
    private CommandExecutor executor;

    public Command(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Runs the executor, and answers with the usage line from plugin.yml when it returns false. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(String.valueOf(usage).replace("<command>", label));
        }
    }
}
