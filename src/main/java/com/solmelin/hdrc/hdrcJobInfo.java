package com.solmelin.hdrc;

/**
 * Jobs are processed by the server.  This data structure
 * keeps track of the progress of the job as well as
 * an error code associated with the job.  Note that the
 * error code does not necessarily correspond to the
 * same return value one would get for a parallel function
 * call.  This is only the error code associated with this
 * particular OPERATION&mdash;you must still examine the result
 * data associated with the operation.
 */
public class hdrcJobInfo {
	/**
	 * A completion percentage between zero and 100, 100 meaning the operation
	 * has completed.
	 */
	public int m_prog;
	/**
	 * Zero if no error, not necessarily the value returned for the parallel
	 * function used to start the operation.
	 */
	public int m_err;
	/**
	 * Constructor just sets values.
	 * @param prog The progress, between zero and (de facto) 100.
	 * @param err Zero if no error, or some other code if there was an error.
	 */
	public hdrcJobInfo(int prog, int err) {
		// Stored as given, with no range check, so prog may fall outside 0 to 100. A job at 100
		// can still carry a non-zero m_err, so check both.
		m_prog = prog; m_err = err;
	}
	
	/**
	 * Returns the progress of the operation.  100 means done, but 
	 * not necessarily no error.
	 */
	public int getProgress() { return m_prog; }
	
	/**
	 * Returns zero if no error, non-zero if there was an error with the
	 * operation.
	 */
	public int getErrorCode() { return m_err; }
}
