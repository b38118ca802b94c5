/*
 * Reads a small packed bitmap and looks up its pixels. load checks a three-byte "psm" signature,
 * reads single-byte header fields and an optional name, builds the object and then fills its pixel
 * array from the rest of the stream. pixelAt unpacks one pixel from that array, most significant
 * bits first, at 1, 2, 3 or 4 bits per pixel. Only format 0 gets pixel storage.
 */
package solvafen;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Упакованное изображение с 1, 2, 3 или 4 битами на пиксель
 */
public final class PackedBitmap {
    /**
     * Row-major pixel bits packed with no padding between rows; allocated only for format 0.
     */
    private byte[] pixels;
    private PackedBitmap() { }
    
    public int width, height, format;
    public int bitsPerPixel;
    /**
     * Returned by pixelAt for coordinates outside the bitmap.
     */
    public int fallbackPixel = 0;
    
    public String name;
    
    /**
     * Конструктор
     */
    public PackedBitmap( int format, int width, int height, int
    bitsPerPixel, int outlineThickness, String name ) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
        this.name = name;
        // The byte count is the bit total rounded up. Example: 10×10 at 3 bpp is 300 bits, 37
        // whole bytes plus one for the remaining 4 bits, so 38.
        int size = width*height*bitsPerPixel >> 3;
        if ( 0 != ( width*height*bitsPerPixel % 8 ) )
            ++size;
        if ( 0 == format )
            pixels = new byte[ size ];
    }
    
    /**
     * Доступ к пикселю
     */
    public final int pixelAt( int x, int y ) {
        if ( x < 0 || x >= width || y < 0 || y >= height )
            return fallbackPixel;
        if ( 0 == format ) {
            // Pixels are numbered row by row, so the pixel's first bit is at index × bitsPerPixel.
            int index = y*width + x;
            int byteIndex = ( index*bitsPerPixel ) >> 3;
            // Within a byte the earliest pixel sits in the highest bits. Example at 2 bpp: index 5
            // is in byte 1, shifted right by (3 − 1) × 2 = 4, then masked to 0..3.
            if ( 1 == bitsPerPixel )
                return ( pixels[ byteIndex ] >> ( 7 - ( index & 7 ) ) ) & 1;
            if ( 2 == bitsPerPixel )
                return ( pixels[ byteIndex ] >> ( ( 3 - ( index & 3 ) ) << 1 ) ) & 3;
            if ( 4 == bitsPerPixel )
                return ( pixels[ byteIndex ] >> ( ( 1 - ( index & 1 ) ) << 2 ) ) & 15;
            if ( 3 == bitsPerPixel ) {
                // At 3 bpp a pixel can straddle two bytes, so its three bits are read one at a
                // time from bit offset index × 3, the first becoming the value's top bit. Example:
                // index 2 takes bits 6 and 7 of byte 0, counted from the top, then bit 0 of byte
                // 1.
                index += index << 1;
                int r = 0;
                for ( int n = 2; n >= 0; --n ) {
                    r |= ( ( ( pixels[ byteIndex ] &
                    ( 0x80 >> ( index & 7 ) ) ) >> ( 7 - ( index & 7 ) ) ) << n );
                    ++index;
                    if ( 0 == ( index & 7 ) )
                        ++byteIndex;
                }
                return r;
            }
        }
        
        // Other formats and bit depths give 0.
        return 0;
    }
    
    /**
     * Загрузка данных
     */
    public static final PackedBitmap load( InputStream is ) {
        PackedBitmap pmb = null;
        try {
            if (
                'p' != is.read() ||
                's' != is.read() ||
                'm' != is.read()
            )
                throw new Exception( "Invalid file!" );
            // Each header field is one unsigned byte, so width and height are at most 255.
            int format = is.read();
            int width = is.read();
            int height = is.read();
            int bitsPerPixel = is.read();
            int outlineThickness = is.read();
            String name = null;
            int nameSize = is.read();
            
            // A name length of 0 leaves name null.
            if ( 0 != nameSize ) {
                byte array[] = new byte[ nameSize ];
                new DataInputStream( is ).readFully( array );
                name = new String( array );
            }
            
            pmb = new PackedBitmap( format, width, height, bitsPerPixel,
            outlineThickness, name );
            
            // The packed pixels follow the header directly. The stream is closed at the end, read
            // or not, so it cannot be reused by the caller.
            new DataInputStream( is ).readFully( pmb.pixels );
        }
        catch ( Exception ex ) { System.out.println( ex ); pmb = null; }
        finally {
            try { is.close(); } catch ( Exception ex ) { }
        }
        // Null when the signature does not match or reading fails, which includes a format
        // other than 0, as it has no pixel buffer to read into.
        return pmb;
    }
    
}
