/*
 * Holds one item's stat bonuses and price and draws its 16-by-16 icon from a sprite strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Item
{
    byte icon;
    String name;
    byte attackBonus;
    byte defenseBonus;
    byte maxHpBonus;
    byte maxMpBonus;
    int price;
    public Item( byte icon, String name, byte attackBonus, byte defenseBonus,
    byte maxHpBonus, byte maxMpBonus, int price )
    {
        this.icon = icon;
        this.name = name;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.maxHpBonus = maxHpBonus;
        this.maxMpBonus = maxMpBonus;
        this.price = price;
    }
    public void drawIcon( Graphics g, Image sprite, int x, int y )
    {
        if ( sprite != null )
        {
            // icon % 10 picks one of ten 16-pixel columns, so icon 13 uses column 3 at offset 48.
            // The shift and clip show only that column at x, y, and the clip is then reset to 128
            // by 128.
            int ox = (icon %10 ) * 16;
            g.translate( -ox, 0 );
            g.setClip( x + ox, y, 16, 16 );
            g.drawImage( sprite, x , y, Graphics.LEFT|Graphics.TOP );
            g.translate( ox, 0 );
            g.setClip( 0, 0, 128,128 );
        }
    }
}
