// Stand-in for the Bukkit server API: a display of text.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    void setText(String text);

    void setAlignment(TextAlignment alignment);

    void setShadowed(boolean shadowed);

    void setSeeThrough(boolean seeThrough);

    void setDefaultBackground(boolean defaultBackground);

    void setBackgroundColor(Color color);

    enum TextAlignment { CENTER }
}
