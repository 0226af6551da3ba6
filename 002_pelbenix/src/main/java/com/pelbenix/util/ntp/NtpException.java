package com.pelbenix.util.ntp;

/**
 * Thrown when a scenario occurs that prevents the completion of a NTP transaction.
 */
public class NtpException extends Exception {
	/**
	 * Keep this fixed, or previously serialized instances no longer deserialize.
	 */
	private static final long serialVersionUID = 4127376993573888628L;

/**
   * Instantiates a new ntp exception with the specified error message.
   *
   * @param message Details of exception
   */
  public NtpException(String message) {
    super(message);
  }
}
