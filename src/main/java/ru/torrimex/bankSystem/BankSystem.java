/*
 * Bukkit plugin entry point that, when enabled, first brings the stored config up to version 10
 * through a chain of migration steps. It then builds the repositories and services in dependency
 * order and wires them into chat commands, event listeners and a public API service. It also
 * schedules a delayed restore of placed machines. Only the objects that onDisable must save or
 * shut down are kept in fields; the rest stay reachable through the commands and listeners that
 * hold them. onDisable saves every repository, stops the robbery and minigame services,
 * unregisters the API and resets visuals and permissions.
 */
package ru.torrimex.bankSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.api.BankSystemApi;
import ru.torrimex.bankSystem.command.AdminMachineRemoveCommand;
import ru.torrimex.bankSystem.command.AntiSpamCommand;
import ru.torrimex.bankSystem.command.BankAtmCommand;
import ru.torrimex.bankSystem.command.BankAtmModelCommand;
import ru.torrimex.bankSystem.command.BankCardCodeCommand;
import ru.torrimex.bankSystem.command.BankCreateCommand;
import ru.torrimex.bankSystem.command.BankDeleteCommand;
import ru.torrimex.bankSystem.command.BankPercentCommand;
import ru.torrimex.bankSystem.command.MerchantCommand;
import ru.torrimex.bankSystem.command.PinCancelCommand;
import ru.torrimex.bankSystem.command.ReissueCommand;
import ru.torrimex.bankSystem.gui.BankGuiService;
import ru.torrimex.bankSystem.listener.AtmGuiListener;
import ru.torrimex.bankSystem.listener.AtmListener;
import ru.torrimex.bankSystem.listener.GuiListener;
import ru.torrimex.bankSystem.listener.MachineBaseVisibilityListener;
import ru.torrimex.bankSystem.listener.MerchantListener;
import ru.torrimex.bankSystem.listener.VaultListener;
import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.repository.AtmRepository;
import ru.torrimex.bankSystem.repository.CommissionRepository;
import ru.torrimex.bankSystem.repository.MerchantRepository;
import ru.torrimex.bankSystem.repository.RobberyRepository;
import ru.torrimex.bankSystem.service.AntiSpamService;
import ru.torrimex.bankSystem.service.AtmGuiService;
import ru.torrimex.bankSystem.service.AtmRobberyService;
import ru.torrimex.bankSystem.service.AtmService;
import ru.torrimex.bankSystem.service.AtmTransactionService;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.BankSystemApiImpl;
import ru.torrimex.bankSystem.service.CardSelectionService;
import ru.torrimex.bankSystem.service.ChatInputService;
import ru.torrimex.bankSystem.service.CommissionService;
import ru.torrimex.bankSystem.service.CrowbarService;
import ru.torrimex.bankSystem.service.CurrencyMatcher;
import ru.torrimex.bankSystem.service.FinePaymentService;
import ru.torrimex.bankSystem.service.HackMinigameService;
import ru.torrimex.bankSystem.service.MachineVisualService;
import ru.torrimex.bankSystem.service.MerchantGuiService;
import ru.torrimex.bankSystem.service.MerchantService;
import ru.torrimex.bankSystem.service.MerchantTransactionService;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.PinSessionService;
import ru.torrimex.bankSystem.service.PursuitIntegrationService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.service.TransactionService;
import ru.torrimex.bankSystem.service.VaultService;
import ru.torrimex.bankSystem.service.WantedService;
import ru.torrimex.bankSystem.storage.StorageService;

/**
 * Plugin main class; Bukkit calls onEnable once at startup and onDisable at shutdown or reload.
 */
public class BankSystem extends JavaPlugin {

