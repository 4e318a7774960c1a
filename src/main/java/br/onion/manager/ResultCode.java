/*
 * Holds a numeric result code and a user id in public fields.
 */
package br.onion.manager;

public class ResultCode {
	public int code;
	public int user_id;

	public void ResultCode() {

	}

}
