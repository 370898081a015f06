package io.fieldx.api.device.model.net;

public class ResponseDetails {


	private boolean isSuccessful;
	private int updatedRows;

	/**
	 * Null until setStatus is called.
	 */
	private ResponseConstants status;
	private String errorMessage;

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the status
	 */
	public ResponseConstants getStatus() {
		return status;
	}


	/**
	 * @return whether the status is SUCCESSFUL
	 */
	public boolean isSuccessful() {
		// Derived from status rather than from the boolean field; a null status gives false.
		return status == ResponseConstants.SUCCESSFUL;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(ResponseConstants status) {
		this.status = status;
	}

}
