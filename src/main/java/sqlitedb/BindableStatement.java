package sqlitedb;

/**
 * A compiled SQL program whose arguments are bound by 1-based index.
 */
public interface BindableStatement {
  void bindNull(int index);

  void bindString(int index, String value);

  void bindDouble(int index, double value);

  void bindLong(int index, long value);

  void bindBlob(int index, byte[] value);

  void close();
}
