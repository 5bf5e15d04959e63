// Stand-in for the ChatControl plug-in.
package standin;

import org.bukkit.plugin.java.JavaPlugin;
import org.mineacademy.chatcontrol.model.Channel;

public final class ChatControlStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(Channel.GLOBAL, this);
    }
}
