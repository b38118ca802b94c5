/*
 * Loads map chunks and sprite frames from resources, draws them, and draws bitmap-font text.
 * loadChunk reads a chunk file into a MapChunk and fetches its atlas image and frame table from
 * the shared GameCanvas in game. drawChunk renders the chunk's three tile layers into the chunk's
 * own 140×140 buffer and copies the requested window to the screen through drawClipped, which
 * drawText also uses for each glyph. The static game field must be set before loading or drawing,
 * since those paths read it.
 */
package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Отрисовка карт и прочих данных
 */
public final class MapRenderer {
    /**
     * Shared canvas supplying the sprite tables, image cache and view size used here; being
     * static, every renderer instance sees the same one.
     */
    public static GameCanvas game = null;

    /**
     * Отрисовка фрагмента карты
     */
    public final void drawChunk( MapChunk chunk, int x, int y, int sx, int sy, int w, int h, Graphics g ) {
        // Буфер 140x140 уже покрывает запрошенную область
        if ( chunk.cacheImage != null &&
        chunk.originX <= x &&
        chunk.originX + 140 >= x + w &&
        chunk.originY <= y &&
        chunk.originY + 140 >= y + h ) {
            // Cache hit: the buffer's world rectangle, originX..originX+140 by
            // originY..originY+140, contains the requested w×h window at (x, y), so only a copy is
            // needed, taken from the window's distance to the buffer origin.
            drawClipped( g, chunk.cacheImage, sx, sy, x - chunk.originX, y - chunk.originY, w, h );
            return;
        }

        // Otherwise the buffer is redrawn from scratch around the request, layer by layer, before
        // the copy at the end; later layers overdraw earlier ones, so the order ground, objects,
        // top decides what appears in front.
        int proceed, index, left, top;
        byte buffer[] = null;
        Image sourceImage;
        SpriteFrame spriteFrames;
        int x1,y1,x2,y2;

        // Отрисовка в буфер

        if ( chunk.cacheImage == null ) {
            // Created once per chunk and kept, with its Graphics cached alongside so later redraws
            // reuse both.
            chunk.cacheImage = Image.createImage( 140, 140 );
            chunk.cacheGraphics = chunk.cacheImage.getGraphics();
        }

        sourceImage = chunk.sourceImage;
        int tl=chunk.groundTiles.length;
        int ol=chunk.objectTiles.length;
        int vl=chunk.topTiles.length;

        // Example: x = 200, w = 100 gives originX = 200 − 20 = 180, so the buffer spans 180..320
        // with a 20 px margin on each side, and scrolling by up to 20 px on that axis still hits
        // the cache. A window wider than 140 gives a shift that puts the origin right of x, so it
        // never matches the cache and is redrawn on every call.
        chunk.originX = x - ( ( 140 - w ) >> 1 ); // Центрируем относительно помещаемых координат
        chunk.originY = y - ( ( 140 - h ) >> 1 );

        left = chunk.originX;
        top = chunk.originY;

        Graphics cg = chunk.cacheGraphics;

        // The clip is reset to the whole buffer before clearing, because each sprite draw below
        // leaves a narrower clip behind; the black fill wipes what the previous origin left.
        cg.setClip( 0, 0, 140, 140 );
        cg.setColor( 0, 0, 0 );
        cg.fillRect( 0, 0, 140, 140 );

        int pctile=0;
        int pstile=0;

        // Рисуем землю

        buffer = chunk.groundTiles;

        // Each tile is a triple: column byte, row byte, frame index, and the layer length is taken
        // to be a multiple of 3. Column and row are read as unsigned 0..255 and scaled by 8 px, so
        // a column byte of -56 becomes 200 and world x 1600; subtracting the origin gives the
        // position inside the buffer.
        for ( proceed = 0; proceed < tl; proceed += 3 ) {
            pctile = buffer[ proceed ];
            pstile = buffer[ proceed + 1 ];
            if ( pctile < 0 )
                pctile = 256 + pctile;
            if ( pstile < 0 )
                pstile = 256 + pstile ;
            index = buffer[ proceed + 2 ];
            x2 = pctile*8 - left;
            y2 = pstile*8 - top;
            // Coarse cull on the top-left corner only: a tile is considered when it lies from 69
            // px left of or above the buffer up to just inside its right and bottom edges.
            if ( x2 > -70 && x2 < 140 && y2 > -70 && y2 < 140) {
                // The frame gives the sprite's size and where its pixels sit in the chunk's shared
                // source image.
                spriteFrames = chunk.frames[ index ];
                x1=spriteFrames.width;
                y1=spriteFrames.height;
                // Second cull: skip sprites whose right or bottom edge ends at or before the
                // buffer's left or top edge.
                if ( y2 + y1 > 0 &&
                ( x2 + x1 > 0 ) )
                {
                    // Клип обрезается по буферу, спрайт рисуется от исходной позиции
                    int clipX=x2;
                    int clipY=y2;
                    // Clamp the clip rectangle to the buffer. Example: x2 = -5 with width 8 gives
                    // clipX = 0 and a clip 3 px wide, so only the sprite's right 3 columns land in
                    // the buffer; at x2 = 136 the same width is cut to 4 px.
                    if ( x2 < 0 ){
                      x1 += clipX;
                      clipX = 0;
                    }
                    if ( clipY < 0 ) {
                        y1 += clipY;
                        clipY = 0;
                    }
                    if (y1+clipY>=140) {
                        y1=140-clipY;
                    }
                    if (x1+clipX>=140) {
                        x1=140-clipX;
                    }
                    cg.setClip( clipX , clipY, x1 , y1 );
                    // The whole atlas is drawn shifted by the frame's offset so the frame's region
                    // lands at (x2, y2) and the clip hides the rest. Example: a frame at offsetX =
                    // 16, width 8, placed at x2 = 24 draws the atlas at x = 8, and the clip 24..32
                    // shows atlas columns 16..23.
                    cg.drawImage( sourceImage,
                    ( x2 - spriteFrames.offsetX ),
                    ( y2 - spriteFrames.offsetY ),
                    Graphics.TOP | Graphics.LEFT
                    );
                }
            }
        }

        // Рисуем объекты

        buffer = chunk.objectTiles;

        // Same decoding, culling and clipping as the ground layer; objects are drawn over the
        // ground.
        for ( proceed = 0; proceed < ol; proceed += 3 ) {
            pctile = buffer[ proceed ];
            pstile = buffer[ proceed + 1 ];
            if ( pctile < 0 )
                pctile = 256 + pctile;
            if ( pstile < 0 )
                pstile = 256 + pstile;
            index = buffer[ proceed + 2 ];
            x2 = pctile*8 - left;
            y2 = pstile*8 - top;
            if (x2 > -70 && x2 < 140 && y2 > -70 && y2 < 140) {
                spriteFrames = chunk.frames[ index ];
                x1=spriteFrames.width;
                y1=spriteFrames.height;
                if ( y2 + y1 > 0 &&
                ( x2 + x1 > 0 ) )
                {
                    int clipX=x2;
                    int clipY=y2;
                    if ( x2 < 0 ){
                      x1 += clipX;
                      clipX = 0;
                    }
                    if ( clipY < 0 ) {
                        y1 += clipY;
                        clipY = 0;
                    }
                    if (y1+clipY>=140) {
                        y1=140-clipY;
                    }
                    if (x1+clipX>=140) {
                        x1=140-clipX;
                    }
                    cg.setClip( clipX , clipY, x1 , y1 );
                    cg.drawImage( sourceImage,
                    ( x2 - spriteFrames.offsetX ),
                    ( y2 - spriteFrames.offsetY ),
                    Graphics.TOP | Graphics.LEFT
                    );
                }
            }
        }

        // Рисуем верхний слой

        buffer = chunk.topTiles;

        // Same steps again; this layer is drawn last and so covers both others.
        for ( proceed = 0; proceed < vl; proceed += 3 ) {
            pctile = buffer[ proceed ];
            pstile = buffer[ proceed + 1 ];
            if ( pctile < 0 )
                pctile = 256 + pctile;
            if ( pstile < 0 )
                pstile = 256 + pstile;
            index = buffer[ proceed + 2 ];
            x2 = pctile*8 - left;
            y2 = pstile*8 - top;
            if (x2 > -70 && x2 < 140 && y2 > -70 && y2 < 140) {
                spriteFrames = chunk.frames[ index ];
                x1=spriteFrames.width;
                y1=spriteFrames.height;
                if ( y2 + y1 > 0 &&
                ( x2 + x1 > 0 ) )
                {
                    int clipX=x2;
                    int clipY=y2;
                    if ( x2 < 0 ){
                      x1 += clipX;
                      clipX = 0;
                    }
                    if ( clipY < 0 ) {
                        y1 += clipY;
                        clipY = 0;
                    }
                    if (y1+clipY>=140) {
                        y1=140-clipY;
                    }
                    if (x1+clipX>=140) {
                        x1=140-clipX;
                    }
                    cg.setClip( clipX , clipY, x1 , y1 );
                    cg.drawImage( sourceImage,
                    ( x2 - spriteFrames.offsetX ),
                    ( y2 - spriteFrames.offsetY ),
                    Graphics.TOP | Graphics.LEFT
                    );
                }
            }
        }

        // Copy the requested window from the fresh buffer to (sx, sy); with the centred origin the
        // source offset is ((140 − w) >> 1, (140 − h) >> 1).
        if ( chunk.cacheImage != null )
            drawClipped( g, chunk.cacheImage, sx, sy, x - chunk.originX, y - chunk.originY, w, h );
    }