    /**
     * These fields stay null until onEnable reaches their assignment, which is why onDisable
     * null-checks each one before use.
     */
    private AccountRepository accountRepository;
    private AtmRepository atmRepository;
    private CommissionRepository commissionRepository;
    private MerchantRepository merchantRepository;
    private RobberyRepository robberyRepository;
    private BankRegistry bankRegistry;
    private AtmRobberyService atmRobberyService;
    private MachineVisualService machineVisualService;
    private HackMinigameService hackMinigameService;
    private BankSystemApi bankSystemApi;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when no file exists, so an existing
        // admin config is left as it is before migration.
        saveDefaultConfig();
        // A missing config-version reads as 0, so every step runs. No step updates the version
        // itself, so once one step runs, all later ones run too. For example, a version-3 file
        // runs steps four to ten in order.
        if (getConfig().getInt("config-version", 0) < 3) {
            migrateVersionThreeConfig();
        }
        // Order matters because later steps test the values written by earlier ones. An old
        // vending hitbox height of 2.20 becomes 2.00 in step four, then 2.10 in step five.
        if (getConfig().getInt("config-version", 0) < 4) {
            migrateVersionFourConfig();
        }
        if (getConfig().getInt("config-version", 0) < 5) {
            migrateVersionFiveConfig();
        }
        if (getConfig().getInt("config-version", 0) < 6) {
            migrateVersionSixConfig();
        }
        if (getConfig().getInt("config-version", 0) < 7) {
            migrateVersionSevenConfig();
        }
        if (getConfig().getInt("config-version", 0) < 8) {
            migrateVersionEightConfig();
        }
        if (getConfig().getInt("config-version", 0) < 9) {
            migrateVersionNineConfig();
        }
        if (getConfig().getInt("config-version", 0) < 10) {
            migrateVersionTenConfig();
        }
        // copyDefaults makes saveConfig write any bundled default keys still absent from the file.
        // The version is stamped 10 only after all migrations, so the next start skips them.
        getConfig().options().copyDefaults(true);
        getConfig().set("config-version", 10);
        saveConfig();

        // Messages, the bank registry and currency matching are loaded first because the item
        // factory, GUIs and transaction services below take them as constructor arguments.
        MessageService messages = new MessageService(this);
        messages.load();

        bankRegistry = new BankRegistry(this);
        bankRegistry.load();
        CurrencyMatcher currencies = new CurrencyMatcher(this);
        currencies.load();
        SoundService sounds = new SoundService(this);
        // Each repository loads its data right after construction, so services built later start
        // with persisted accounts, ATMs, merchants and robbery records already in memory.
        accountRepository = new AccountRepository(this);
        accountRepository.load();
        atmRepository = new AtmRepository(this);
        atmRepository.load();
        merchantRepository = new MerchantRepository(this);
        merchantRepository.load();
        robberyRepository = new RobberyRepository(this);
        robberyRepository.load();

        AuditService audit = new AuditService(this);
        AntiSpamService antiSpam = new AntiSpamService(this);
        BankItemFactory itemFactory = new BankItemFactory(this, messages, bankRegistry);
        VaultService vaults = new VaultService(this, accountRepository);
        StorageService storage = new StorageService(this);
        // The commission repository is loaded just before CommissionService, which receives it
        // together with the currency matcher.
        commissionRepository = new CommissionRepository(this);
        commissionRepository.load();
        CommissionService commissions = new CommissionService(this, commissionRepository, currencies);
        TransactionService transactions = new TransactionService(this, vaults, currencies, accountRepository, commissions, audit);
        machineVisualService = new MachineVisualService(this, messages);
        AtmService atms = new AtmService(this, atmRepository, machineVisualService, storage, audit);
        AtmTransactionService atmTransactions = new AtmTransactionService(this, atms, vaults, currencies, audit);
        BankGuiService gui = new BankGuiService(messages, accountRepository, bankRegistry, currencies, vaults, commissions);
        PinSessionService pinSessions = new PinSessionService(this, messages, sounds);
        // The PIN session service receives the GUI service through a setter after construction
        // rather than through its constructor.
        pinSessions.guiService(gui);
        CardSelectionService cardSelection = new CardSelectionService(itemFactory, accountRepository, pinSessions, messages, sounds);
        ChatInputService chatInput = new ChatInputService(this, messages);
        CrowbarService crowbar = new CrowbarService(this, currencies);
        PursuitIntegrationService pursuit = new PursuitIntegrationService(this);
        WantedService wanted = new WantedService(pursuit, audit);
        hackMinigameService = new HackMinigameService(this, sounds);
        // The API implementation shares the hack minigame and commission service instances used by
        // the plugin itself. It is registered at normal priority so other plugins can look it up
        // by the BankSystemApi interface.
        bankSystemApi = new BankSystemApiImpl(hackMinigameService, commissions);
        Bukkit.getServicesManager().register(
                BankSystemApi.class, bankSystemApi, this, ServicePriority.Normal);
        AtmGuiService atmGui = new AtmGuiService(messages, currencies, atmTransactions, pursuit);
        atmRobberyService = new AtmRobberyService(this, atms, atmTransactions, wanted, messages, sounds, audit, hackMinigameService);
        MerchantService merchants = new MerchantService(this, merchantRepository, accountRepository, machineVisualService, storage, currencies, audit);
        MerchantTransactionService merchantTransactions = new MerchantTransactionService(this, merchants, vaults, accountRepository, currencies, audit);
        MerchantGuiService merchantGui = new MerchantGuiService(merchants, merchantTransactions, cardSelection, chatInput, currencies, accountRepository, messages, sounds);
        FinePaymentService finePayments = new FinePaymentService(this, pursuit, atms, accountRepository, vaults, currencies, commissions, cardSelection, sounds, audit);

