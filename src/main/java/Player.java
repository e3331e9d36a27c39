/*
 * Tracks the player's position, walking animation and stats, and moves the player one 4-pixel step
 * per move call across a GameMap. Each step either scrolls the map camera or moves the sprite on
 * screen, depending on how near the sprite is to a screen edge. The follow flags record which of
 * the two happened, so GameMap.drawMap can shift its output to match. A step into a blocking cell
 * is undone, and a change of direction waits until the moving coordinate lands on a 16-pixel
 * boundary. The bag and equipment methods share items, weapon and armor, where 18 marks an empty
 * slot or nothing equipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Player
{
    GameCanvas game;
    /**
     * Tile coordinates of the occupied cell, derived from screen position plus camera offset.
     */
    byte tileX, tileY;
    /**
     * Sprite position on screen, equal to the map pixel position minus the camera offset.
     */
    int pixelX, pixelY;
    int prevPixelX, prevPixelY;
    Image sprite = null;
    int frame = 0;
    /**
     * Direction being walked: 1 left, 2 right, 3 up, 4 down, 0 standing. queuedAction is the
     * direction to take next and is compared with action after each step.
     */
    byte action = 0;
    byte queuedAction = 0;
    /**
     * True when the sprite itself moves on screen along that axis, false when the map camera
     * scrolls instead.
     */
    boolean followCameraX = false;
    boolean followCameraY = false;
    private byte stepUp = 0,
    stepDown = 0,
    stepLeft = 0,
    stepRight = 0;
    /**
     * Set once queuedAction differs from action; it stays set until a step ends on a tile
     * boundary.
     */
    boolean turning = false;
    byte level;
    int exp;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attack;
    int defense;
    byte weapon;
    byte armor;
    int gold;
    byte[] items;
    byte itemCount;
    byte[] skills;
    byte skillCount;
    String[] skillNames;

    public Player( String resourceName, GameCanvas game )
    {
        try
        {
            sprite = Image.createImage(resourceName);
        }
        catch ( Exception e )
        {
            sprite = null;
            System.out.println( "Error: can not open "+resourceName +
            " for Role");
        }
        this.game = game;

        items = new byte[50];
        // 18 fills every unused slot, and weapon and armor use 18 for nothing equipped.
        for (int i = 0; i < 50;i++) items[i] = 18;
        itemCount = 0;
        weapon = 18;
        armor = 18;
        level = 1;
        exp = 0;
        maxHp = 50;
        hp = 50;
        maxMp = 30;
        mp = 30;
        attack = 10;
        defense = 8;
        gold = 50;

        skills = new byte[4];
        for (int i = 0;i < 4;i++) skills[i] = 4;
        skillCount = 0;

        skillNames = new String[4];
        skillNames[0]= new String("\u98ce\u5f71\u6b65\u6cd5");
        skillNames[1]= new String("\u771f\u5143\u62a4\u4f53");
        skillNames[2]= new String("\u516d\u9633\u6307");
        skillNames[3]= new String("\u98ce\u4e91\u5251\u6cd5");
    }
    public boolean levelUp()
    {
        if ( level == 99 ) return false;
        // Needed experience by level band: 20 plus 50 per level above 1 up to level 5 (level 5
        // needs 220), then level times 80, 110, 140, 160, 180 and 200, so level 6 needs 480.
        // Experience is not spent, and each call raises at most one level.
        if ( exp >= 20 + (level-1)*50 && level <= 5 ||
             exp >= level * 80 && level > 5 && level <= 10 ||
             exp >= level * 110 && level > 10 && level <= 20 ||
             exp >= level * 140 && level > 20 && level <= 40 ||
             exp >= level * 160 && level > 40 && level <= 60 ||
             exp >= level * 180 && level > 60 && level <= 85 ||
             exp >= level * 200 && level > 85 )
        {
            level = (byte)(level + 1);
            maxHp += 10;
            maxMp += 10;
            attack += 5;
            defense += 5;
            hp = maxHp;
            mp = maxMp;
            return true;
        }
        return false;
    }
    public void placeAt(byte x, byte y, GameMap map )
    {
        tileX = x;
        tileY = y;
        // The camera is set first because the screen position is the tile position in pixels minus
        // the camera offset.
        centerMap( map );
        pixelX = tileX*16 - map.cameraX;
        pixelY = tileY*16 - map.cameraY;
        // Follow starts true and is cleared when the camera could scroll on this axis, using the
        // same tests move applies. For example, at tileY 2 the camera is 0 and pixelY is 32, so
        // neither test passes and the sprite moves.
        followCameraY = true;
        if ( map.cameraY > 0 && pixelY <= game.screenHeight - 64 )
            followCameraY = false;
        if ( pixelY >= 64 &&
             map.cameraY < ( map.height - 8 )*16 )
            followCameraY = false;
        followCameraX = true;
        if ( map.cameraX > 0 && pixelX <= game.screenWidth - 64 )
            followCameraX = false;
        if ( pixelX >= 64 &&
             map.cameraX < ( map.width - 8 )*16 )
            followCameraX = false;
    }
    private void centerMap( GameMap map )
    {
        // horizontal
        if ( tileX <= 4 )
            map.cameraX = 0;
        else if ( tileX >= map.width - 4 )
            map.cameraX = (map.width - 8)*16;
        else
            map.cameraX = ( tileX - 4 )*16;
        // vertical
        if ( tileY <= 4 )
            map.cameraY = 0;
        else if ( tileY >= map.height - 4 )
            map.cameraY = (map.height - 8)*16;
        else
            map.cameraY = ( tileY - 4 )*16;
    }
    private void updateTileX( int px, GameMap map )
    {
        // Screen pixel plus camera gives the map pixel, and integer division by 16 gives the
        // column, so map pixel 36 is column 2.
        tileX = (byte)((px + map.cameraX)/16);
    }
    private void updateTileY( int py, GameMap map )
    {
        tileY = (byte)(( py + map.cameraY)/16);
    }
    public byte move( GameMap map )
    {
        switch(action)
        {
        case 1:
            map.prevCameraX = map.cameraX;
            prevPixelX = pixelX;
            // The camera scrolls left while there is map to the left and the sprite is not right
            // of screenWidth - 64. Otherwise the sprite moves and is clamped at the screen's left
            // edge.
            if ( map.cameraX > 0 && pixelX <= game.screenWidth - 64 )
            {
                map.cameraX -= 4;
                followCameraX = false;
            }
            else
            {
                followCameraX = true;
                pixelX -= 4;
                if ( pixelX <= 0 ) pixelX = 0;
            }
            updateTileX( pixelX, map );
            // The column under the sprite's left edge is tested, and only a step that began on a
            // tile boundary is undone. For example, a step from map pixel 32 to 28 enters column
            // 1; if that cell is 1, the position returns to 32.
            if ( tileX >= 0 && map.collisionAt( tileX, tileY ) == 1 )
            {
                if ( map.cameraX != map.prevCameraX &&
                            map.prevCameraX%16 == 0 )
                    map.cameraX = map.prevCameraX;
                if ( pixelX != prevPixelX && prevPixelX%16 == 0 )
                    pixelX = prevPixelX;
                updateTileX( pixelX, map );
            }
            stepLeft++;
            if ( stepLeft == 2 )
            {
                // Left walking alternates frames 6 and 7, right 4 and 5, up 2 and 3, down 0 and 1.
                // These are the 16-pixel columns that draw cuts from the sprite.
                frame = frame == 6 ? 7:6;
                stepLeft = 0;
            }
            if ( queuedAction != action )
                turning = true;
            if ( turning == true )
            {
                // The coordinate that actually moved must reach a 16-pixel boundary, so a walk
                // always stops or turns on a whole tile. For example, with action 1 and
                // queuedAction 0 at pixelX 40, two calls reach 32 and action becomes 0.
                if ( followCameraX == true )
                {
                    if ( pixelX%16 == 0 )
                    {
                        // If queuedAction equals the current direction again by the time the
                        // boundary is reached, the walk stops instead of continuing.
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
                else
                {
                    if ( map.cameraX%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
            }
            break;
        case 2:
            map.prevCameraX = map.cameraX;
            prevPixelX = pixelX;
            // Mirror of case 1: the camera scrolls right while the sprite is at least 64 pixels in
            // and the camera is short of (width - 8) * 16. Otherwise the sprite moves, clamped 16
            // pixels short of the right edge.
            if ( pixelX >= 64 &&
                 map.cameraX < ( map.width - 8 )*16 )
            {
                map.cameraX += 4;
                followCameraX = false;
            }
            else
            {
                followCameraX = true;
                pixelX += 4;
                if ( pixelX >= game.screenWidth - 16 )
                    pixelX = game.screenWidth - 16;
            }
            updateTileX( pixelX, map );
            // After a step off a boundary the sprite overlaps the column after tileX, so that
            // column is tested. The width - 1 bound keeps tileX + 1 inside the grid.
            if ( tileX < map.width - 1 && map.collisionAt( tileX + 1, tileY ) == 1 )
            {
                if ( map.cameraX != map.prevCameraX &&
                     map.prevCameraX%16 == 0 )
                    map.cameraX = map.prevCameraX;
                if ( pixelX != prevPixelX && prevPixelX%16 == 0 )
                    pixelX = prevPixelX;
                updateTileX( pixelX, map );
            }

            stepRight++;
            if ( stepRight == 2 )
            {
                frame = frame == 4 ? 5:4;
                stepRight = 0;
            }
            if ( queuedAction != action )
                turning = true;
            if ( turning == true )
            {
                if ( followCameraX == true )
                {
                    if ( pixelX%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
                else
                {
                    if ( map.cameraX%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
            }
            break;
        case 3:
            map.prevCameraY = map.cameraY;
            prevPixelY = pixelY;
            // The vertical cases repeat the horizontal logic with cameraY, pixelY, followCameraY
            // and the map height.
            if ( map.cameraY > 0 && pixelY <= game.screenHeight - 64 )
            {
                map.cameraY -= 4;
                followCameraY = false;
            }
            else
            {
                followCameraY = true;
                pixelY -= 4;
                if ( pixelY <= 0 ) pixelY = 0;
            }
            updateTileY( pixelY, map );
            if ( tileY >= 0 && map.collisionAt( tileX, tileY ) == 1 )
            {
                if ( map.cameraY != map.prevCameraY &&
                    map.prevCameraY%16 == 0 )
                    map.cameraY = map.prevCameraY;
                if ( pixelY != prevPixelY && prevPixelY%16 == 0 )
                    pixelY = prevPixelY;
                updateTileY( pixelY, map );
            }

            stepUp++;
            if ( stepUp == 2 )
            {
                frame = frame == 2 ? 3:2;
                stepUp = 0;
            }
            if ( queuedAction != action )
                turning = true;
            if ( turning == true )
            {
                if ( followCameraY == true )
                {
                    if ( pixelY%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
                else
                {
                    if ( map.cameraY%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
            }
            break;
        case 4:
            map.prevCameraY = map.cameraY;
            prevPixelY = pixelY;
            if ( pixelY >= 64 &&
                 map.cameraY < ( map.height - 8 )*16 )
            {
                map.cameraY += 4;
                followCameraY = false;
            }
            else
            {
                followCameraY = true;
                pixelY = pixelY + 4;
                if ( pixelY >= game.screenHeight - 16 )
                    pixelY = game.screenHeight - 16;
            }
            updateTileY( pixelY, map );
            if ( tileY < map.height - 1 && map.collisionAt( tileX, tileY + 1 ) == 1 )
            {
                if ( map.cameraY != map.prevCameraY &&
                    map.prevCameraY%16 == 0 )
                    map.cameraY = map.prevCameraY;
                if ( pixelY != prevPixelY && prevPixelY%16 == 0 )
                    pixelY = prevPixelY;
                updateTileY( pixelY, map );
            }

            stepDown++;
            if ( stepDown == 2 )
            {
                frame = frame == 0 ? 1:0;
                stepDown = 0;
            }
            if ( queuedAction != action )
                turning = true;
            if ( turning == true )
            {
                if ( followCameraY == true )
                {
                    if ( pixelY%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
                else
                {
                    if ( map.cameraY%16 == 0 )
                    {
                        if ( action != queuedAction )
                            action = queuedAction;
                        else
                            action = 0;
                        turning = false;
                    }
                }
            }
            break;
        }
        // Returns the collision value of the occupied cell after any undo, so the caller can react
        // to what the player stands on.
        return map.collisionAt(tileX,tileY);
    }
    public void draw( Graphics g )
    {
        if ( sprite != null )
        {
            int ox = frame * 16;
            g.translate( -ox, 0 );
            // The strip is shifted left by frame * 16 and clipped to one 16-by-32 cell, drawn 16
            // pixels above pixelY so its lower half covers the player's tile.
            g.setClip( pixelX + ox, pixelY - 16, 16, 32 );
            g.drawImage( sprite, pixelX, pixelY - 16,
                         Graphics.LEFT|Graphics.TOP );
            g.translate( ox, 0 );
            g.setClip( 0, 0, game.screenWidth, game.screenHeight );
        }
    }
    public boolean addItem( byte itemID )
    {
        if ( itemCount == 50 ) return false;
        itemCount++;
        items[itemCount-1] = itemID;
        return true;
    }
    public byte findItem( byte itemID )
    {
        for (byte i = 0;i < itemCount;i++)
            if ( items[i] == itemID )
                return i;
        // Returns the first slot holding itemID, or -1 if no slot in use holds it.
        return (byte)-1;
    }
    public byte buyItem( byte itemID, int price )
    {
        // Returns 0 on success. A full bag is reported before a lack of gold, and gold is spent
        // only when the item is added.
        if ( itemCount == 50 )
            return 1;  //包裹已满
        else if ( gold < price )
            return 2;  //金钱不足
        else
        {
            gold = gold - price;
            addItem( itemID );
            return 0;
        }
    }
    public void sellItem( byte itemID, int price )
    {
        // itemID goes to removeItem, which treats it as a slot index.
        gold = gold + price;
        removeItem( itemID );
    }
    /**
     * itemID is a slot index. An equipped item loses its bonuses when its last copy leaves the
     * bag.
     */
    public void removeItem( byte itemID )
    {
        // The slot is emptied first, so findItem sees only the other copies.
        byte removed = items[itemID];
        items[itemID] = 18;
        if ( removed == weapon && findItem( weapon ) == -1 )
        {
            unequip( weapon );
            weapon = 18;
        }
        if ( removed == armor && findItem( armor ) == -1 )
        {
            unequip( armor );
            armor = 18;
        }
        // Later slots shift down one place: with 4 items, removing slot 1 moves slots 2 and 3 to 1
        // and 2, then slot 3 gets 18 and the count drops to 3.
        if ( itemID != itemCount -1 )
            for ( int i=itemID;i < itemCount-1;i++ )
                items[i] = items[i+1];
        items[itemCount-1] = 18;
        itemCount--;
    }
    /**
     * Takes back the bonuses useItem added for this item id and clamps HP and MP to the lowered
     * maxima; weapon and armor are left for the caller to reset.
     */
    public void unequip( byte itemID )
    {
        Item item = game.items[itemID];
        attack -= item.attackBonus;
        defense -= item.defenseBonus;
        maxHp -= item.maxHpBonus;
        maxMp -= item.maxMpBonus;
        if ( hp > maxHp ) hp = maxHp;
        if ( mp > maxMp ) mp = maxMp;
    }
    public void useItem( byte index )
    {
        byte itemID = items[index];
        Item item = game.items[itemID];
        // Ids 0 to 5 are weapons and 6 to 9 are armor. Equipping swaps the old piece's bonuses for
        // the new one's but keeps the item in the bag, and a higher maxHp or maxMp does not raise
        // hp or mp.
        if ( itemID >=0&&itemID <= 9 ) //equipments
        {
            if ( itemID < 6 ) // weapon
            {
                if ( weapon != 18 )
                    unequip( weapon );
                weapon = itemID;
            }
            else              // armor
            {
                if ( armor != 18 )
                    unequip( armor );
                armor = itemID;
            }
            attack += item.attackBonus;
            defense += item.defenseBonus;
            maxHp += item.maxHpBonus;
            maxMp += item.maxMpBonus;
        }
        else if ( itemID >=10&&itemID <=15 ) // potions
        {
            // Potions add their HP and MP bonuses, capped at the maxima, and are consumed by slot
            // index.
            hp += item.maxHpBonus;
            mp += item.maxMpBonus;
            if ( hp > maxHp ) hp = maxHp;
            if ( mp > maxMp ) mp = maxMp;
            removeItem( index );
        }
        else if ( itemID == 16)  // raises max MP and refills MP
        {
            maxMp += item.maxMpBonus;
            mp = maxMp;
            removeItem( index );
        }
        else if ( itemID == 17)  // grants 300 experience
        {
            exp += 300;
            // levelUp is called once, so 300 experience yields at most one level per use.
            levelUp();
            removeItem( index );
        }
    }
    public boolean addSkill( byte skillID )
    {
        if ( skillCount == 4 ) return false;
        skills[skillCount] = skillID;
        skillCount++;
        return true;
    }
}