    /**
     * Отрисовка части изображений
     */
    public final void drawClipped( Graphics g, Image image, int x, int y,
    int srcX, int srcY, int width, int height ) {
        // x and y give the destination on screen; srcX and srcY give the offset inside the image;
        // width and height give the size. The unclipped x and y are kept because the image is
        // positioned from them.
        int drawX = x, drawY = y;
        // Left and top overhangs are removed by narrowing the clip, returning when no width or
        // height is left. Example: x = -10, width 40 gives a 30 px clip from x = 0 while the image
        // is still placed from drawX, so its first 10 columns fall off screen.
        int clipW = width, clipH = height;
        if ( x < 0 ) {
            clipW += x;
            x = 0;
            if ( clipW <= 0 )
                return;
        }
        if ( y < 0 ) {
            clipH += y;
            y = 0;
            if ( clipH <= 0 )
                return;
        }
        // Right and bottom edges are clamped to the shared canvas's screenWidth and viewHeight.
        if ( clipH + y >= game.viewHeight )
            clipH = game.viewHeight - y;
        if ( clipW + x >= game.screenWidth )
            clipW = game.screenWidth - x;
        // Destinations starting at 128 or beyond on either axis are dropped without drawing.
        if ( x >= 128 )
            return;
        if ( y >= 128 )
            return;
        g.setClip( x, y, clipW, clipH );
        // With the clip on the visible part, the image is placed so that its (srcX, srcY) pixel
        // falls on the unclipped destination.
        g.drawImage( image, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP );
        // The clip is left at 0, 0, 128, 128 rather than restored to what the caller had, so a
        // caller that needs its own clip must set it again.
        g.setClip( 0, 0, 128, 128 );
    }

