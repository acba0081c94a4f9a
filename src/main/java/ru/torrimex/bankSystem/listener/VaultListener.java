/*
 * Ties bank accounts to the physical blocks placed from vault items, and keeps an account blocked
 * while its block is gone. Both handlers run at MONITOR with ignoreCancelled, so they only react
 * to placements and breaks that other listeners let through, and never change the event. Placing a
 * vault item reads the account id from the item and relinks the account to the new block. Breaking
 * a linked block marks the account blocked. Each change is saved through AccountRepository and
 * written to the audit log.
 */
package ru.torrimex.bankSystem.listener;

import java.util.Map;
import java.util.UUID;

import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.VaultLocation;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.MessageService;

public final class VaultListener implements Listener {
    private final AccountRepository accounts;
    private final BankItemFactory itemFactory;
    private final MessageService messages;
    private final AuditService audit;

    public VaultListener(
            AccountRepository accounts,
            BankItemFactory itemFactory,
            MessageService messages,
            AuditService audit
    ) {
        this.accounts = accounts;
        this.itemFactory = itemFactory;
        this.messages = messages;
        this.audit = audit;
    }

    /**
     * An item without an account id, or whose id matches no account, is placed as a plain block
     * with nothing linked. UUID.fromString throws IllegalArgumentException if the stored id is not
     * a valid UUID.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (!itemFactory.isVault(item)) {
            return;
        }
        String accountId = itemFactory.accountId(item);
        if (accountId == null) {
            return;
        }
        accounts.findById(UUID.fromString(accountId)).ifPresent(account -> link(event, account));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        VaultLocation location = VaultLocation.from(event.getBlock().getLocation());
        accounts.findByVault(location).ifPresent(account -> {
            // Breaking the vault does not delete the account; it stays blocked
            // until a vault item for it is placed again.
            account.blocked(true);
            accounts.save();
            audit.log("vault-broken player=" + event.getPlayer().getName() + " account=" + account.id());
        });
    }

    /**
     * Setting the new location and clearing the blocked flag undoes what onBreak did. The account
     * id is also written into the block's persistent data when the block is a tile state, and
     * update(true) forces that state onto the block. The repository is saved before the player is
     * told and the event is audited.
     */
    private void link(BlockPlaceEvent event, Account account) {
        account.vaultLocation(VaultLocation.from(event.getBlockPlaced().getLocation()));
        account.blocked(false);
        if (event.getBlockPlaced().getState() instanceof TileState state) {
            state.getPersistentDataContainer().set(
                    itemFactory.blockAccountIdKey(),
                    PersistentDataType.STRING,
                    account.id().toString()
            );
            state.update(true);
        }
        accounts.save();
        Player player = event.getPlayer();
        messages.send(player, "success.vault-linked", Map.of("card", account.cardNumber()));
        audit.log("vault-linked player=" + player.getName()
                + " account=" + account.id()
                + " location=" + account.vaultLocation().asKey());
    }
}
