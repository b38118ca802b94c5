/*
 * Keeps settings in a MIDP record store that is opened, filled with defaults if empty, and closed
 * again around each saveByte or loadByte call. On an empty store initStore writes thirteen records
 * in a fixed order: nine serialized default profiles, one record of nine name-and-zero pairs, then
 * three one-byte records. saveByte and loadByte address record 13 by ID; on a new store, whose IDs
 * start at 1, that is the last one-byte record, initially 0.
 */
package solvafen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Запись и чтение данных из памяти телефона
 */
public final class SettingsStore {
    
    /**
     * Хранилище данных
     */
    private static RecordStore store = null;

    /**
     * Инициализация хранилища
     */
    private static final void initStore() {
        // Failures here are swallowed, so the callers' own catches handle a missing store.
        try {            
            // Opened on first use and kept while the static field is set; closeStore clears it.
            if ( store == null )
                store = RecordStore.openRecordStore( "Settings_OpE", true );

            // Подготовка таблицы
            if ( store.getNumRecords() == 0 ) {

                // Профиль по умолчанию
                byte buf[], buf1[];
                Profile profile = new Profile();
                // The same default bytes, the default name and level 1, are added nine times.
                buf = serializeProfile( profile );

                // Девять записей профиля
                for ( int i = 0; i != 9; ++i )
                    store.addRecord( buf, 0, buf.length );

                // Одна запись из девяти пар: имя и число
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream( bout );
                // Each pair is the name in modified UTF-8 with a two-byte length, followed by a
                // four-byte zero.
                for ( int i = 0; i != 9; ++i ) {
                    dout.writeUTF( profile.name );
                    dout.writeInt( 0 );
                }
                dout.close();
                buf1 = bout.toByteArray();
                store.addRecord( buf1, 0, buf1.length );

                // Однобайтовые записи
                buf1 = new byte[ 1 ];
                buf1[ 0 ] = 1;
                store.addRecord( buf1, 0, buf1.length );

                // The same array holding 1 is added again, giving two records with value 1.
                store.addRecord( buf1, 0, buf1.length );

                buf1 = new byte[ 1 ];
                buf1[ 0 ] = 0;
                store.addRecord( buf1, 0, buf1.length );
            }
        }
        catch ( Exception ex ) { }
    }

    /**
     * Закрытие хранилища
     */
    private static final void closeStore() {
        try {
            if ( store != null ) {
                store.closeRecordStore();
                store = null;
            }
        }
        catch ( Exception ex ) { }
    }

    /**
     * Сериализация объекта
     * @param profile объект для помещения в таблицу (сохранение)
     * @return в виде массива байтов
     */
    private final static byte[] serializeProfile( Profile profile ) {
        // A single zero byte is returned if writing fails.
        byte data[] = new byte[ 1 ];
        data[ 0 ] = 0;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream( bout );
            dout.writeUTF( profile.name );
            dout.writeInt( profile.level );
            dout.close();
            data = bout.toByteArray();
        }
        catch ( IOException ioe ) { }
        return data;
    }

    /**
     * Сохранение байта в записи
     */
    public static final void saveByte( byte b ) {
        // Opening and closing on every call keeps no handle between calls.
        initStore();
        byte data[] = new byte[ 1 ];
        data[ 0 ] = b;
        // Errors are ignored, so a failed save is silent.
        try { store.setRecord( 13, data, 0, data.length ); }
        catch ( Exception ex ) { }
        closeStore();
    }

    /**
     * Чтение байта из записи
     */
    public static final byte loadByte() {
        initStore();
        byte b = 0, data[];
        // Returns 0 if the record cannot be read.
        try { data = store.getRecord( 13 ); b = data[ 0 ]; }
        catch ( Exception ex ) { }
        closeStore();
        return b;
    }

}