    /**
     * Подгрузка спрайтов
     */
    public final void loadFrames( String name, SpriteFrame[] frames ) {

        // The frame table is looked up in game.spriteTables under the given name (loadChunk passes
        // the atlas path) and has to exist there. Each Integer key is used directly as the array
        // index, so keys must be below the array length; indices with no key stay as they were,
        // null in a fresh array.
        Hashtable frameTable = (Hashtable)game.spriteTables.get( name );
        Enumeration e = frameTable.keys();

        while ( e.hasMoreElements() ) {
            Integer key = (Integer) e.nextElement();
            frames[ key.intValue() ] =
            (SpriteFrame)frameTable.get( key );
        }

    }

    /**
     * Чтение целого числа с обратным порядком байтов (little-endian)
     */
    public final int readLittleEndianInt( DataInputStream stream ) throws
    IOException {
        // DataInputStream reads big-endian, so the four bytes are reversed here. Example: stream
        // bytes 05 00 00 00 read as 0x05000000 and come back as 5; each shifted byte is masked, so
        // a set high bit does not spread into the result.
        int v = stream.readInt();
        return ( v & 0xff ) << 24 | ( ( v >> 8 ) & 0xff ) << 16 |
        ( ( v >> 16 ) & 0xff ) << 8 | ( ( v >> 24 ) & 0xff );
    }

