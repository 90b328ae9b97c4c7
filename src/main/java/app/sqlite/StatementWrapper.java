/*
 * Adds execution to ProgramBinder for an SQLiteStatement: binding goes through the base class,
 * while both execute methods call the same statement, kept here with its specific type.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import sqlitedb.WritableStatement;

class StatementWrapper extends ProgramBinder implements WritableStatement {
  private final SQLiteStatement sqlStatement;

  StatementWrapper(SQLiteStatement statement) {
    super(statement);
    this.sqlStatement = statement;
  }

  @Override public long executeInsert() {
    return sqlStatement.executeInsert();
  }

  @Override public int executeUpdateDelete() {
    return sqlStatement.executeUpdateDelete();
  }
}
