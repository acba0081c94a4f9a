/*
 * Turns player actions on cash registers and vending machines into machine creation, opening,
 * removal and robbery. Right-clicks on a block or entity resolve the merchant through
 * MerchantService, pass a rate check for cash registers, and go to open(). Hits and block breaks
 * go either to robCashRegister() when a crowbar is held on a cash register or to removeMachine().
 * A storage block linked to a merchant can be opened or broken only by players allowed to manage
 * that merchant. Rate-check state per player is dropped when the player quits.
 */
package ru.torrimex.bankSystem.listener;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.MerchantDefinition;
import ru.torrimex.bankSystem.model.VaultLocation;
import ru.torrimex.bankSystem.repository.RobberyRepository;
import ru.torrimex.bankSystem.service.AntiSpamService;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.CrowbarService;
import ru.torrimex.bankSystem.service.MerchantGuiService;
import ru.torrimex.bankSystem.service.MerchantService;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.service.WantedService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class MerchantListener implements Listener {
    private final JavaPlugin plugin;
    private final MerchantService merchants;
    private final MerchantGuiService gui;
    private final BankItemFactory items;
    private final CrowbarService crowbar;
    private final RobberyRepository robberies;
    private final WantedService wanted;
    private final MessageService messages;
    private final SoundService sounds;
    private final AuditService audit;
    private final AntiSpamService antiSpam;

    public MerchantListener(
            JavaPlugin plugin,
            MerchantService merchants,
            MerchantGuiService gui,
            BankItemFactory items,
            CrowbarService crowbar,
            RobberyRepository robberies,
            WantedService wanted,
            MessageService messages,
            SoundService sounds,
            AuditService audit,
            AntiSpamService antiSpam
    ) {
        this.plugin = plugin;
        this.merchants = merchants;
        this.gui = gui;
        this.items = items;
        this.crowbar = crowbar;
        this.robberies = robberies;
        this.wanted = wanted;
        this.messages = messages;
        this.sounds = sounds;
        this.audit = audit;
        this.antiSpam = antiSpam;
    }

    /**
     * Only items that BankItemFactory recognises as cash-register or vending items are handled.
     * Vending machines also need admin rights, and both kinds must be placed as a barrel.
     * Otherwise the placement is cancelled, so no merchant is created.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        MachineType type = items.machineItemType(event.getItemInHand());
        if (type != MachineType.CASH_REGISTER && type != MachineType.VENDING) {
            return;
        }
        if (type == MachineType.VENDING && !merchants.admin(event.getPlayer(), type)) {
            event.setCancelled(true);
            messages.send(event.getPlayer(), "errors.no-permission");
            return;
        }
        if (event.getBlockPlaced().getType() != Material.BARREL) {
            event.setCancelled(true);
            messages.send(event.getPlayer(), "errors.machine-must-be-barrel");
            return;
        }
        merchants.create(event.getPlayer(), event.getBlockPlaced(), type);
        messages.send(
                event.getPlayer(),
                type == MachineType.CASH_REGISTER ? "success.cash-register-created" : "success.vending-created"
        );
    }

    /**
     * The event is cancelled for any merchant block, even when the rate check then rejects the
     * click, so the block's own behaviour never runs. Only main-hand right-clicks on a block are
     * considered, so the off-hand copy of the same click is ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        MerchantDefinition merchant = merchants.definition(event.getClickedBlock()).orElse(null);
        if (merchant != null) {
            event.setCancelled(true);
            Player player = event.getPlayer();
            if (!acceptInteraction(player, merchant)) {
                return;
            }
            open(player, merchant);
            // runTask defers the hidden-base refresh to a later server tick, after this event has
            // finished.
            plugin.getServer().getScheduler().runTask(plugin, () -> merchants.refreshHiddenBase(player, merchant));
            return;
        }
        // For a storage block linked to a merchant, the event is left uncancelled for managers, so
        // they open it normally. Everyone else is blocked.
        merchants.repository().findByStorage(VaultLocation.from(event.getClickedBlock().getLocation()))
                .ifPresent(linked -> {
                    if (!merchants.canManage(event.getPlayer(), linked)) {
                        event.setCancelled(true);
                        messages.send(event.getPlayer(), "errors.no-permission");
                    }
                });
    }

    /**
     * Every kind of damage to a merchant entity is cancelled, whatever its source. Only a player
     * attacker can go on to trigger a robbery, or a removal by sneaking while able to manage the
     * merchant.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        MerchantDefinition merchant = merchants.definition(event.getEntity()).orElse(null);
        if (merchant == null) {
            return;
        }
        event.setCancelled(true);
        if (!(event instanceof EntityDamageByEntityEvent damage) || !(damage.getDamager() instanceof Player player)) {
            return;
        }
        if (merchant.type() == MachineType.CASH_REGISTER && crowbar.isCrowbar(player.getInventory().getItemInMainHand())) {
            robCashRegister(player, merchant);
        } else if (player.isSneaking() && merchants.canManage(player, merchant)) {
            removeMachine(player, merchant);
        }
    }

    /**
     * Every entity in a newly loaded chunk is passed to removeOrphan. MerchantService decides
     * which entities are orphans.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            merchants.removeOrphan(entity);
        }
    }

    /**
     * Only entities that MerchantService reports as interaction entities and that resolve to a
     * merchant are handled. There is no deferred hidden-base refresh here, unlike a block click.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || !merchants.isInteraction(event.getRightClicked())) {
            return;
        }
        MerchantDefinition merchant = merchants.definition(event.getRightClicked()).orElse(null);
        if (merchant == null) {
            return;
        }
        event.setCancelled(true);
        if (!acceptInteraction(event.getPlayer(), merchant)) {
            return;
        }
        open(event.getPlayer(), merchant);
    }

    /**
     * Drops the player's stored rate-check state so it does not build up across sessions.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        antiSpam.forget(event.getPlayer().getUniqueId());
    }

    /**
     * Breaking a merchant block is always cancelled. A crowbar on a cash register robs it, and
     * anything else becomes a removal request. MerchantService.remove decides whether the player
     * may remove it. A non-merchant block goes through the same linked-storage check used for
     * right-clicks.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        MerchantDefinition merchant = merchants.definition(event.getBlock()).orElse(null);
        if (merchant == null) {
            merchants.repository().findByStorage(VaultLocation.from(event.getBlock().getLocation()))
                    .ifPresent(linked -> {
                        if (!merchants.canManage(event.getPlayer(), linked)) {
                            event.setCancelled(true);
                            messages.send(event.getPlayer(), "errors.no-permission");
                        }
                    });
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (merchant.type() == MachineType.CASH_REGISTER) {
            if (crowbar.isCrowbar(player.getInventory().getItemInMainHand())) {
                robCashRegister(player, merchant);
                return;
            }
        }
        removeMachine(player, merchant);
    }

    /**
     * A machine item is returned only on REMOVED. Any other result maps to a message key made from
     * its lower-cased name with underscores turned into hyphens. For example, a result named A_B
     * gives "errors.machine-remove-a-b".
     */
    private void removeMachine(Player player, MerchantDefinition merchant) {
        MerchantService.RemovalResult result = merchants.remove(player, merchant);
        if (result == MerchantService.RemovalResult.REMOVED) {
            InventoryUtil.giveOrDrop(player, List.of(items.createMachineItem(plugin, merchant.type())));
            messages.send(player, "success.machine-removed");
        } else {
            messages.send(player, "errors.machine-remove-" + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
    }

    /**
     * A crowbar in the main hand on a cash register takes priority over opening any menu. Sneaking
     * opens the management menu only for players who can manage the merchant. Everyone else gets
     * the customer menu.
     */
    private void open(Player player, MerchantDefinition merchant) {
        if (merchant.type() == MachineType.CASH_REGISTER
                && crowbar.isCrowbar(player.getInventory().getItemInMainHand())) {
            robCashRegister(player, merchant);
            return;
        }
        if (player.isSneaking() && merchants.canManage(player, merchant)) {
            gui.openManagement(player, merchant);
        } else {
            gui.openCustomer(player, merchant);
        }
    }

    /**
     * Only cash registers pass through AntiSpamService. Other machine types are always accepted.
     */
    private boolean acceptInteraction(Player player, MerchantDefinition merchant) {
        if (merchant.type() != MachineType.CASH_REGISTER) {
            return true;
        }
        return antiSpam.accept(player.getUniqueId());
    }

    /**
     * Remaining cooldown is rounded up to whole seconds. For example, 1500 ms left gives (1500 +
     * 999) / 1000 = 2, and 1 ms left gives 1.
     */
    private void robCashRegister(Player player, MerchantDefinition merchant) {
        long now = System.currentTimeMillis();
        if (merchant.robberyCooldownUntil() > now) {
            messages.send(
                    player,
                    "errors.robbery-cooldown",
                    Map.of("seconds", Long.toString((merchant.robberyCooldownUntil() - now + 999L) / 1000L))
            );
            return;
        }
        // The cooldown is stored before robCash runs, so an attempt on an empty register also
        // starts a new cooldown. The default is 600 seconds, which is 600000 ms.
        long cooldown = plugin.getConfig().getLong("robbery.cash-register.cooldown-seconds", 600L) * 1000L;
        merchants.robberyCooldown(merchant, now + cooldown);
        List<ItemStack> loot = merchants.robCash(merchant, player);
        audit.log("cash-register-robbery player=" + player.getName()
                + " merchant=" + merchant.id()
                + " success=" + !loot.isEmpty()
                + " items=" + loot);
        if (loot.isEmpty()) {
            messages.send(player, "errors.cash-register-empty");
            return;
        }
        // The value is clamped to at least 1, so a configured value of zero or below still counts
        // as one success per star.
        int threshold = Math.max(
                1,
                plugin.getConfig().getInt("robbery.cash-register.successes-per-star", 2)
        );
        int progress = robberies.recordCashRegisterSuccess(player.getUniqueId(), threshold);
        // A wanted star is added only when the repository returns a progress of 0. With the
        // default threshold of 2, that is when the recorded successes reach a multiple of the
        // threshold.
        if (progress == 0) {
            wanted.addStar(player, "cash_register", merchant.id().toString());
        }
        messages.send(player, "success.cash-register-robbery");
        sounds.play(player, "robbery-success");
    }
}