    /**
     * Загрузка данных о карте
     */
    public final void loadChunk( String name, MapChunk chunk ) {
        // A chunk file holds, in order: one skipped byte, two skipped length-prefixed strings, the
        // atlas name string, then three byte arrays, each with a little-endian length, for the
        // ground, object and top layers.
        DataInputStream dis = new DataInputStream( game.getClass().getResourceAsStream( name ) );
        try {
            // Moves the cached origin far away so an existing cache buffer only matches windows
            // inside -1000..-860, making the next drawChunk redraw with the new tiles.
            chunk.originX=-1000;
            chunk.originY=-1000;
            dis.readByte();
            readByteString( dis );
            readByteString( dis );

            String imageName = readByteString( dis );
            // The last four characters of the stored name are replaced by .png and a leading slash
            // is added, so tiles.dat becomes /tiles.png.
            String imagePath = "/" + imageName.substring( 0, imageName.length() - 4 ) + ".png";
            // The same path keys both the image cache and the sprite table, so an atlas and its
            // frame table must be registered under one name.
            chunk.sourceImage = game.getCachedImage( imagePath );
            // Frame indices in the tile triples must fall in 0..127 to address this array.
            chunk.frames = new SpriteFrame[ 128 ];
            loadFrames( imagePath, chunk.frames );
            // Each layer array is sized from the file and filled with exactly that many bytes; a
            // length of 0 gives an empty layer that drawChunk's loops skip.
            int size = readLittleEndianInt( dis );

            chunk.groundTiles = new byte[ size ];
            for ( int i = 0; i != size; ++i )
               chunk.groundTiles[ i ] = dis.readByte();

            size = readLittleEndianInt( dis );
            chunk.objectTiles = new byte[ size ];
            for ( int i = 0; i != size; ++i )
               chunk.objectTiles[ i ] = dis.readByte();

            size = readLittleEndianInt( dis );
            chunk.topTiles = new byte[ size ];
            for ( int i = 0; i != size; ++i )
               chunk.topTiles[ i ] = dis.readByte();
        }
        catch ( IOException ioe ) {
            // On a read error the message is printed and the chunk keeps whatever fields were
            // filled before the failure.
            System.err.println( ioe.toString() );
        }
        finally {
            // The stream is closed on every path; a failure to close is ignored.
            try { dis.close(); } catch ( IOException ioe ) { }
        }
    }

    /**
     * Чтение из потока
     */
    public final String readByteString( DataInputStream dis ) throws IOException {
        // A string is a little-endian 4-byte length followed by that many bytes, decoded with the
        // platform's default encoding; a length of 0 gives an empty string.
        byte[] b = new byte[ readLittleEndianInt( dis ) ];
        for ( int i = 0; i != b.length; ++i )
            b[ i ] = dis.readByte();
        return new String( b );
    }