        // Every command name here must be declared in plugin.yml, or registerCommand throws and
        // the rest of onEnable does not run.
        registerCommand("bankcreate", new BankCreateCommand(bankRegistry, accountRepository, itemFactory, messages, audit, sounds));
        // The required PIN length comes from config, defaulting to 4 when the key is absent.
        registerCommand("bankcardcode", new BankCardCodeCommand(accountRepository, bankRegistry, messages, audit, sounds, getConfig().getInt("pin.required-length", 4)));
        registerCommand("bankatm", new BankAtmCommand(atms, messages, audit, bankRegistry));
        registerCommand("bankatmmodel", new BankAtmModelCommand(this, itemFactory, messages));
        // The same command and removal classes are reused per machine type: cash register and
        // vending share MerchantCommand, and all three machine types share
        // AdminMachineRemoveCommand.
        registerCommand("bankcashregister", new MerchantCommand(this, MachineType.CASH_REGISTER, merchants, itemFactory, messages));
        registerCommand("bankvending", new MerchantCommand(this, MachineType.VENDING, merchants, itemFactory, messages));
        registerCommand("bankatmremove", new AdminMachineRemoveCommand(MachineType.ATM, atms, merchants, messages));
        registerCommand("bankcashregisterremove", new AdminMachineRemoveCommand(MachineType.CASH_REGISTER, atms, merchants, messages));
        registerCommand("bankvendingremove", new AdminMachineRemoveCommand(MachineType.VENDING, atms, merchants, messages));
        registerCommand("bankantispam", new AntiSpamCommand(antiSpam, messages, audit));
        // The boolean picks card reissue (true) or vault reissue (false) within one ReissueCommand
        // class.
        registerCommand("bankcardreissue", new ReissueCommand(true, accountRepository, bankRegistry, itemFactory, messages, audit, sounds));
        registerCommand("bankvaultreissue", new ReissueCommand(false, accountRepository, bankRegistry, itemFactory, messages, audit, sounds));
        registerCommand("bankdelete", new BankDeleteCommand(accountRepository, bankRegistry, commissionRepository, messages, audit, sounds));
        registerCommand("bankpincancel", new PinCancelCommand(pinSessions, messages));
        registerCommand("bankpercent", new BankPercentCommand(bankRegistry, accountRepository, commissions, vaults, messages, audit, sounds));

        // Services that also act as listeners are registered as the same instances passed to other
        // services, so their event handling and direct calls share one state.
        Bukkit.getPluginManager().registerEvents(pinSessions, this);
        Bukkit.getPluginManager().registerEvents(cardSelection, this);
        Bukkit.getPluginManager().registerEvents(chatInput, this);
        Bukkit.getPluginManager().registerEvents(new VaultListener(accountRepository, itemFactory, messages, audit), this);
        Bukkit.getPluginManager().registerEvents(new AtmListener(atms, atmGui, bankRegistry, crowbar, itemFactory, messages, audit), this);
        Bukkit.getPluginManager().registerEvents(new AtmGuiListener(atms, accountRepository, bankRegistry, atmGui, gui, cardSelection, atmTransactions, atmRobberyService, messages, sounds, finePayments), this);
        Bukkit.getPluginManager().registerEvents(hackMinigameService, this);
        Bukkit.getPluginManager().registerEvents(finePayments, this);
        Bukkit.getPluginManager().registerEvents(new GuiListener(accountRepository, gui, transactions, messages, sounds, cardSelection), this);
        Bukkit.getPluginManager().registerEvents(merchantGui, this);
        Bukkit.getPluginManager().registerEvents(new MerchantListener(this, merchants, merchantGui, itemFactory, crowbar, robberyRepository, wanted, messages, sounds, audit, antiSpam), this);
        Bukkit.getPluginManager().registerEvents(new MachineBaseVisibilityListener(this, machineVisualService), this);

