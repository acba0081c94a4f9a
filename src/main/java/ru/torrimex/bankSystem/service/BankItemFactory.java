/*
 * Builds the plugin's bank cards, vault chests and machine items, and recognises them later by
 * persistent-data tags under keys namespaced to the plugin. The constructor reads the card
 * material and CustomModelData from config once and then checks the configured models for clashes,
 * so later config changes need a new factory. Creation methods write the tags and the lookup
 * methods read the same keys back, which is what ties an item to an account or machine type.
 */
package ru.torrimex.bankSystem.service;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.BankDefinition;
import ru.torrimex.bankSystem.model.MachineType;

public final class BankItemFactory {
    /**
     * Card model value used when the configured one is not an integer or is below -1.
     */
    private static final int DEFAULT_CARD_CUSTOM_MODEL_DATA = 10002;

    private final MessageService messages;
    private final BankRegistry banks;
    private final Material cardMaterial;
    /**
     * A negative value, in practice -1 since lower values are rejected when loading, means cards
     * get no CustomModelData.
     */
    private final int cardCustomModelData;
    /**
     * Shared by cards and vaults and returned by blockAccountIdKey, so anything tagged with it
     * resolves through the same account-id string.
     */
    private final NamespacedKey accountIdKey;
    private final NamespacedKey cardNumberKey;
    private final NamespacedKey cardMarkerKey;
    private final NamespacedKey vaultMarkerKey;
    private final NamespacedKey machineItemTypeKey;

    public BankItemFactory(JavaPlugin plugin, MessageService messages, BankRegistry banks) {
        this.messages = messages;
        this.banks = banks;
        this.cardMaterial = resolveCardMaterial(plugin);
        this.cardCustomModelData = resolveCardCustomModelData(plugin);
        this.accountIdKey = new NamespacedKey(plugin, "account_id");
        this.cardNumberKey = new NamespacedKey(plugin, "card_number");
        this.cardMarkerKey = new NamespacedKey(plugin, "bank_card");
        this.vaultMarkerKey = new NamespacedKey(plugin, "bank_vault");
        this.machineItemTypeKey = new NamespacedKey(plugin, "machine_item_type");
        // Must run last: it compares against cardMaterial and cardCustomModelData, which are set
        // above.
        warnModelCollision(plugin);
    }

    public ItemStack createCard(Account account) {
        ItemStack item = new ItemStack(cardMaterial);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text("items.card-name", placeholders(account)));
        meta.setLore(messages.list("items.card-lore", placeholders(account)));
        if (cardCustomModelData >= 0) {
            meta.setCustomModelData(cardCustomModelData);
        }
        // isCard only tests that this byte marker exists; the value 1 is never read back.
        meta.getPersistentDataContainer().set(cardMarkerKey, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(accountIdKey, PersistentDataType.STRING, account.id().toString());
        meta.getPersistentDataContainer().set(cardNumberKey, PersistentDataType.STRING, account.cardNumber());
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createVault(Account account) {
        // Vaults are always chests and carry no CustomModelData, only the marker and the account
        // id.
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text("items.vault-name", placeholders(account)));
        meta.setLore(messages.list("items.vault-lore", placeholders(account)));
        meta.getPersistentDataContainer().set(vaultMarkerKey, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(accountIdKey, PersistentDataType.STRING, account.id().toString());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null when the item is null, has no meta or lacks the tag; works for cards and vaults
     * alike since both carry the key.
     */
    public String accountId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(accountIdKey, PersistentDataType.STRING);
    }

    public boolean isCard(ItemStack item) {
        return item != null
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(cardMarkerKey, PersistentDataType.BYTE);
    }

    public boolean isVault(ItemStack item) {
        return item != null
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(vaultMarkerKey, PersistentDataType.BYTE);
    }

    public ItemStack createMachineItem(JavaPlugin plugin, MachineType type) {
        String root = type.configKey() + ".item.";
        Material material = Material.matchMaterial(plugin.getConfig().getString(root + "material", "minecraft:barrel"));
        // Machine items are always barrels, whatever the config says
        if (material != Material.BARREL) material = Material.BARREL;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text("items." + type.configKey() + "-name"));
        meta.setLore(messages.list("items." + type.configKey() + "-lore", Map.of()));
        // The exhaustive switch gives each machine type its own default model number for when the
        // config sets none.
        int defaultCustomModelData = switch (type) {
            case ATM -> 10001;
            case CASH_REGISTER -> 10003;
            case VENDING -> 10004;
        };
        int customModelData = plugin.getConfig().getInt(root + "custom-model-data", defaultCustomModelData);
        if (customModelData >= 0) meta.setCustomModelData(customModelData);
        // The enum constant name is stored so machineItemType can turn it back into a MachineType
        // through MachineType.parse.
        meta.getPersistentDataContainer().set(machineItemTypeKey, PersistentDataType.STRING, type.name());
        item.setItemMeta(meta);
        return item;
    }

    public MachineType machineItemType(ItemStack item) {
        // Items that are null or have no meta give null before the tag is read.
        if (item == null || !item.hasItemMeta()) return null;
        return MachineType.parse(item.getItemMeta().getPersistentDataContainer()
                .get(machineItemTypeKey, PersistentDataType.STRING));
    }