    /**
     * Отрисовка строки букв
     */
    public final void drawText( Graphics g, Image image, int x, int y, SpriteFrame[] frames, String s ) {
        // Each character is looked up by glyphIndex and, when it has a frame, that frame's region
        // of the font image is copied to the pen position through drawClipped, so glyphs get its
        // screen clamping. Spaces, characters without a glyph and null frames draw nothing.
        // Example: "ab" draws frames 32 and 33 at x and x + charWidth.
        if ( s.length() > 0 ) {
          char ch;
          SpriteFrame frame = null;
          int glyph;
          // Monospaced: every character advances by GameCanvas.charWidth, drawn or not, which
          // keeps textWidth equal to length times charWidth.
          int penX = x;
          for ( int i = 0; i != s.length(); ++i )
          {
            ch = s.charAt( i );
            glyph = glyphIndex( ch );
            if ( ( ch != ' ' ) && glyph != -1 && ( frame = frames[ glyph ] ) != null )
              drawClipped( g, image,
                      penX, y,
                      frame.offsetX,
                      frame.offsetY,
                      frame.width,
                      frame.height );
            penX += GameCanvas.charWidth;
          }
        }
      }

    /**
     * Вычисление ширины отрисовываемой строки
     */
    public final int textWidth( String str ) {
        // Counts every character, spaces and glyphless ones included, matching drawText's advance;
        // an empty string gives 0.
        return str.length() * GameCanvas.charWidth;
    }

    /**
     * Номер кадра шрифта для символа, -1 если символа нет
     */
    public final int glyphIndex( char c ) {
        // Cyrillic letters map case-insensitively to frames 32 to 62 in alphabet order, except
        // that и and й share 40 and ы comes before ъ; digits 1 to 9 map to 70 to 78 and 0 to 79,
        // and a few symbols sit elsewhere, such as ! at 126 and , at 127. Any other character,
        // including Latin letters, ё and space, gives -1.
        switch ( c ) {
          case 'а':
          case 'А':
              return 32;
          case 'б':
          case 'Б':
              return 33;
          case 'в':
          case 'В':
              return 34;
          case 'г':
          case 'Г':
              return 35;
          case 'д':
          case 'Д':
              return 36;
          case 'е':
          case 'Е':
              return 37;
          case 'ж':
          case 'Ж':
              return 38;
          case 'з':
          case 'З':
              return 39;
          case 'и':
          case 'И':
          case 'й':
          case 'Й':
              return 40;
          case 'к':
          case 'К':
              return 41;
          case 'л':
          case 'Л':
              return 42;
          case 'м':
          case 'М':
              return 43;
          case 'н':
          case 'Н':
              return 44;
          case 'о':
          case 'О':
              return 45;
          case 'п':
          case 'П':
              return 46;
          case 'р':
          case 'Р':
              return 47;
          case 'с':
          case 'С':
              return 48;
          case 'т':
          case 'Т':
              return 49;
          case 'у':
          case 'У':
              return 50;
          case 'ф':
          case 'Ф':
              return 51;
          case 'х':
          case 'Х':
              return 52;
          case 'ц':
          case 'Ц':
              return 53;
          case 'ч':
          case 'Ч':
              return 54;
          case 'ш':
          case 'Ш':
              return 55;
          case 'щ':
          case 'Щ':
              return 56;
          case 'ы':
          case 'Ы':
              return 57;
          case 'ъ':
          case 'Ъ':
              return 58;
          case 'ь':
          case 'Ь':
              return 59;
          case 'э':
          case 'Э':
              return 60;
          case 'ю':
          case 'Ю':
              return 61;
          case 'я':
          case 'Я':
              return 62;
          case ':':
              return 63;
          case '.':
              return 64;
          case '\'':
              return 65;
          case '-':
              return 66;
          case '!':
              return 126;
          case ',':
              return 127;
          case '*':
              return 67;
          case '#':
              return 68;
          case '$':
              return 101;
          case '?':
              return 69;
          case '1':
              return 70;
          case '2':
              return 71;
          case '3':
              return 72;
          case '4':
              return 73;
          case '5':
              return 74;
          case '6':
              return 75;
          case '7':
              return 76;
          case '8':
              return 77;
          case '9':
              return 78;
          case '0':
              return 79;
        }
        return -1;
    }

}
