// Stand-in host: a text display.
package standin.world;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private String text;
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;
    /**
     * Starts null here, whereas a Bukkit text display reports a default translucent background
     * colour.
     */
    private Color backgroundColor;

    StandInTextDisplay(StandInWorld world, Location location) {
        super(world, EntityType.TEXT_DISPLAY, location);
    }

    @Override
    public void setText(String text) { this.text = text; }

    @Override
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }

    @Override
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }

    @Override
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

    @Override
    public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }

    @Override
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
}