    public NamespacedKey blockAccountIdKey() {
        return accountIdKey;
    }

    private Material resolveCardMaterial(JavaPlugin plugin) {
        String path = "card.model.material";
        // Material.matchMaterial accepts namespaced names such as minecraft:paper; isItem rejects
        // materials that cannot exist as an item stack, and such values fall back to paper with a
        // warning.
        String rawMaterial = plugin.getConfig().getString(path, "minecraft:paper");
        Material material = rawMaterial == null ? null : Material.matchMaterial(rawMaterial);
        if (material == null || !material.isItem()) {
            plugin.getLogger().warning("Invalid card model material '" + rawMaterial + "'; using minecraft:paper.");
            return Material.PAPER;
        }
        return material;
    }

    private int resolveCardCustomModelData(JavaPlugin plugin) {
        String path = "card.model.custom-model-data";
        // A value that is not an integer logs a warning and falls back to 10002.
        if (!plugin.getConfig().isInt(path)) {
            plugin.getLogger().warning("Invalid card custom model data '"
                    + plugin.getConfig().get(path) + "'; using " + DEFAULT_CARD_CUSTOM_MODEL_DATA + ".");
            return DEFAULT_CARD_CUSTOM_MODEL_DATA;
        }
        int value = plugin.getConfig().getInt(path);
        // -1 is accepted and disables model data; -5, for example, is rejected and replaced by
        // 10002.
        if (value < -1) {
            plugin.getLogger().warning("Invalid card custom model data '" + value
                    + "'; using " + DEFAULT_CARD_CUSTOM_MODEL_DATA + ".");
            return DEFAULT_CARD_CUSTOM_MODEL_DATA;
        }
        return value;
    }

    private void warnModelCollision(JavaPlugin plugin) {
        // ATM settings get the same fallbacks as the card: paper for a bad material, 10001 when
        // the model data is not an integer.
        String rawAtmMaterial = plugin.getConfig().getString("atm.model.material", "minecraft:paper");
        Material atmMaterial = rawAtmMaterial == null ? null : Material.matchMaterial(rawAtmMaterial);
        if (atmMaterial == null || !atmMaterial.isItem()) atmMaterial = Material.PAPER;
        int atmCustomModelData = plugin.getConfig().isInt("atm.model.custom-model-data")
                ? plugin.getConfig().getInt("atm.model.custom-model-data") : 10001;
        // A card with negative model data cannot clash, since it has none.
        if (cardCustomModelData >= 0
                && cardMaterial == atmMaterial
                && cardCustomModelData == atmCustomModelData) {
            plugin.getLogger().warning("Card and ATM models use the same material and CustomModelData; "
                    + "their resource-pack models will conflict.");
        }
        // Each machine model is resolved with its own default number; the nested loop then
        // compares each of the three unordered pairs once.
        List<ModelKey> keys = List.of(
                new ModelKey("ATM", resolveMaterial(plugin, "atm.model.material", Material.PAPER),
                        plugin.getConfig().getInt("atm.model.custom-model-data", 10001)),
                new ModelKey("cash register", resolveMaterial(plugin, "cash-register.model.material", Material.PAPER),
                        plugin.getConfig().getInt("cash-register.model.custom-model-data", 10003)),
                new ModelKey("vending", resolveMaterial(plugin, "vending.model.material", Material.PAPER),
                        plugin.getConfig().getInt("vending.model.custom-model-data", 10004))
        );
        for (int i = 0; i < keys.size(); i++) {
            for (int j = i + 1; j < keys.size(); j++) {
                ModelKey left = keys.get(i);
                ModelKey right = keys.get(j);
                // Testing only left.data suffices because equal data means right matches it; ATM
                // and vending both on paper with 10001 produce one warning.
                if (left.data >= 0 && left.material == right.material && left.data == right.data) {
                    plugin.getLogger().warning(left.name + " and " + right.name
                            + " use the same material and CustomModelData; their models will conflict.");
                }
            }
        }
    }

    private Material resolveMaterial(JavaPlugin plugin, String path, Material fallback) {
        // fallback.getKey() supplies a namespaced name such as minecraft:paper as the config
        // default; an unknown or non-item material returns the fallback without a warning.
        Material value = Material.matchMaterial(plugin.getConfig().getString(path, fallback.getKey().toString()));
        return value == null || !value.isItem() ? fallback : value;
    }

    private record ModelKey(String name, Material material, int data) {
    }

    private Map<String, String> placeholders(Account account) {
        // If the account's bank is not registered, a fallback definition using the bank id as
        // display name lets card and vault text still render.
        BankDefinition bank = banks.find(account.bankId())
                .orElse(new BankDefinition(account.bankId(), account.bankId(), ""));
        // Map.of rejects null values, so the owner name and card number must be non-null; only the
        // bank name is passed through messages.color.
        return Map.of("bank", messages.color(bank.displayName()),
                "owner", account.ownerName(),
                "card", account.cardNumber());
    }
}
