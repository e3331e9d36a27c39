/*
 * Loads a tile map from a resource stream and draws the visible part of it, one 16-pixel image per
 * tile. The constructor fills the tile and collision grids, both indexed [x][y]. Player writes
 * cameraX and cameraY, in map pixels, as it moves. drawMap reads them, clamping them when the
 * player's follow flags are set, to pick which tiles to draw and how far to shift the Graphics
 * origin. collisionAt lets Player test a cell before a step stands.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameMap
{
    byte mapId;
    byte width,height;
    byte[][] tiles;
    byte[][] collision;
    Image[] tileImages;
    /**
     * Camera offsets are in map pixels; Player.move saves the prev values before each step so that
     * a blocked step can be put back.
     */
    int cameraX,
        cameraY,
        prevCameraX,
        prevCameraY;
    /**
     * Layout: id, width and height bytes, then width * height tile bytes with x in the outer
     * loop, then collision bytes in the same order. Signed bytes limit each side to 127. On a read
     * error the arrays may stay null.
     */
    public GameMap( String resourceName, Image[] tileImgs )
    {
        DataInputStream dataIn = null;
        InputStream in = null;
        try
        {
            in = getClass().getResourceAsStream(resourceName);
            dataIn = new DataInputStream(in);
            mapId = dataIn.readByte();
            // width and height
            width = dataIn.readByte();
            height = dataIn.readByte();
            tiles = new byte[width][height];
            collision = new byte[width][height];
            for (int x = 0;x < width;x++)
                for (int y = 0;y < height;y++)
                    tiles[x][y] = dataIn.readByte();
            for (int x = 0;x < width;x++)
                for (int y = 0;y < height;y++)
                    collision[x][y] = dataIn.readByte();
            // The stream is closed only when every read succeeds; on a failure the catch skips
            // this, and the fields below are still set.
            in.close();
        }
        catch ( Exception e )
        {
            System.out.println( "Error: cannot read "+resourceName);
        }
        tileImages = tileImgs;
        cameraX = 0;
        cameraY = 0;
        prevCameraX = 0;
        prevCameraY = 0;
    }

    public void drawMap( Graphics g, Player player )
    {
        boolean transV = false, transH = false;
        // vertical
        if ( !player.followCameraY )
        {
            g.translate( 0, -cameraY );
            transV = true;
        }
        else
        {
            if ( cameraY < 0 ) cameraY = 0;
            if ( cameraY >= (height-8)*16 )
            {
                cameraY = (height-8)*16;
                g.translate( 0, -cameraY );
                transV = true;
            }
        }
        // horizontal
        if ( !player.followCameraX )
        {
            g.translate( -cameraX, 0 );
            transH = true;
        }
        else
        {
            if ( cameraX < 0 ) cameraX = 0;
            if ( cameraX >= (width-8)*16 )
            {
                cameraX = (width-8)*16;
                g.translate( -cameraX, 0 );
                transH = true;
            }
        }
        // Tiles are 16 pixels, so the first visible column is the camera offset divided by 16:
        // cameraX 40 gives column 2, and the 8-pixel remainder exposes part of a ninth column, so
        // columns 2 to 10 are drawn.
        int sx = cameraX/16;
        int sy = cameraY/16;
        int w = 9;
        int h = 9;
        // draw one extra column/row unless it would run past the map edge
        if ( sx + w > width )
            w = 8;
        if ( sy + h > height )
            h = 8;
        for (int x = sx;x < sx + w;x++)
            for (int y = sy;y < sy + h;y++)
            {
                // tile value 100 is not drawn
                byte ti = tiles[x][y];
                if ( ti != 100 )
                    g.drawImage( tileImages[ti], x*16, y*16,
                             Graphics.LEFT | Graphics.TOP );
            }
        // Each translate made above is undone, so the caller gets the Graphics back with its
        // origin unchanged.
        if ( transV == true )
            g.translate( 0, cameraY );
        if ( transH == true )
            g.translate( cameraX, 0 );
    }
    public byte collisionAt( int cx, int cy )
    {
        return collision[cx][cy];
    }
}
