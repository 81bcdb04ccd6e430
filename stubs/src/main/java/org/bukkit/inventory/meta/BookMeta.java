// Stand-in for the Paper API (not served here): written books.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);
    void setAuthor(String author);
    List<Component> pages();
    void addPages(Component... pages);
}