        // Restoring machines runs once on the main thread 20 ticks after enable instead of inline,
        // with ATMs restored before merchant machines.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            atms.restoreAll();
            merchants.restoreAll();
        }, 20L);

        printBanner();
    }

    /**
     * Shutdown saves all repositories first, then stops services and clears registrations.
     */
    @Override
    public void onDisable() {
        // Each null check covers an onEnable that failed before the field was assigned, so disable
        // still saves whatever was loaded.
        if (accountRepository != null) {
            accountRepository.save();
        }
        if (atmRepository != null) {
            atmRepository.save();
        }
        if (commissionRepository != null) {
            commissionRepository.save();
        }
        if (merchantRepository != null) {
            merchantRepository.save();
        }
        if (robberyRepository != null) {
            robberyRepository.save();
        }
        if (atmRobberyService != null) {
            atmRobberyService.shutdown();
        }
        if (hackMinigameService != null) {
            hackMinigameService.shutdown();
        }
        // unregisterAll removes every service this plugin registered with the services manager,
        // including the BankSystemApi instance.
        Bukkit.getServicesManager().unregisterAll(this);
        if (machineVisualService != null) {
            machineVisualService.showAllBases();
        }
        // Permissions registered by the bank registry are removed last, after data has been saved.
        if (bankRegistry != null) {
            bankRegistry.unregisterPermissions();
        }
    }

    /**
     * The intersection bound forces the handler to implement both CommandExecutor and
     * TabCompleter, so one object serves as executor and tab completer. requireNonNull turns a
     * command missing from plugin.yml into an immediate exception naming the command.
     */
    private <T extends CommandExecutor & TabCompleter> void registerCommand(String name, T executor) {
        PluginCommand command = Objects.requireNonNull(getCommand(name), "Command not defined in plugin.yml: " + name);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Package-private like the other migration steps. Each numeric value is replaced only when it
     * still equals the old default within 0.0001, so admin-tuned values survive. A missing key
     * reads as the old default and so also gets the new value. For example, cash-register offset-y
     * 0.75 becomes 0.50, while 0.8 stays.
     */
    void migrateVersionThreeConfig() {
        if (Math.abs(getConfig().getDouble("cash-register.model.offset-y", 0.75D) - 0.75D) < 0.0001D) {
            getConfig().set("cash-register.model.offset-y", 0.50D);
        }
        if (Math.abs(getConfig().getDouble("cash-register.hitbox.height", 1.20D) - 1.20D) < 0.0001D) {
            getConfig().set("cash-register.hitbox.height", 1.00D);
        }
        // Plain string entries in currency-items become maps holding item-id and, for the four
        // known vanilla items, a display-name. Entries that are already maps are copied unchanged.
        List<?> previous = getConfig().getList("currency-items", List.of());
        List<Object> migrated = new ArrayList<>();
        for (Object entry : previous) {
            // item-id keeps the original string as written; only the lookup for a display name
            // uses the normalized form.
            if (entry instanceof String itemId) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("item-id", itemId);
                String displayName = defaultCurrencyName(itemId);
                if (displayName != null) {
                    row.put("display-name", displayName);
                }
                migrated.add(row);
            } else {
                migrated.add(entry);
            }
        }
        // An empty or missing list is not written back, so the key is not created as an empty
        // list.
        if (!migrated.isEmpty()) {
            getConfig().set("currency-items", migrated);
        }
    }

    /**
     * Moves several vending hitbox, model and label settings to new defaults with the same
     * unchanged-default test. For example, display-width 2.00 becomes 3.00, but 2.5 is kept.
     */
    void migrateVersionFourConfig() {
        if (Math.abs(getConfig().getDouble("vending.hitbox.width", 1.40D) - 1.40D) < 0.0001D) {
            getConfig().set("vending.hitbox.width", 2.00D);
        }
        if (Math.abs(getConfig().getDouble("vending.hitbox.height", 2.20D) - 2.20D) < 0.0001D) {
            getConfig().set("vending.hitbox.height", 2.00D);
        }
        if (Math.abs(getConfig().getDouble("vending.model.offset-y", 1.00D) - 1.00D) < 0.0001D) {
            getConfig().set("vending.model.offset-y", 0.50D);
        }
        if (Math.abs(getConfig().getDouble("vending.model.display-width", 2.00D) - 2.00D) < 0.0001D) {
            getConfig().set("vending.model.display-width", 3.00D);
        }
        if (Math.abs(getConfig().getDouble("vending.label.offset-y", 2.35D) - 2.35D) < 0.0001D) {
            getConfig().set("vending.label.offset-y", 2.55D);
        }
    }

    /**
     * Runs after step four, whose outputs it checks. A height of 2.00 becomes 2.10, and a model
     * offset-y of 0.50 becomes 0.525.
     */
    void migrateVersionFiveConfig() {
        if (Math.abs(getConfig().getDouble("vending.hitbox.height", 2.00D) - 2.00D) < 0.0001D) {
            getConfig().set("vending.hitbox.height", 2.10D);
        }
        if (Math.abs(getConfig().getDouble("vending.model.offset-y", 0.50D) - 0.50D) < 0.0001D) {
            getConfig().set("vending.model.offset-y", 0.525D);
        }
    }

    /**
     * Steps six to ten add keys only when get returns null, so any value already present, even
     * false or zero, is kept.
     */
    void migrateVersionSixConfig() {
        if (getConfig().get("storage.create-item-vault-enabled") == null) {
            getConfig().set("storage.create-item-vault-enabled", true);
        }
    }

    void migrateVersionSevenConfig() {
        if (getConfig().get("cash-register.interaction-cooldown-milliseconds") == null) {
            // The cooldown is written as a long of 1000, matching the milliseconds unit in the key
            // name.
            getConfig().set("cash-register.interaction-cooldown-milliseconds", 1_000L);
        }
    }

    void migrateVersionEightConfig() {
        if (getConfig().get("atm.item.material") == null) {
            // The material uses the namespaced form with the minecraft prefix.
            getConfig().set("atm.item.material", "minecraft:barrel");
        }
        if (getConfig().get("atm.item.custom-model-data") == null) {
            getConfig().set("atm.item.custom-model-data", 10_001);
        }
    }

    void migrateVersionNineConfig() {
        // Setting a path to null deletes that key from the config, so robbery.wanted-command is
        // removed whatever it held.
        getConfig().set("robbery.wanted-command", null);
        if (getConfig().get("fine-payments.police-percent") == null) {
            // The fine-payments police percent is added as 10 only when absent.
            getConfig().set("fine-payments.police-percent", 10);
        }
    }

    void migrateVersionTenConfig() {
        if (getConfig().get("anti-spam.enabled") == null) {
            getConfig().set("anti-spam.enabled", true);
        }
    }

    /**
     * Returns null for null input or any item outside the four known ones, and the caller then
     * omits display-name. Input is trimmed and lower-cased, and a bare id gets the minecraft
     * namespace: " IRON_INGOT " becomes minecraft:iron_ingot. A custom-namespace id matches no
     * case and yields null.
     */
    private String defaultCurrencyName(String itemId) {
        if (itemId == null) {
            return null;
        }
        String normalized = itemId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return switch (normalized) {
            // Names keep ampersand colour codes as literal text.
            case "minecraft:diamond" -> "&bАлмазы";
            case "minecraft:emerald" -> "&aИзумруды";
            case "minecraft:iron_ingot" -> "&fЖелезные слитки";
            case "minecraft:gold_ingot" -> "&6Золотые слитки";
            default -> null;
        };
    }

    /**
     * Prints a four-line framed banner to the server console, each line prefixed with a ChatColor
     * code.
     */
    private void printBanner() {
        Bukkit.getConsoleSender().sendMessage(ChatColor.GOLD + "========================================");
        Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "            BankSystem");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GRAY + "             by Sample Studio");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GOLD + "========================================");
    }

}
