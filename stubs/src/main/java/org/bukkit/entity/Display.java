// Stand-in for the Bukkit server API: an entity that only shows something.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);

    void setBillboard(Billboard billboard);

    void setViewRange(float range);

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);

    enum Billboard { FIXED, CENTER }
}
