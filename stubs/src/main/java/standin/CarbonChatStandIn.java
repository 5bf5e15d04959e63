// Stand-in for the CarbonChat plug-in.
package standin;

import net.draycia.carbon.api.CarbonChatProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class CarbonChatStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(CarbonChatProvider.carbonChat(), this);
    }
}
