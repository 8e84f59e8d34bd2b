package app.logdb;

public interface LogColumns {
	
	String FIELD_EXTRA = "field_extra";	
	public static final String ID = "id";				
	String LOG_MESSAGE = "log_message";	
	String ORDER_BY_ID_DESC = "id DESC";
	String TABLE_NAME = "um_log";
	
	/**
	 * Interface fields are implicitly static final, so this runs once when the interface is
	 * initialized.
	 */
	boolean ready = initColumns();
	
	static boolean initColumns() {
		String[] columns = new String[]{ID, LOG_MESSAGE, FIELD_EXTRA};
		return(true);
	}
	
}
