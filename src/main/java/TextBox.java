/*
 * Draws a rounded, semi-transparent box holding text broken into lines of ten characters, using
 * Nokia DirectGraphics to set ARGB colours. setText supplies the text and makes the box visible.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextBox
{
    int x, y, width, height;
    /**
     * ARGB value with alpha 0x55, applied through DirectGraphics.
     */
    int bgColor = 0x55ffffff;
    int textColor = 0x00000000;
    private String text;
    boolean visible = false;
    int lineHeight;
    public TextBox( int cx, int cy, int w, int h )
    {
        x = cx;
        y = cy;
        width = w;
        height = h;
        lineHeight = Font.getDefaultFont().getHeight();
    }
    void paint( Graphics g )
    {
        if ( visible && text != null )
        {
            DirectGraphics gr = DirectUtils.getDirectGraphics( g );
            // The border always uses this colour; only the fill follows bgColor.
            gr.setARGBColor( 0x55ffffff );
            g.drawRoundRect( x, y, width, height, 10, 10 );
            gr.setARGBColor( bgColor );
            g.fillRoundRect( x+1, y+1, width-1, height-1, 10, 10 );
            g.setColor( textColor );
            // Line spacing still comes from the default font.
            g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) );
            int lineLength = 10;
            int len = text.length() % lineLength;
            int lines = text.length()/lineLength + 1;
            int sx = 0;
            for (int i = 0;i < lines;i++)
            {
                if ( i == lines - 1 ) lineLength = len;
                g.drawString( text.substring(sx,sx+lineLength),
                          x+4, y+4+i*lineHeight, Graphics.LEFT|Graphics.TOP );
                sx += 10;
            }
        }
    }
    void setText( String aText ) { text = aText; visible = true;}
}
