/*
 * Describes one row of the font list: either a font (ITEM) with a name, a path and a deletable
 * flag, or a section header (SECTION) with its category name. Type, name, path and category are
 * fixed at construction, while the two position fields are left for the list code to set.
 */
package jalsaro.pixellab.font;

@SuppressWarnings("PointlessBooleanExpression")
public class fontItem
{
    public static final int ITEM    = 0;
    public static final int SECTION = 1;
    public final        int    type;
    public              int    listPosition;
    public final        String font_name;
    public final        String font_path;
    public boolean deletable = false;
    public final String category_name;

    public int sectionPosition;

    public fontItem(int type,String category_name, String itemName, String item_path,boolean deletable)
    {
        this.type = type;
        this.font_name = itemName;
        this.font_path = item_path;
        this.category_name = category_name;
        this.deletable = deletable;
    }

    public String toString()
    {
        if(type == SECTION)
            return ":\"";
        else
            return font_name; // is a item name
    }
}
