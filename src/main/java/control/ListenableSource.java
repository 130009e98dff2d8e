package control;

import app.marketdata.IntFlags;

/**
 * Components providing record access will expose this
 */
public interface ListenableSource extends RecordListener {

	/**
	 * 
	 * @return the actual record source
	 */
	IntFlags getRecordSource();
}
