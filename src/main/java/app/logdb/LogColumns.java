/*
 * Names of the log table and its columns, with COLUMNS listing id, message and extra in that
 * order.
 */
package app.logdb;

public interface LogColumns {
	
	String FIELD_EXTRA = "field_extra";	
	public static final String ID = "id";				
	String LOG_MESSAGE = "log_message";	
	String ORDER_BY_ID_DESC = "id DESC";
	String TABLE_NAME = "um_log";
	String[] COLUMNS = {ID, LOG_MESSAGE, FIELD_EXTRA};

}
