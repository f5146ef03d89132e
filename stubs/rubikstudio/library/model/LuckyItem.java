// Stand-in for the LuckyWheel library's LuckyItem (rubikstudio.library, published on JitPack only, not
// served): one slice of the wheel.
package rubikstudio.library.model;

public class LuckyItem {
    /** The label drawn on the slice. */
    public String topText;
    /** Drawable resource of the slice's icon. */
    public int icon;
    /** Whether the icon is drawn. */
    public boolean showIcon;
    /** ARGB colour of the slice. */
    public int color;
    /** Free text that the caller keeps with the slice. */
    public String tag;
}
