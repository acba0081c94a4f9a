/*
 * Turns the ATM machine item into an ATM when it is placed, opens the ATM menu on a right-click
 * of its interaction entity or base block, and keeps ATM blocks and entities from being broken or
 * damaged. Entities of a loaded chunk that belong to no ATM are removed by AtmService.
 */
package ru.torrimex.bankSystem.listener;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.service.AtmGuiService;
import ru.torrimex.bankSystem.service.AtmService;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.CrowbarService;
import ru.torrimex.bankSystem.service.MessageService;

/**
 * All ATM lookups and entity checks go through AtmService; this class decides when to cancel
 * events and who counts as an ATM admin.
 */
public final class AtmListener implements Listener {
    private final AtmService atms;
    private final AtmGuiService gui;
    private final BankRegistry banks;
    private final CrowbarService crowbar;
    private final BankItemFactory items;
    private final MessageService messages;
    private final AuditService audit;

    public AtmListener(
            AtmService atms,
            AtmGuiService gui,
            BankRegistry banks,
            CrowbarService crowbar,
            BankItemFactory items,
            MessageService messages,
            AuditService audit
    ) {
        this.atms = atms;
        this.gui = gui;
        this.banks = banks;
        this.crowbar = crowbar;
        this.items = items;
        this.messages = messages;
        this.audit = audit;
    }

    /**
     * The same players as /bankatm create may place the item: bankers and ATM admins.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Items that are not the ATM machine item are ignored, so ordinary placements go on as
        // usual.
        if (items.machineItemType(event.getItemInHand()) != MachineType.ATM) {
            return;
        }
        Player player = event.getPlayer();
        // Permission is checked before the block type, so an unpermitted player gets the
        // permission message whatever the item places.
        if (!admin(player)) {
            event.setCancelled(true);
            messages.send(player, "errors.no-permission");
            return;
        }
        // The machine item must place a barrel; any other block type cancels the placement.
        if (event.getBlockPlaced().getType() != Material.BARREL) {
            event.setCancelled(true);
            messages.send(player, "errors.machine-must-be-barrel");
            return;
        }
        // An empty result from createPlaced cancels the placement, so no block stays and the item
        // is not used up.
        AtmDefinition atm = atms.createPlaced(player, event.getBlockPlaced()).orElse(null);
        if (atm == null) {
            event.setCancelled(true);
            messages.send(player, "errors.machine-place-blocked");
            return;
        }
        messages.send(player, "success.atm-created");
        // The audit line records the actor, the new ATM id and its location key.
        audit.log("atm-created actor=" + player.getName() + " atm=" + atm.id()
                + " location=" + atm.location().asKey());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block count; otherwise the off-hand event of the same
        // click would open the menu a second time.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        // Cancelling the event keeps the block's own interaction, such as the barrel inventory,
        // from opening alongside the ATM menu.
        atms.definition(event.getClickedBlock()).ifPresent(atm -> {
            event.setCancelled(true);
            open(event.getPlayer(), atm);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        // isAtmInteraction filters the entity first, and an entity that then resolves to no
        // definition is left alone.
        if (event.getHand() != EquipmentSlot.HAND || !atms.isAtmInteraction(event.getRightClicked())) {
            return;
        }
        atms.definition(event.getRightClicked()).ifPresent(atm -> {
            event.setCancelled(true);
            open(event.getPlayer(), atm);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // ATM component entities are protected from every damage cause.
        if (atms.isAtmComponent(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // A block that resolves to an ATM cannot be broken by anyone through this event, admins
        // included.
        if (atms.definition(event.getBlock()).isPresent()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Every entity of the newly loaded chunk goes to removeOrphan, which decides per entity;
        // the loop itself does no filtering.
        for (Entity entity : event.getChunk().getEntities()) {
            atms.removeOrphan(entity);
        }
    }

    private void open(Player player, AtmDefinition atm) {
        // The last argument is whether the main-hand item is a crowbar by CrowbarService.
        gui.openMain(player, atm, admin(player), crowbar.isCrowbar(player.getInventory().getItemInMainHand()));
    }

    /**
     * Same rule as AtmGuiListener: a banker of any bank, or the ATM admin permission.
     */
    private boolean admin(Player player) {
        return banks.isBanker(player) || player.hasPermission("banksystem.admin.atm");
    }
}
