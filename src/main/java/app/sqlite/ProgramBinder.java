/*
 * Adapts an Android SQLiteProgram to BindableStatement by forwarding each bind call and close to
 * the wrapped statement unchanged; parameter indexes pass through as given, following SQLite's
 * 1-based numbering.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import sqlitedb.BindableStatement;

class ProgramBinder implements BindableStatement {
  private final SQLiteProgram statement;

  ProgramBinder(SQLiteProgram statement) {
    this.statement = statement;
  }

  @Override public void bindNull(int index) {
    statement.bindNull(index);
  }

  @Override public void bindString(int index, String value) {
    statement.bindString(index, value);
  }

  @Override public void bindDouble(int index, double value) {
    statement.bindDouble(index, value);
  }

  @Override public void bindLong(int index, long value) {
    statement.bindLong(index, value);
  }

  @Override public void bindBlob(int index, byte[] value) {
    statement.bindBlob(index, value);
  }

  @Override public void close() {
    statement.close();
  }
}
