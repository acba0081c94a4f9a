/*
 * Stages edits to several keyed inventories on cloned snapshots and writes them back together. The
 * first include of a key captures its port once, keeping an untouched original and a working copy.
 * Every query and edit reads or changes only working copies, so nothing reaches a port until
 * commit. commit pushes each working copy through replace in include order; if a replace throws,
 * the ports already written are restored from their originals in reverse order and the failure is
 * rethrown.
 */
package ru.torrimex.bankSystem.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.inventory.ItemStack;

import ru.torrimex.bankSystem.util.InventoryUtil;

/**
 * Snapshot-based inventory transaction across inventories. Operations work on
 * copies; changes are written back on commit and rolled back if writing fails.
 */
public final class InventoryTransaction {
    /**
     * Insertion order is the order commit writes and reverse-restores in; a later port with an
     * already known key is ignored.
     */
    private final Map<String, State> states = new LinkedHashMap<>();

    public void include(InventoryPort port) { states.computeIfAbsent(port.key(), k -> new State(port)); }

    /**
     * Includes each port as a side effect, then sums the amounts of non-empty working stacks whose
     * classifier result equals identity.
     */
    public long amount(List<InventoryPort> touched, String identity, Function<ItemStack,String> classifier) {
        long sum = 0; for (InventoryPort port : touched) { include(port);
            for (ItemStack item : states.get(port.key()).working) if (!InventoryUtil.empty(item) && identity.equals(classifier.apply(item))) sum += item.getAmount(); }
        return sum;
    }

    public boolean removeById(List<InventoryPort> touched, String identity, long amount, Function<ItemStack,String> classifier) {
        // Checking the total first means a shortfall returns false with no stack changed; for
        // example, 10 requested against 6 plus 3 available fails untouched.
        if (amount < 0 || amount(touched, identity, classifier) < amount) return false;
        long remains = amount;
        for (InventoryPort port : touched) { State st = states.get(port.key());
            for (int i = 0; i < st.working.length && remains > 0; i++) { ItemStack item = st.working[i];
                if (!InventoryUtil.empty(item) && identity.equals(classifier.apply(item))) {
                    // take never exceeds the stack amount, so the cast fits an int; remains 40
                    // against a 64 stack takes 40 and leaves 24.
                    int take = (int) Math.min(remains, item.getAmount());
                    item.setAmount(item.getAmount() - take); remains -= take;
                    // Emptied slots become null so add later sees them as free.
                    if (item.getAmount() <= 0) st.working[i] = null;
                } } }
        return remains == 0;
    }

    /**
     * Matches with isSimilar against template instead of a classifier; a negative amount leaves
     * remains below zero, so nothing is taken and false is returned.
     */
    public boolean removeSimilar(List<InventoryPort> touched, ItemStack template, long amount) {
        long sum = 0; for (InventoryPort port : touched) { include(port);
            for (ItemStack item : states.get(port.key()).working) if (!InventoryUtil.empty(item) && item.isSimilar(template)) sum += item.getAmount(); }
        if (sum < amount) return false;
        long remains = amount;
        for (InventoryPort port : touched) { State st = states.get(port.key());
            for (int i = 0; i < st.working.length && remains > 0; i++) { ItemStack item = st.working[i];
                if (!InventoryUtil.empty(item) && item.isSimilar(template)) {
                    int take = (int) Math.min(remains, item.getAmount());
                    item.setAmount(item.getAmount() - take); remains -= take;
                    if (item.getAmount() <= 0) st.working[i] = null;
                } } }
        return remains == 0;
    }

    public boolean add(List<InventoryPort> touched, List<ItemStack> content) {
        for (InventoryPort port : touched) include(port);
        // One snapshot for the whole call, so a template that does not fit reverts every template
        // already placed by this call.
        Map<String, ItemStack[]> before = new LinkedHashMap<>();
        for (InventoryPort port : touched) before.put(port.key(), cloneItems(states.get(port.key()).working));
        // For each port in turn, similar partial stacks are topped up before empty slots are
        // filled, so empty slots in an earlier port fill before partial stacks in a later one.
        for (ItemStack template : content) { int remains = template.getAmount();
            for (InventoryPort port : touched) { State st = states.get(port.key());
                for (int i = 0; i < st.working.length && remains > 0; i++) { ItemStack item = st.working[i];
                    if (!InventoryUtil.empty(item) && item.isSimilar(template) && item.getAmount() < item.getMaxStackSize()) {
                        int add = Math.min(remains, item.getMaxStackSize() - item.getAmount());
                        item.setAmount(item.getAmount() + add); remains -= add;
                    } }
                for (int i = 0; i < st.working.length && remains > 0; i++) if (InventoryUtil.empty(st.working[i])) {
                    // New stacks are capped at the template's max stack size: 100 items with a max
                    // of 64 become 64 and then 36.
                    int add = Math.min(remains, template.getMaxStackSize()); ItemStack clone = template.clone(); clone.setAmount(add);
                    st.working[i] = clone; remains -= add;
                } }
            if (remains > 0) { for (Map.Entry<String, ItemStack[]> snap : before.entrySet()) states.get(snap.getKey()).working = cloneItems(snap.getValue()); return false; }
        }
        return true;
    }

    /**
     * Returns clones without changing working stacks, and can hold less than amount when too few
     * match, so callers must check the total.
     */
    public List<ItemStack> collectById(List<InventoryPort> touched, String identity, long amount, Function<ItemStack,String> classifier) {
        List<ItemStack> out = new ArrayList<>(); long remains = amount;
        for (InventoryPort port : touched) { include(port);
            for (ItemStack item : states.get(port.key()).working) {
                if (remains <= 0) break;
                if (!InventoryUtil.empty(item) && identity.equals(classifier.apply(item))) {
                    int take = (int) Math.min(remains, item.getAmount());
                    ItemStack copy = item.clone(); copy.setAmount(take); out.add(copy); remains -= take;
                } } }
        return out;
    }

    public List<ItemStack> allMatching(List<InventoryPort> touched, Function<ItemStack,Boolean> predicate) {
        List<ItemStack> out = new ArrayList<>();
        for (InventoryPort port : touched) { include(port);
            // Clones are returned so callers cannot change working stacks.
            for (ItemStack item : states.get(port.key()).working) if (!InventoryUtil.empty(item) && predicate.apply(item)) out.add(item.clone()); }
        return out;
    }

    /**
     * Keeps each array's length but empties every slot.
     */
    public void clear(List<InventoryPort> touched) { for (InventoryPort port : touched) { include(port); states.get(port.key()).working = new ItemStack[states.get(port.key()).working.length]; } }

    public void commit() {
        List<State> written = new ArrayList<>();
        // The state is recorded before its replace, so a port whose replace throws partway is
        // restored as well.
        try { for (State st : states.values()) { written.add(st); st.port.replace(cloneItems(st.working)); } }
        catch (RuntimeException fail) { for (int i = written.size() - 1; i >= 0; i--) { try { written.get(i).port.replace(cloneItems(written.get(i).original)); } catch (RuntimeException suppressed) { fail.addSuppressed(suppressed); } } throw fail; }
    }

    private static ItemStack[] cloneItems(ItemStack[] source) { return BukkitInventoryPort.cloneItems(source); }
    /**
     * original is cloned from contents and working from original, so the two never share stack
     * objects.
     */
    private static final class State { private final InventoryPort port; private final ItemStack[] original; private ItemStack[] working; private State(InventoryPort p){port=p; original=cloneItems(p.contents()); working=cloneItems(original);} }
}
