/*
 * Holds one map chunk's three tile lists, sprite frames and source image, plus a 140×140 cache
 * buffer whose world origin drawChunk tracks.
 */
package solvafen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Данные о тайле отрисовки
 */
final class MapChunk {

    public Image sourceImage = null;
    public Image cacheImage = null;
    Graphics cacheGraphics;
    SpriteFrame[] frames;
    public byte groundTiles[];
    public byte objectTiles[];
    public byte topTiles[];
    public int originX, originY;

}
