package sqlitedb;

/**
 * A bindable statement that writes: insert, update or delete.
 */
public interface WritableStatement extends BindableStatement {
  long executeInsert();

  int executeUpdateDelete();
}
