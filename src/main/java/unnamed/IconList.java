/*
 * Adds nothing to SelectionList: the constructor hands width, height, inset, owning template list,
 * both icons and the font straight to it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A one-column list whose rows carry an icon (the templates list).
 */
public class IconList extends SelectionList
{
    public IconList(int width, int height, int topInset, TemplateList owner, Image icon,
            Image selectedIcon, Font font)
    {
        super(width, height, topInset, owner, icon, selectedIcon, font);
    }
}
