/*
 * Edits LuckPerms group membership at the gateway's request. start looks up LuckPerms once and
 * reports its loaded group names. sync then adds or removes one inheritance node per call. close
 * drops the API reference, so later calls answer with an error.
 */
package dev.ua.leavepulse.verified.team;

import dev.ua.leavepulse.verified.gateway.GatewayClient;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.types.InheritanceNode;

/** Mirrors gateway teams into LuckPerms groups (team.sync) and reports the groups (team.groups). */
@RequiredArgsConstructor
public final class LuckPermsTeamSyncService implements AutoCloseable {
    private final LoggerCore logger;
    private final Supplier<GatewayClient> gatewayClient;
    /**
     * Null until start finds LuckPerms and again after close. sync reads it once per call.
     */
    private volatile LuckPerms luckPerms;

    public void start() {
        try {
            luckPerms = LuckPermsProvider.get();
        } catch (IllegalStateException notLoaded) {
            logger.warn("Team sync idle: LuckPerms is not loaded.");
            return;
        }
        List<String> groups = luckPerms.getGroupManager().getLoadedGroups().stream().map(Group::getName).sorted().toList();
        GatewayClient client = gatewayClient.get();
        if (client != null) {
            // Sends the group names in sorted order with a 5 second limit, without waiting for the
            // result.
            client.sendOneWayRequest("team.groups", Map.of("groups", groups), 5000L);
        }
        logger.info("Team sync: LuckPerms ready with " + groups.size() + " groups.");
    }

    public CompletableFuture<GatewayCommandResult> sync(Map<String, Object> payload) {
        LuckPerms api = luckPerms;
        if (api == null) {
            return failed("LuckPerms is not available");
        }
        UUID playerId;
        try {
            // A missing id becomes the string "null", which fails to parse and answers "invalid
            // player_id".
            playerId = UUID.fromString(String.valueOf(payload.get("player_id")).trim());
        } catch (IllegalArgumentException invalid) {
            return failed("invalid player_id");
        }
        String groupName = Objects.toString(payload.get("group"), "").trim();
        Group group = api.getGroupManager().getGroup(groupName);
        if (group == null) {
            return failed("group not found: " + groupName);
        }
        // Boolean true, or the text "true" in any case, means add. Anything else, including a
        // missing value, means remove.
        boolean member = Boolean.parseBoolean(String.valueOf(payload.get("member")));
        // Uses the group's own name from LuckPerms rather than the raw payload text.
        InheritanceNode node = InheritanceNode.builder(group.getName()).build();
        // The reply is ok once modifyUser completes, whatever wasSuccessful reported. Adding a
        // node the user already has still answers ok.
        return api.getUserManager().modifyUser(playerId, user -> (member ? user.data().add(node) : user.data().remove(node)).wasSuccessful())
                .thenApply(ignored -> GatewayCommandResult.ok(Map.of("player_id", playerId.toString(), "group", group.getName(), "member", member)))
                .exceptionally(error -> GatewayCommandResult.error("team sync failed: " + error.getMessage()));
    }

    @Override
    public void close() {
        luckPerms = null;
    }

    private static CompletableFuture<GatewayCommandResult> failed(String error) {
        return CompletableFuture.completedFuture(GatewayCommandResult.error(error));
    }
}
